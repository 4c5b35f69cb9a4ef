/*
 * Appends one row to universal_data holding the given type, code and value, the current time and
 * the fixed software name YTSmart, through the DatabaseHelper of the application context.
 */
package app.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.utils.LogModel;

import app.device.YtUtils;

public abstract class UniversalDataStore {

	public static void saveUniversalData(String type, String code, String value) {
		try {
			SQLiteDatabase db = DatabaseHelper.getInstance(MyApplication.getAppContext()).acquire();
			try {
				ContentValues values44 = new ContentValues();
				values44.put("identity", code);
				values44.put("data", value);
				values44.put("flag", type);
				String sRunTime = YtUtils.formatDateByMode(20);
				values44.put("read_time", sRunTime);
				values44.put("software", "YTSmart");
				db.insert("universal_data", null, values44);
			} catch (Exception e) {
				LogModel.printLog("YT**DbY15Api", e);
			} finally {
				// Runs only after a successful acquire; if acquire itself throws, the outer catch
				// logs it and no release is made.
				DatabaseHelper.getInstance(MyApplication.getAppContext()).release();
			}
		} catch (Exception e) {
			LogModel.printLog("YT**DbY15Api", e);
		}
	}
}
