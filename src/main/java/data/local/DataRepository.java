/*
 * Implements the storage contract over two helpers. Every save goes to the upload database, and
 * every read or table check goes to the download database. The constructor creates both helpers at
 * version 1, and close shuts both handles, which reopen on their next use.
 */
package data.local;

import android.content.Context;

import com.garrilin.mnk.model.database.ConnectErrorLog;
import com.garrilin.mnk.model.database.ConnectLog;
import com.garrilin.mnk.model.database.ParaModifyLog;
import com.garrilin.mnk.model.database.ReadTask;
import com.garrilin.mnk.model.database.StatisticalData;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.database.WriteTask;

import java.util.List;

public class DataRepository implements DataAccess {

    private final AppDatabaseHelper downloadDb, uploadDb;

    public DataRepository(Context context) {
        downloadDb = AppDatabaseHelper.createDownloadDb(context, 1);
        uploadDb = AppDatabaseHelper.createUploadDb(context, 1);
    }

    @Override
    public boolean saveAll(List list) {
        return uploadDb.insertAll(list);
    }

    @Override
    public void close() {
        downloadDb.closeDb();
        uploadDb.closeDb();
    }

    @Override
    public boolean saveParaModifyLog(ParaModifyLog log) {
        return uploadDb.insertOne(log);
    }

    @Override
    public boolean checkTable(Class table) {
        try {
            return downloadDb.tableExists(table);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean saveConnectError(ConnectErrorLog log) {
        return uploadDb.insertOne(log);
    }

    @Override
    public boolean saveAllFaults(List list) {
        return uploadDb.insertAll(list);
    }

    @Override
    public User getUser() {
        // Returns the first stored User row, or null when the table is empty or the query fails.
        return (User) downloadDb.queryOne(User.class);
    }

    @Override
    public boolean saveAllOperations(List list) {
        return uploadDb.insertAll(list);
    }

    @Override
    public List getWriteTasks(String mfgNo) {
        // Filters on the Mfg_no column, binding the given value as the argument. The result is
        // null, not an empty list, when no task matches.
        return downloadDb.queryList(WriteTask.class, "Mfg_no=?", mfgNo);
    }

    @Override
    public List getReadTasks(String mfgNo) {
        return downloadDb.queryList(ReadTask.class, "Mfg_no=?", mfgNo);
    }

    @Override
    public boolean saveConnectLog(ConnectLog log) {
        return uploadDb.insertOne(log);
    }

    @Override
    public boolean saveStatistics(StatisticalData data) {
        return uploadDb.insertOne(data);
    }

    public AppDatabaseHelper getDownloadDb() {
        return downloadDb;
    }

    public AppDatabaseHelper getUploadDb() {
        return uploadDb;
    }
}
