package db;

import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.tools.AppContext;

/**
 * Tells whether the downloaded data holds the user table the SYI screens need.
 */
public class UserTableChecker {

    public interface Callback {
        void onResult(boolean isTableExist);
    }

    public void check(Callback callback) {
        AppContext context = AppContext.getInstance();
        callback.onResult(context != null && context.dataStore.checkTable(User.class));
    }
}
