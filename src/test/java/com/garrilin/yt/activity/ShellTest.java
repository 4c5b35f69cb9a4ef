package com.garrilin.yt.activity;

import static com.garrilin.yt.activity.y15.Y15Screens.confirmDialog;
import static com.garrilin.yt.activity.y15.Y15Screens.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.service.TimerService;
import com.garrilin.smart.utils.SharedUtils;
import com.garrilin.yt.activity.dr.DrActivity;
import com.garrilin.ytsmartopen.R;

import app.config.AppConfig;
import app.database.DbQueries;
import host.android.Phone;
import host.bluetooth.HostBluetooth;
import host.server.HostServer;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the shell, from the launcher as a user taps. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    protected final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.closeAll();
        MyApplication.getInstance().setSerialPort(null);
        HostBluetooth.reset();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected LoginActivity launch() throws InterruptedException {
        phone.launch();
        return phone.waitForScreen(LoginActivity.class);
    }

    protected void tapLogin(LoginActivity login, String password) {
        type(login, R.id.login_account, "T0001");
        type(login, R.id.login_password, password);
        login.findViewById(R.id.bt_login).performClick();
    }

    protected PrimaryActivity signIn() throws InterruptedException {
        tapLogin(launch(), "yt123456");
        return phone.waitForScreen(PrimaryActivity.class);
    }

    private SharedPreferences prefs() {
        return SharedUtils.getUtils(MyApplication.getInstance());
    }

    @Test
    public void launchAsksEachPermissionGroupOnceAndOpensSignIn() throws Exception {
        phone.refuse(Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        assertEquals(Arrays.asList(
                Manifest.permission.READ_EXTERNAL_STORAGE + "," + Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE), phone.asked);
    }

    @Test
    public void signInIsOnlineAgainstTheServerCountsWrongPasswordsAndRemembers() throws Exception {
        LoginActivity login = launch();
        phone.online(false);
        tapLogin(login, "yt123456");
        phone.waitFor(() -> dialogText().equals("网络暂不可用"));
        confirmDialog();
        assertTrue(HostServer.requests().isEmpty());

        phone.online(true);
        tapLogin(login, "yt654321");
        phone.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, prefs().getInt(SharedUtils.PASSWORD_ERRORS, 0));

        ((TextView) login.findViewById(R.id.cb_remember)).performClick();
        tapLogin(login, "yt123456");
        phone.waitForScreen(PrimaryActivity.class);
        assertEquals(0, prefs().getInt(SharedUtils.PASSWORD_ERRORS, -1));
        assertEquals(8, prefs().getInt(SharedUtils.SYNC_TIME, 0));
        assertTrue(DbQueries.getMfgSpec(login, "4U71001").getBoolean("auth"));
        assertFalse(HostServer.uploads("universal_data").isEmpty());
        assertEquals(TimerService.class.getName(),
                shadowOf(MyApplication.getInstance()).getNextStartedService().getComponent().getClassName());

        // the next start fills in what was remembered
        phone.closeAll();
        LoginActivity again = launch();
        assertEquals("T0001", text(again, R.id.login_account));
        assertEquals("yt123456", text(again, R.id.login_password));
    }

    @Test
    public void newerVersionOnTheServerDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        HostServer.data().put("version_name", "1.1");
        LoginActivity login = launch();
        tapLogin(login, "yt123456");
        phone.waitFor(() -> dialogText().equals("有新版本，请升级新版本后继续使用"));
        confirmDialog();
        UpgradeActivity upgrade = phone.waitForScreen(UpgradeActivity.class);
        phone.waitFor(() -> dialogText().equals(upgrade.getString(R.string.apk_permission)));
        confirmDialog();
        phone.waitFor(() -> !phone.outside.isEmpty());

        Intent install = phone.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(22, new File(AppConfig.apkPath).length());
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.tv_l) != null).findFirst().get();
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_l)).getText().toString());
    }

    @Test
    public void mainMenuOpensServicesAndTheSideMenuActs() throws Exception {
        PrimaryActivity primary = signIn();
        GridView grid = primary.findViewById(R.id.gv_show);
        phone.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        Class<?>[] services = {MpuActivity.class, DrActivity.class};
        for (int i = 0; i < services.length; i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            phone.waitFor(() -> !(phone.top() instanceof PrimaryActivity));
            assertEquals(services[i], phone.top().getClass());
            phone.back();
            phone.waitForScreen(PrimaryActivity.class);
        }

        ListView menu = primary.findViewById(R.id.slidingmenu_listview);
        assertFalse(menu.isShown());
        primary.findViewById(R.id.main_topmenu_worker_img).performClick();
        assertTrue(menu.isShown());
        assertEquals("T0001", text(primary, R.id.slidingmenu_headText));
        menu.performItemClick(null, 1, 1);
        assertEquals("当前版本：1.0-1", ShadowToast.getTextOfLatestToast());
        Class<?>[] items = {UserAgreementActivity.class, null, null, null, FDT1Activity.class};
        for (int i : new int[]{0, 4}) {
            menu.performItemClick(null, i, i);
            phone.waitFor(() -> !(phone.top() instanceof PrimaryActivity));
            assertEquals(items[i], phone.top().getClass());
            phone.back();
            phone.waitForScreen(PrimaryActivity.class);
        }

        menu.performItemClick(null, 2, 2);
        phone.waitForScreen(LoginActivity.class);
        assertNull(prefs().getString(SharedUtils.ACCOUNT_SP, null));
        tapLogin((LoginActivity) phone.top(), "yt123456");
        PrimaryActivity again = phone.waitForScreen(PrimaryActivity.class);
        ((ListView) again.findViewById(R.id.slidingmenu_listview)).performItemClick(null, 3, 3);
        phone.waitFor(() -> phone.top() == null);
    }
}
