/*
 * Host stand-in: the app object as the tests and the start run it under Robolectric, which takes
 * it by its name (Test + the manifest's application class). It is MyApplication with the maker's
 * server settings (MyApplication.baseUrl, AppConfig.appId/appKey) pointed at the stand-in server
 * on 127.0.0.1, started or reset with fresh data for each run, so no run reaches the fixed address
 * the code names.
 */
package com.garrilin.smart.app;

import host.server.HostServer;

public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        HostServer.start();
        super.onCreate();
    }
}
