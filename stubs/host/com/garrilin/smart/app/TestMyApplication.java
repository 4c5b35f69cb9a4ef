/*
 * Host stand-in: the app object as the tests and the start run it under Robolectric, which takes
 * it by its name (Test + the manifest's application class). It is MyApplication with the maker's
 * server settings (MyApplication.baseUrl, AppConfig.appId/appKey) pointed at the stand-in server
 * on 127.0.0.1, started or reset with fresh data for each run, so no run reaches the fixed address
 * the code names. Each run is a fresh process of the app: the database singletons that a phone
 * builds once per process are dropped, so they open this run's files.
 */
package com.garrilin.smart.app;

import app.database.DatabaseHelper;
import app.database.LocalDbHelper;

import host.server.HostServer;

import org.robolectric.util.ReflectionHelpers;

public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalDbHelper.class, "instance", null);
        HostServer.start();
        super.onCreate();
    }
}
