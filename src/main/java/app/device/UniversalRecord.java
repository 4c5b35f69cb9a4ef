package app.device;

import android.content.Context;

import app.database.UniversalDataStore;

/**
 * A click record: which button (its text) was pressed on which screen, for which order number.
 * Stored as a "1000" row of universal_data, like the screens that call UniversalDataStore directly.
 */
public class UniversalRecord {
    private final String page;
    private final String action;
    private final String mfg;

    public UniversalRecord(String page, String action, String mfg) {
        this.page = page;
        this.action = action;
        this.mfg = mfg;
    }

    public static void saveRecord(Context context, UniversalRecord record) {
        UniversalDataStore.saveUniversalData("1000", record.mfg, record.action + record.page);
    }
}
