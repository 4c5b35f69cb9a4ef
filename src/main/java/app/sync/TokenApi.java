package app.sync;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

/**
 * The upload session: a token for the Authorization header and the encrypted AES key that
 * NativeHandler.DecryptServerData opens.
 */
public abstract class TokenApi {

    /**
     * {"token", "key"} for the saved account; a refused account throws with the server's message.
     */
    public static JSONObject getTokenInfo(Context context) throws Exception {
        return RemoteApi.postAccount(context, "token");
    }
}
