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
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrilin.mnk.MainMnkActivity;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.DeviceListActivity;
import com.garrilin.smart.service.HeartService;
import com.garrilin.smart.service.TimerService;
import com.garrilin.smart.utils.SharedUtils;
import com.garrilin.step.MainStepActivity;
import com.garrilin.yt.activity.dr.DrActivity;
import com.garrilin.yt.activity.ent.EntMainActivity;
import com.garrilin.yt.activity.y15.Y15MainActivity;
import com.garrilin.ytsmartopen.R;

import app.config.AppConfig;
import app.database.DbQueries;
import host.android.Phone;
import host.bluetooth.HostBluetooth;
import host.bluetooth.SerialAdapter;
import host.board.EntBoard;
import host.board.EsBoard;
import host.board.Y15Board;
import host.server.HostServer;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
        // no sign-in call (a thread of an earlier test may still be finishing its own)
        assertTrue(HostServer.requests().stream().noneMatch(r -> r.contains("index.php/config ")));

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
        // a phone's storage stays where it was when the app read its configuration
        ShadowEnvironment.setExternalStorageDirectory(new File(AppConfig.apkPath).getParentFile().getParentFile().getParentFile().toPath());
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
    public void aNewerVersionWithATwoDigitPartIsOffered() throws Exception {
        MyApplication app = MyApplication.getInstance();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        HostServer.data().put("version_name", "1.10");
        tapLogin(launch(), "yt123456");
        phone.waitFor(() -> dialogText().equals("有新版本，请升级新版本后继续使用"));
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

        // the back key twice closes the app too
        PrimaryActivity last = signIn();
        phone.back();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertEquals(last, phone.top());
        phone.back();
        phone.waitFor(() -> phone.top() == null);
    }

    private long lastTap;

    /** Opens the MPU service from the main menu. */
    private MpuActivity mpu() throws InterruptedException {
        PrimaryActivity primary = signIn();
        GridView grid = primary.findViewById(R.id.gv_show);
        phone.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return phone.waitForScreen(MpuActivity.class);
    }

    /** Taps a button of the MPU screen, which takes one tap in two seconds. */
    private void tap(MpuActivity mpu, int id) throws InterruptedException {
        Thread.sleep(Math.max(0, lastTap + 2100 - System.currentTimeMillis()));
        lastTap = System.currentTimeMillis();
        mpu.findViewById(id).performClick();
    }

    /** Types the order number and reads; with no link the user picks the unit's adapter. */
    private void read(MpuActivity mpu, String mfg, SerialAdapter adapter) throws InterruptedException {
        type(mpu, R.id.et_mfg, mfg);
        tap(mpu, R.id.bt_read);
        if (adapter != null) {
            HostBluetooth.discoveryMillis = 12000;
            DeviceListActivity list = phone.waitForScreen(DeviceListActivity.class);
            ListView paired = list.findViewById(R.id.paired_devices);
            phone.waitFor(() -> paired.getAdapter() != null && paired.getAdapter().getCount() > 0);
            for (int i = 0; i < paired.getAdapter().getCount(); i++) {
                if (paired.getAdapter().getItem(i).toString().contains(adapter.address)) {
                    paired.performItemClick(paired.getAdapter().getView(i, null, paired), i, i);
                }
            }
        }
    }

    private void enter(MpuActivity mpu, Class<? extends Activity> module) throws InterruptedException {
        phone.waitFor(() -> mpu.findViewById(R.id.bt_ann).getVisibility() == View.VISIBLE);
        tap(mpu, R.id.bt_ann);
        phone.waitForScreen(module);
        phone.back();
        phone.waitForScreen(MpuActivity.class);
    }

    @Test
    public void mpuServiceRefusesBadOrderNumbersEntersY15DiagnosesAndGatesOldFirmware() throws Exception {
        MpuActivity mpu = mpu();
        read(mpu, "4U7100", null);
        phone.waitFor(() -> dialogText().equals("请先输入正确作番"));
        confirmDialog();
        read(mpu, "9Z99999", null);
        phone.waitFor(() -> dialogText().equals("作番错误（-001）"));
        confirmDialog();

        Y15Board board = new Y15Board().setText(0x407B00L, "4U71001").setText(0x4076E0L, "MPBSF3R23000")
                .set(0x4072F0L, "002100").set(0x407B20L, "81");
        SerialAdapter adapter = HostBluetooth.install(new SerialAdapter("YTBT001", "00:11:22:33:44:55", board));
        read(mpu, "4U71001", adapter);
        phone.waitFor(() -> "成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Y15/Y20", text(mpu, R.id.tv_base_mfg));
        assertEquals("故障：门锁回路断开", text(mpu, R.id.tv_code));
        assertTrue(text(mpu, R.id.tv_warn_content).startsWith("电梯故障中（故障码：21）"));
        assertTrue(shadowOf(MyApplication.getInstance()).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(HeartService.class.getName())));
        // in the Y15 module the keep-alive reads the order number every fourth tick
        tap(mpu, R.id.bt_ann);
        phone.waitForScreen(Y15MainActivity.class);
        phone.runServices();
        synchronized (board) {
            board.requests.clear();
        }
        for (int tick = 0; tick < 4; tick++) {
            Thread.sleep(200);
            phone.fireAlarms();
            phone.runServices();
        }
        phone.waitFor(() -> board.asked(0x407B00L));
        phone.back();
        phone.waitForScreen(MpuActivity.class);
        board.set(0x4072F0L, "003500");
        tap(mpu, R.id.bt_clear);
        phone.waitFor(() -> text(mpu, R.id.tv_code).equals("故障：安全回路断开"));

        // a U8 below the minimum offers the firmware update; the unit is out of fault now
        board.setText(0x4076E0L, "MPBSF3R16000").set(0x407B20L, "00");
        read(mpu, "4U71001", null);
        phone.waitFor(() -> dialogText().startsWith("U8 版本升级提醒"));
        assertEquals(View.GONE, mpu.findViewById(R.id.tv_warn_content).getVisibility());
        confirmDialog();
        assertEquals("20v", phone.waitForScreen(FDTActivity.class).getIntent().getStringExtra("type"));
    }

    @Test
    public void mpuServiceEntersEntEsSyiAndSysUnits() throws Exception {
        MpuActivity mpu = mpu();
        SerialAdapter ent = HostBluetooth.install(new SerialAdapter("YTBT002", "00:11:22:33:44:66",
                new EntBoard().setText(0x2709, "2E30101")));
        read(mpu, "2E30101", ent);
        enter(mpu, EntMainActivity.class);
        assertEquals("ENT", text(mpu, R.id.tv_base_mfg));

        HostBluetooth.dropLink(ent);
        phone.waitFor(() -> MyApplication.getInstance().getSerialPort() == null);
        EsBoard es = new EsBoard();
        read(mpu, "3S20101", HostBluetooth.install(new SerialAdapter("YTBT003", "00:11:22:33:44:77", es)));
        phone.waitFor(() -> "成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals('3', es.get(0x0036));
        assertFalse(mpu.findViewById(R.id.bt_ann).isShown());

        read(mpu, "5I40101", null);
        phone.waitForScreen(MainMnkActivity.class);
        phone.back();
        phone.waitForScreen(MpuActivity.class);
        read(mpu, "5S40101", null);
        phone.waitForScreen(MainStepActivity.class);
    }

    private static long uploads() {
        return HostServer.requests().stream().filter(r -> r.contains("/upload ")).count();
    }

    @Test
    public void backgroundUploadsWhenDueRetriesOfflineAndStopsWhenOverdueOffline() throws Exception {
        MpuActivity mpu = mpu();
        phone.runServices();
        phone.online(false);
        EsBoard es = new EsBoard();
        read(mpu, "3S20101", HostBluetooth.install(new SerialAdapter("YTBT003", "00:11:22:33:44:77", es)));
        phone.waitFor(() -> AppConfig.alarmManager != null);
        assertTrue(HostServer.uploads("run_data").isEmpty());
        phone.online(true);
        phone.fireAlarms();
        phone.waitFor(() -> !HostServer.uploads("run_data").isEmpty());
        assertEquals("3S20101", HostServer.uploads("run_data").get(0).getString("mfg_no"));
        assertNull(AppConfig.alarmManager);

        // the 30 s alarm started the timer service again; a due period uploads the new records
        tap(mpu, R.id.bt_clear);
        phone.waitFor(() -> text(mpu, R.id.tv_code).startsWith("故障："));
        long sent = uploads();
        prefs().edit().putLong(SharedUtils.START_TIME, System.currentTimeMillis() - 9 * 3600000L).commit();
        phone.runServices();
        phone.waitFor(() -> uploads() > sent);

        // overdue offline: the work stops until the next sign-in
        prefs().edit().putLong(SharedUtils.START_TIME, System.currentTimeMillis() - 9 * 3600000L).commit();
        phone.online(false);
        phone.fireAlarms();
        phone.runServices();
        BackActivity back = phone.waitForScreen(BackActivity.class);
        back.findViewById(R.id.bt_confirm).performClick();
        phone.waitForScreen(LoginActivity.class);
        assertTrue(mpu.isFinishing());
    }
}
