package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garrilin.smart.service.UploadReceiver;

import app.config.AppConfig;
import app.database.DatabaseHelper;
import app.database.UniversalDataStore;
import app.device.YtUtils;
import host.server.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbUploaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearRecords() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        for (String table : new String[]{"run_data", "fault_info", "version_data", "universal_data"}) {
            db.delete(table, null, null);
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    @After
    public void tearDown() {
        AppConfig.alarmManager = null;
    }

    private void record(String runDataMfg) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        db.execSQL("insert into run_data (mfg_no, run_time, run_count, read_time) values (?, ?, ?, ?)",
                new Object[]{runDataMfg, "1200", "35000", "2025-01-02 10:00:00"});
        db.execSQL("insert into fault_info (mfg_no, read_time, code, str1) values (?, ?, ?, ?)",
                new Object[]{"4U71001", "2025-01-02 10:00:00", "21", "E21"});
        db.execSQL("insert into version_data (mfg, version_code, chip_name, date) values (?, ?, ?, ?)",
                new Object[]{"4U71001", "MPBSF3R22.00.0", "H8", "2025-01-02 10:00:00"});
        DatabaseHelper.getInstance(context).closeDatabase();
        UniversalDataStore.saveUniversalData("1000", "4U71001", "读取MpuA");
    }

    private int count(String table) {
        try (Cursor c = DatabaseHelper.getInstance(context).openDatabase().rawQuery("select * from " + table, null)) {
            return c.getCount();
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }

    @Test
    public void recordsReachTheServerAndOnlyConfirmedRowsAreDeleted() {
        record("4U71001");
        record("");

        YtUtils.saveAccount(context, "T9999");
        DbUploader.uploadAll(context);
        assertEquals("a refused upload deletes nothing", 2, count("run_data"));

        YtUtils.saveAccount(context, "T0001");
        DbUploader.uploadAll(context);
        assertEquals("4U71001", HostServer.uploads("run_data").get(0).getString("mfg_no"));
        assertEquals("35000", HostServer.uploads("run_data").get(0).getString("run_count"));
        assertEquals(1, HostServer.uploads("run_data").size());
        assertEquals("E21", HostServer.uploads("fault_info").get(1).getString("str1"));
        assertEquals("MPBSF3R22.00.0", HostServer.uploads("version_data").get(0).getString("version_code"));
        assertEquals("YTSmart", HostServer.uploads("universal_data").get(0).getString("software"));
        assertEquals("the row without an order number stays", 1, count("run_data"));
        for (String table : new String[]{"fault_info", "version_data", "universal_data"}) {
            assertEquals(table, 0, count(table));
        }
    }

    @Test
    public void uploadReceiverUploadsWhenOnlineAndRetriesWhenOffline() throws Exception {
        YtUtils.saveAccount(context, "T0001");
        record("4U71001");
        AppConfig.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        new UploadReceiver().onReceive(context, new Intent(context, UploadReceiver.class));
        assertNotNull(shadowOf(AppConfig.alarmManager).getNextScheduledAlarm());
        assertEquals(1, count("run_data"));

        shadowOf(cm).setActiveNetworkInfo(online);
        new UploadReceiver().onReceive(context, new Intent(context, UploadReceiver.class));
        assertNull(AppConfig.alarmManager);
        for (int i = 0; i < 100 && count("run_data") > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, count("run_data"));
        assertTrue(HostServer.uploads("run_data").size() == 1);
    }
}
