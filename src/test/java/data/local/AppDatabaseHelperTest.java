package data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garrilin.mnk.model.database.ConnectLog;
import com.garrilin.mnk.model.database.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseHelperTest {

    @Test
    public void uploadDbCreatesAnnotatedTablesAndStoresRows() {
        Application context = RuntimeEnvironment.getApplication();
        AppDatabaseHelper upload = AppDatabaseHelper.createUploadDb(context, 1);
        try {
            assertTrue(upload.tableExists(ConnectLog.class));
            assertFalse("the user table belongs to the download file", upload.tableExists(User.class));

            assertTrue(upload.insertOne(new ConnectLog("tech", "Y15A00001", "2026-12-01 10:00:00", 2, "2026-12-01")));
            List rows = upload.queryList(ConnectLog.class, "Mfg_no = ?", "Y15A00001");
            assertEquals(1, rows.size());
            ConnectLog row = (ConnectLog) rows.get(0);
            assertEquals("Y15A00001", row.getMfgNo());
            assertEquals("2026-12-01 10:00:00", row.getConnectDate());
            assertEquals(2, row.getType());
        } finally {
            upload.closeDb();
        }
    }
}
