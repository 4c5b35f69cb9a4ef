/*
 * Holds one process-wide context object with the data repository, the logged-in user and a
 * parameter table, built by a private builder. init or initWithMode must run before getInstance or
 * getDatabase. Until then getInstance returns null and getDatabase throws a NullPointerException.
 * In mock mode the builder reseeds the local databases with sample rows before the current user is
 * read, so that user comes from the seeded data. release closes the repository and drops the
 * instance, so a later init starts fresh.
 */
package com.garrilin.mnk.tools;

import android.content.Context;

import app.bluetooth.BluetoothConnection;
import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.model.database.ConnectErrorLog;
import com.garrilin.mnk.model.database.ConnectLog;
import com.garrilin.mnk.model.database.FaultCount;
import com.garrilin.mnk.model.database.FaultInfo;
import com.garrilin.mnk.model.database.ParaModifyLog;
import com.garrilin.mnk.model.database.ReadTask;
import com.garrilin.mnk.model.database.ReadTaskLog;
import com.garrilin.mnk.model.database.StatisticalData;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.database.WriteTask;
import com.garrilin.mnk.model.parameter.ParameterTable;
import data.local.AppDatabaseHelper;
import data.local.DataAccess;
import data.local.DataRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用数据上下文
 */
public class AppContext {
    private static AppContext instance;
    public String label;
    public BluetoothConnection database;
    public DataAccess dataStore;
    public User currentUser;
    public ParameterTable parameterTable;
    private boolean mockMode;

    // 构造方法
    private AppContext() {
    }

    /**
     * Static shortcut to the instance's database field. build never assigns it, so this returns
     * whatever was stored in the public field, and it fails if no instance exists.
     */
    public static BluetoothConnection getDatabase() {
        return instance.database;
    }

    public static void init(Context context) {
        instance = new AppContextBuilder(context).build();
    }

    /**
     * With mock false this is exactly init. With true it logs a warning and builds with the mock
     * flag set, which makes build seed the databases.
     */
    public static void initWithMode(Context context, boolean mock) {
        if(!mock) {
            init(context);
            return;
        }

        LogUtils.w("Warning!!!\n当前处于Mock模拟模式，禁止用在生产环境");
        instance = new AppContextBuilder(context).enableMock().build();
    }

    /**
     * Calling it twice is harmless because the second call sees a null instance and returns.
     * Fields are cleared before the reference is dropped, so anyone still holding the old instance
     * sees nulls.
     */
    public static void release() {
        if(instance == null) return;
        if(instance.dataStore != null) {
            instance.dataStore.close();
        }
        instance.parameterTable = null;
        instance.database = null;
        instance = null;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public boolean isMockMode() {
        return mockMode;
    }

    /**
     * Each builder creates its own fresh context object, so enableMock must be called on the same
     * builder before build for the flag to affect seeding.
     */
    private static class AppContextBuilder {
        private final Context context;
        private final AppContext instance = new AppContext();

        public AppContextBuilder(Context context) {
            this.context = context;
        }

        /**
         * Every table touched here is dropped first, so repeated mock starts replace rows rather
         * than append them. The download side gets one user, no write tasks and four read tasks.
         * The upload-side log tables are each queried and then dropped.
         */
        private void seedDatabase(AppDatabaseHelper upload, AppDatabaseHelper download) {
            // 添加一个用户
            User user = new User("72548", "123456", "r8KzObZ0AjqG4coNkpGGNfm7QcIVzn83",
                    1, "2021-11-30", 10, "1.0", 3);
            download.dropTable(User.class);
            download.insertOne(user);

            List<WriteTask> writeTasks = new ArrayList<>();
            download.dropTable(WriteTask.class);
            download.insertAll(writeTasks);

            // 测试读取任务
            List<ReadTask> readTasks = new ArrayList<>();
            readTasks.add(new ReadTask("RD60302", "F101", 1));
            readTasks.add(new ReadTask("RD60302", "F102", 2));
            readTasks.add(new ReadTask("1234567", "F101", 1));
            readTasks.add(new ReadTask("1234567", "F70B", 2));
            download.dropTable(ReadTask.class);
            download.insertAll(readTasks);

            // 清空其他数据
            upload.queryList(ConnectErrorLog.class);
            upload.queryList(ConnectLog.class);
            upload.queryList(ReadTaskLog.class);
            upload.queryList(FaultCount.class);
            upload.queryList(FaultInfo.class);
            upload.queryList(StatisticalData.class);
            upload.queryList(ParaModifyLog.class);

            upload.dropTable(ConnectErrorLog.class);
            upload.dropTable(ConnectLog.class);
            upload.dropTable(ReadTaskLog.class);
            upload.dropTable(FaultCount.class);
            upload.dropTable(FaultInfo.class);
            upload.dropTable(StatisticalData.class);
            upload.dropTable(ParaModifyLog.class);
        }

        public AppContext build() {
            // The repository is created before seeding because the upload and download helpers are
            // taken from it.
            DataRepository dataStore = new DataRepository(context); // 初始化数据库
            // Mock数据填充
            if(instance.isMockMode()) {
                AppDatabaseHelper updb = dataStore.getUploadDb();
                AppDatabaseHelper dndb = dataStore.getDownloadDb();
                seedDatabase(updb, dndb);
            }
            instance.dataStore = dataStore;
            // This is read after seeding, so in mock mode it returns the seeded user.
            instance.currentUser = dataStore.getUser(); // 获取当前登陆的user
            return instance;
        }

        public AppContextBuilder enableMock() {
            instance.mockMode= true ;
            return this;
        }
    }
}
