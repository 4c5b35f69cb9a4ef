package com.garrilin.yt.activity.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.DeviceListActivity;
import com.garrilin.yt.activity.FDTActivity;
import com.garrilin.ytsmartopen.R;

import app.burn.BurnController;
import app.burn.FlashBurner;
import app.burn.Gd32Programmer;

import host.bluetooth.Board;
import host.bluetooth.HostBluetooth;
import host.bluetooth.SerialAdapter;
import host.board.Gd32BootBoard;
import host.board.RenesasBootBoard;
import host.board.Rx66BootBoard;
import host.board.Y15Board;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each burn screen, opened from its hub on a linked boot-loader stand-in: the image the screen
 * reads (a placeholder asset) is refused first by the whitelist, which stays in force; then the
 * step the screen runs behind that check is run on records the test gives.
 */
@RunWith(RobolectricTestRunner.class)
public class BurnScreensTest {

    @After
    public void tearDown() {
        MyApplication.getInstance().setSerialPort(null);
        HostBluetooth.reset();
    }

    @Test
    public void h8BurnsS1AndS2RecordsAfterTheKernelHandshake() throws Exception {
        RenesasBootBoard board = new RenesasBootBoard(RenesasBootBoard.Chip.H8S2633);
        Activity screen = refuseFromStart("20v", 0, board, "AT+CONNECT=192,1,0");

        byte[] image = image(384);
        set(screen, "firmwareFile", file(screen, sRecords('1', 0x0000, image, 0, 256) + sRecords('2', 0x10000, image, 256, 128)));
        call(screen, "resetState");
        Transport transport = new FdtSerialChannel();
        set(screen, "transport", transport);
        FirmwareBurn.burn(19200, (Handler) get(screen, "uiHandler"), transport, false);
        call(screen, "processHexFile");
        call(screen, "finishBurn");
        idle();
        assertTrue((Boolean) get(screen, "success"));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.pb_handshake)).getProgress());
        assertEquals(hex(image, 0, 256), board.get(0x0000, 256));
        assertEquals(hex(image, 256, 128), board.get(0x10000, 128));

        board.noisyLine = true; // a frame that arrives garbled gets D0 11
        call(screen, "resetState");
        call(screen, "processHexFile");
        assertFalse((Boolean) get(screen, "success"));
    }

    @Test
    public void mpuBurnsTheRxImageThroughEraseProgramAndVerify() throws Exception {
        RenesasBootBoard board = new RenesasBootBoard(RenesasBootBoard.Chip.RX_MPUB2);
        board.set(0xFFE00000L, "12345678"); // the old firmware in the lowest block
        Activity screen = refuseFromStart("20v", 1, board, "AT+CONNECT=192,1,0");

        byte[] image = image(768);
        String records = sRecords('3', 0xFFFF8000L, image, 0, 256) + sRecords('3', 0xFFFFFE00L, image, 256, 512);
        BurnDataStore store = new BurnDataStore(screen);
        set(screen, "burnDb", store);
        set(screen, "secondFileLoaded", true);
        call(screen, "resetState");
        store.clearDataByFlag("code");
        set(screen, "expectedId", store.importHexFile(records));
        set(screen, "verifyCode", store.getChecksum());
        assertEquals(0x14, call(screen, "waitForBootloader"));
        call(screen, "handshake");
        assertEquals(0x1A, get(screen, "burnStep"));
        assertEquals("AT+CONNECT=576,1,0", adapter.lastConnectLine());
        burnRx(screen);
        assertEquals(hex(image, 0, 256), board.get(0xFFFF8000L, 256));
        assertEquals(hex(image, 256, 512), board.get(0xFFFFFE00L, 512));
        assertEquals("FFFFFFFF", board.get(0xFFE00000L, 4));

        board.stuckCell = 0xFFFF8010L; // a worn cell: the sum read back differs
        assertEquals("验证失败", failure(() -> burnRx(screen)));

        board.idCode = "00112233445566778899AABBCCDDEEFF"; // an ID-protected chip: its code is not known
        assertEquals("烧录参数异常（id ver）", failure(() -> call(screen, "handshake")));
    }

    private static void burnRx(Activity screen) throws Exception {
        call(screen, "writeDataFromDb");
        call(screen, "writeCodeFromDb");
        call(screen, "eraseCode");
        call(screen, "programCode");
        call(screen, "verifyChecksum");
    }

    @Test
    public void sh7132BurnsS3RecordsAfterTheBootHandshake() throws Exception {
        RenesasBootBoard board = new RenesasBootBoard(RenesasBootBoard.Chip.SH7132);
        Activity screen = refuseFromStart("20v", 2, board, "AT+CONNECT=192,1,0");

        byte[] image = image(256);
        set(screen, "ff", file(screen, sRecords('3', 0x00001000L, image, 0, 256)));
        call(screen, "resetState");
        Transport channel = new FdtSerialChannel();
        set(screen, "channel", channel);
        HandshakeRunner.handshake(19200, (Handler) get(screen, "handler"), channel);
        call(screen, "burnFile");
        call(screen, "sendEndCommand");
        idle();
        assertTrue((Boolean) get(screen, "burnOk"));
        assertEquals(15, ((ProgressBar) screen.findViewById(R.id.pb_handshake)).getProgress());
        assertEquals(hex(image, 0, 256), board.get(0x1000, 256));

        board.noisyLine = true;
        call(screen, "resetState");
        call(screen, "burnFile");
        assertFalse((Boolean) get(screen, "burnOk"));
    }

    @Test
    public void rx66BurnsAndVerifiesTheCodeFlash() throws Exception {
        Rx66BootBoard board = new Rx66BootBoard();
        Activity screen = refuseFromStart("20v1", 1, board, "AT+CONNECT=96,1,0");

        byte[] image = image(512);
        BurnController controller = new BurnController(screen, (phase, percent) -> { });
        call(controller, "storeSrecords", sRecords('3', 0xFFFFFE00L, image, 0, 512));
        controller.runHandshake();
        assertEquals("AT+CONNECT=1152,1,0", adapter.lastConnectLine());
        controller.sendCodeRecords();
        controller.verifyChecksum();
        assertEquals(hex(image, 0, 512), board.get(0xFFFFFE00L, 512));

        board.stuckCell = 0xFFFFFE20L;
        controller.sendCodeRecords();
        assertEquals("验证失败", failure(controller::verifyChecksum));
    }

    @Test
    public void rx66StoresTheBlockThatAHoleFillsAndTheLastShortBlock() throws Exception {
        Rx66BootBoard board = new Rx66BootBoard();
        Activity screen = refuseFromStart("20v1", 1, board, "AT+CONNECT=96,1,0");

        byte[] image = image(512); // 480 bytes, a hole of 48 that ends the block, 32 bytes
        BurnController controller = new BurnController(screen, (phase, percent) -> { });
        call(controller, "storeSrecords", sRecords('3', 0xFFFFFC00L, image, 0, 480) + sRecords('3', 0xFFFFFE10L, image, 480, 32));
        controller.runHandshake();
        controller.sendCodeRecords();
        controller.verifyChecksum();
        assertEquals(hex(image, 0, 480), board.get(0xFFFFFC00L, 480));
        assertEquals(hex(image, 480, 32), board.get(0xFFFFFE10L, 32));
    }

    @Test
    public void gd32_303BurnsAndVerifiesTheIntelHexImage() throws Exception {
        Gd32BootBoard board = new Gd32BootBoard(Gd32BootBoard.Chip.F303).set(0x08001000L, "A5A5");
        Activity screen = refuseFromStart("20v1", 2, board, "AT+CONNECT=576,1,2");
        assertEquals("AT+CONNECT=1152,1,2", adapter.lastConnectLine());
        waitFor(() -> text(screen, R.id.tv_time).endsWith(" s")); // the burn timer runs

        byte[] image = image(496);
        Gd32Programmer programmer = new Gd32Programmer(screen, (stage, value) -> { });
        call(programmer, "storeHex", intelHex(0x08000000L, image), 240);
        programmer.connectChip();
        programmer.programFlash();
        programmer.verifyFlash();
        programmer.handshake();
        assertEquals(hex(image, 0, 496), board.get(0x08000000L, 496));
        assertEquals("FFFF", board.get(0x08001000L, 2));

        board.stuckCell = 0x08000100L;
        programmer.programFlash();
        assertEquals("比对失败，080000F0", failure(programmer::verifyFlash));
    }

    @Test
    public void gd32_303WithoutTheOfficialImageBurnsNothingAndSaysSo() throws Exception {
        Activity screen = openFromHub("20v1", 2);
        ((CheckBox) screen.findViewById(R.id.cb_official)).setChecked(false);
        link(screen, new Gd32BootBoard(Gd32BootBoard.Chip.F303), "AT+CONNECT=1152,1,0");
        waitFor(() -> dialogText().contains(screen.getString(R.string.fdt_failed)));
        assertFalse(text(screen, R.id.tv_warn).equals(screen.getString(R.string.update_ok)));
    }

    @Test
    public void gd32_303BurnsAnImageOfWholeBlocksAndAFourByteRecord() throws Exception {
        Gd32BootBoard board = new Gd32BootBoard(Gd32BootBoard.Chip.F303);
        Activity screen = refuseFromStart("20v1", 2, board, "AT+CONNECT=576,1,2");

        byte[] image = image(480); // two blocks of 240 bytes
        Gd32Programmer programmer = new Gd32Programmer(screen, (stage, value) -> { });
        call(programmer, "storeHex", intelHex(0x08000000L, image), 240);
        programmer.connectChip();
        programmer.programFlash();
        programmer.verifyFlash();
        assertEquals(hex(image, 0, 480), board.get(0x08000000L, 480));

        call(programmer, "storeHex", ":020000040801F1\r\n:04000000AABBCCDDEE\r\n:00000001FF\r\n", 240);
        programmer.programFlash();
        assertEquals("AABBCCDD", board.get(0x08010000L, 4));
    }

    @Test
    public void gd32_407RestoresTheMpuBackupWithTheImage() throws Exception {
        byte[] backup = new byte[0x2C00]; // the MPU's data: 0xC00 bytes at 20030000, 0x2000 at 00800000
        new Random(407).nextBytes(backup);
        Y15Board mpu = new Y15Board().setText(0x407B00L, "MPC0001")
                .set(0x20030000L, hex(backup, 0, 0xC00)).set(0x00800000L, hex(backup, 0xC00, 0x2000));
        Activity screen = openFromHub("20v1", 0);
        link(screen, mpu, "AT+CONNECT=576,1,2");
        waitFor(() -> "烧录".equals(text(screen, R.id.bt_start))); // the check saved the backup
        Gd32BootBoard board = new Gd32BootBoard(Gd32BootBoard.Chip.F407);
        adapter.board = board; // DIPSW1 on, power on: the chip starts its boot loader
        screen.findViewById(R.id.bt_start).performClick();
        waitFor(() -> refused(screen));
        assertEquals("AT+CONNECT=1152,1,2", adapter.lastConnectLine());

        byte[] image = image(496);
        FlashBurner burner = new FlashBurner(screen, (type, progress) -> { });
        call(burner, "writeHex", intelHex(0x08000000L, image), 240); // merges the backup of the unit the check read
        burner.connectChip();
        burner.sendFirmware();
        burner.verifyFlash();
        burner.initDevice();
        assertEquals(hex(image, 0, 496), board.get(0x08000000L, 496));
        assertEquals(hex(backup, 0, 0xC00), board.get(0x080E0000L, 0xC00));
        assertEquals(hex(backup, 0xC00, 0x2000), board.get(0x080F0000L, 0x2000));

        board.stuckCell = 0x08000000L;
        burner.sendFirmware();
        assertEquals("比对失败，08000000", failure(burner::verifyFlash));
    }

    // ---- the screens as the app reaches them

    private SerialAdapter adapter;

    /**
     * Opens the screen from its hub, links the board through the device list the screen asks for;
     * the burn it starts stops at the image whitelist with the screen's own refusal. The H8, MPU
     * and SH7132 screens then end their burn thread, which enables start again.
     */
    private Activity refuseFromStart(String type, int position, Board board, String line) throws Exception {
        Activity screen = openFromHub(type, position);
        link(screen, board, line);
        waitFor(() -> refused(screen));
        if (board instanceof RenesasBootBoard) {
            waitFor(() -> screen.findViewById(R.id.bt_start).isEnabled());
        }
        return screen;
    }

    /** The screen's refusal of its image at the whitelist, in its warning, toast or dialog. */
    private static boolean refused(Activity screen) {
        String refusal = screen.getString(R.string.apk_warn1) + " （ md5 error ）";
        return text(screen, R.id.tv_warn).contains(refusal) || dialogText().contains(refusal)
                || String.valueOf(ShadowToast.getTextOfLatestToast()).contains(refusal);
    }

    /** The hub as MpuActivity starts it, and the burn screen its item starts. */
    static Activity openFromHub(String type, int position) {
        Activity hub = Robolectric.buildActivity(FDTActivity.class, new Intent().putExtra("type", type)).setup().get();
        GridView grid = hub.findViewById(R.id.gv_fdt);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Intent intent = shadowOf(hub).getNextStartedActivity();
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps start; the screen opens the device list, the adapter is picked and its result returned. */
    private void link(Activity screen, Board board, String line) throws Exception {
        adapter = HostBluetooth.install(new SerialAdapter("YTBT001", "00:11:22:33:44:55", board));
        HostBluetooth.discoveryMillis = 12000;
        screen.findViewById(R.id.bt_start).performClick();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (request[0] = shadow.getNextStartedActivityForResult()) != null
                && request[0].intent.getComponent().getClassName().equals(DeviceListActivity.class.getName()));
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, request[0].intent).setup().get();
        android.widget.ListView paired = list.findViewById(R.id.paired_devices);
        waitFor(() -> paired.getAdapter().getCount() > 0);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(line, adapter.lastConnectLine());
        shadow.receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
    }

    // ---- firmware text the test gives

    private static byte[] image(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7 + 3);
        }
        return b;
    }

    /** S1/S2/S3 records of 32 bytes. */
    private static String sRecords(char type, long addr, byte[] data, int from, int n) {
        int addrBytes = type - '0' + 1;
        StringBuilder out = new StringBuilder();
        for (int at = 0; at < n; at += 32) {
            StringBuilder rec = new StringBuilder(String.format("%02X", addrBytes + 32 + 1));
            rec.append(String.format("%0" + 2 * addrBytes + "X", addr + at)).append(hex(data, from + at, 32));
            out.append('S').append(type).append(rec).append(String.format("%02X", ~sum(rec) & 0xFF)).append("\r\n");
        }
        return out.toString();
    }

    /** Intel HEX: the upper address, 16-byte data records, the end record. */
    private static String intelHex(long addr, byte[] data) {
        String ext = String.format("02000004%04X", addr >> 16);
        StringBuilder out = new StringBuilder(":" + ext + String.format("%02X", -sum(ext) & 0xFF) + "\r\n");
        for (int at = 0; at < data.length; at += 16) {
            String rec = String.format("10%04X00", (addr + at) & 0xFFFF) + hex(data, at, 16);
            out.append(':').append(rec).append(String.format("%02X", -sum(rec) & 0xFF)).append("\r\n");
        }
        return out.append(":00000001FF\r\n").toString();
    }

    private static int sum(CharSequence hex) {
        int s = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            s += Integer.parseInt(hex.subSequence(i, i + 2).toString(), 16);
        }
        return s;
    }

    private static String hex(byte[] b, int from, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + n; i++) {
            s.append(String.format("%02X", b[i] & 0xFF));
        }
        return s.toString();
    }

    private static File file(Activity screen, String text) throws Exception {
        File f = new File(screen.getCacheDir(), "image.mot");
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    // ---- reaching the screens' steps

    interface Step {
        void run() throws Exception;
    }

    private static String failure(Step step) {
        try {
            step.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no failure");
        return null;
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    // ---- looking at the screen

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.tv_message);
        return message == null ? "" : message.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
            idle();
        }
        fail("timed out");
    }
}
