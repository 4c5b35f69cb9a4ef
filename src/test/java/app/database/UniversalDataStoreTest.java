package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.device.UniversalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UniversalDataStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clickAndEventRecordsAreStoredAndReadBack() {
        UniversalRecord.saveRecord(context, new UniversalRecord("MpuA", "读取", "Y15A001"));
        UniversalDataStore.saveUniversalData("3000", "Y15A001", "es作番1 YT**MpuActivity");

        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        try (Cursor c = helper.openDatabase().rawQuery(
                "select identity, data, flag, read_time, software from universal_data where identity = ? order by _id",
                new String[]{"Y15A001"})) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Y15A001", c.getString(0));
            assertEquals("读取MpuA", c.getString(1));
            assertEquals("1000", c.getString(2));
            assertTrue(c.getString(3).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertEquals("YTSmart", c.getString(4));
            c.moveToNext();
            assertEquals("es作番1 YT**MpuActivity", c.getString(1));
            assertEquals("3000", c.getString(2));
        } finally {
            helper.closeDatabase();
        }
    }

    @Test
    public void everyUploadedTableExistsWithItsIdFirst() {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.openDatabase();
        try {
            for (String table : new String[]{"run_data", "y15_system", "fault_count", "fault_info", "param_read",
                    "version_data", "universal_data", "modify_param"}) {
                try (Cursor c = db.rawQuery("select * from " + table, null)) {
                    assertEquals(table, "_id", c.getColumnName(0));
                }
            }
        } finally {
            helper.closeDatabase();
        }
    }
}
