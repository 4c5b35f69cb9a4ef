package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.smart.app.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.config.AppConfig;
import app.database.DatabaseHelper;
import app.database.DbQueries;
import app.device.YtUtils;
import device.PasswordEncoder;
import host.server.HostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signInSettingsAreTheSavedAccountsAndAnUnknownAccountFails() throws Exception {
        YtUtils.saveAccount(context, "T0001");
        Map<String, String> config = RemoteApi.fetchRemoteConfig(context);
        assertEquals("1.0", config.get("version_name"));
        assertEquals(MyApplication.baseUrl + "download/YTSmart.apk", config.get("download_url"));
        assertEquals("8", config.get("limit_hour"));
        assertEquals(new PasswordEncoder(AppConfig.appId).encode("yt123456"), config.get("password_des"));
        assertFalse(new PasswordEncoder(AppConfig.appId).encode("yt1234567").equals(config.get("password_des")));

        YtUtils.saveAccount(context, "T9999");
        try {
            RemoteApi.fetchRemoteConfig(context);
            fail();
        } catch (Exception e) {
            assertEquals("账号不存在 (1001)", e.getMessage());
        }
    }

    @Test
    public void serverTablesReplaceTheLocalOnesAndAFailedDownloadKeepsThem() throws Exception {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        db.execSQL("insert into mfgsepc (mfg_no, spec1) values (?, ?)", new Object[]{"9X99999", "Y15"});
        DatabaseHelper.getInstance(context).closeDatabase();

        YtUtils.saveAccount(context, "T0001");
        RemoteApi.checkServer(context);
        Bundle spec = DbQueries.getMfgSpec(context, "2E30101");
        assertTrue(spec.getBoolean("auth"));
        assertEquals("ENT", spec.getString("spec1"));
        assertEquals("2030-12-31", spec.getString("deadline"));
        assertFalse(DbQueries.getMfgSpec(context, "9X99999").getBoolean("auth"));
        assertEquals("V", YtUtils.getSpecValue(context, "4U71001"));

        YtUtils.saveAccount(context, "T9999");
        try {
            RemoteApi.checkServer(context);
            fail();
        } catch (Exception expected) {
        }
        assertTrue(DbQueries.getMfgSpec(context, "2E30101").getBoolean("auth"));
    }

    @Test
    public void keyApplyAndKeyCodeAreRefused() throws Exception {
        JSONObject apply = JSON.parseObject(RemoteApi.requestApply(context,
                "{\"empl\":\"T0001\",\"form_id\":\"cms_public\",\"mfg\":\"4U71001\",\"cmtype\":\"F\"}"));
        assertEquals("-1", apply.getString("status"));
        assertNull(apply.get("data"));
        JSONObject code = JSON.parseObject(RemoteApi.requestCode(context,
                "{\"sn\":\"1\",\"form_id\":\"cms_public\",\"mfg\":\"4U71001\",\"empl\":\"T0001\"}"));
        assertEquals("-1", code.getString("status"));
        assertTrue(code.getString("message").startsWith("未获授权"));
        assertEquals(2, HostServer.requests().size());
    }

    @Test
    public void aDownloadTheServerAnswersWithNotFoundIsAnError() throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        OkHttpModel.getInstance().downloadFile(MyApplication.baseUrl + "download/none.apk",
                context.getCacheDir().getPath(), "none.apk", new OkHttpModel.DownloadListener2() {
                    @Override
                    public void onComplete(File path) {
                        result.complete(path);
                    }

                    @Override
                    public void onError(Exception e) {
                        result.complete(e);
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
        assertTrue(result.get(10, TimeUnit.SECONDS) instanceof IOException);
    }
}
