package app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import app.device.Y15Model;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.SerialModel;
import com.garrilin.ytsmartopen.R;

import host.bluetooth.Board;
import host.bluetooth.HostBluetooth;
import host.bluetooth.SerialAdapter;
import host.board.Y15Board;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MyApplication.getInstance().setSerialPort(null);
        HostBluetooth.reset();
    }

    /** Links to the saved adapter as MpuActivity does when the address is known. */
    public static SerialAdapter link(Board board, int portType) throws Exception {
        SerialAdapter adapter = HostBluetooth.install(new SerialAdapter("YTBT001", "00:11:22:33:44:55", board));
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("FLAG", 0).edit().putString("bt_address", adapter.address).commit();
        new SerialModel(context).change(portType);
        return adapter;
    }

    @Test
    public void readsAndWritesTheY15Board() throws Exception {
        Y15Board board = new Y15Board().setText(0x407B00L, "Y15A001");
        SerialAdapter adapter = link(board, SerialModel.BPS_57600E81);
        assertEquals("AT+CONNECT=576,1,2", adapter.lastConnectLine());

        DeviceCommand.syncAfterReset();
        DeviceCommand.sendHandshake();
        assertEquals("Y15A001", Y15Model.readMfgCode());
        Y15Model.powerOff();
        assertEquals("8001", board.get(0x407300L, 2));
        assertEquals("0145028001", DeviceCommand.readData(0x407300L, 2).substring(0, 10));
    }

    @Test
    public void gd32BoardRepliesWithAddressAreReadInTheBasicShape() throws Exception {
        Y15Board board = new Y15Board().set(0x2001C290L, "CCCC8005");
        board.pcbType = Y15Board.PCB_GD32;
        board.protocolVersion = 2;
        link(board, SerialModel.BPS_57600E81);

        DeviceCommand.syncAfterReset();
        assertEquals(32, DeviceCommand.publicPcbType);
        assertEquals("CCCC8005", DeviceCommand.readData(0x2001C290L, 4).substring(6, 14));
        DeviceCommand.writeFrame(0x2001C2A0L, 4, "CCCC0000");
        assertEquals("CCCC0000", board.get(0x2001C2A0L, 4));
    }

    @Test
    public void badCrcIsRefusedAndErrorFrameResyncs() throws Exception {
        Y15Board board = new Y15Board();
        link(board, SerialModel.BPS_57600E81);
        DeviceCommand.syncAfterReset();

        board.corruptReplies = true;
        int sent = board.requests.size();
        try {
            DeviceCommand.readData(0x407B00L, 7);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(context.getString(R.string.comm_error03)));
        }
        assertEquals("three tries", sent + 3, board.requests.size());

        // a request the board cannot check gets its error frame: the app learns the board again
        board.corruptReplies = false;
        board.pcbType = Y15Board.PCB_GD32;
        byte[] badCrc = {0x01, 0x45, 0, 0, 0, 0x40, 0x7B, 0, 0, 7, 0x12, 0x34};
        try {
            Y15Serial.writeFrame(badCrc, 7, 1);
            fail();
        } catch (Exception e) {
            assertEquals(context.getString(R.string.exception_code1) + "503", e.getMessage());
        }
        assertEquals(32, DeviceCommand.publicPcbType);
    }

    /** A board whose H8 name area is blank: its name is "-", and the address is still chosen. */
    @Test
    public void aBlankH8NameStillChoosesTheAddress() throws Exception {
        link(new Y15Board(), SerialModel.BPS_57600E81);
        DeviceCommand.syncAfterReset();

        Bundle h8 = Y15Model.readH8Info(false);
        assertEquals("-", h8.getString("name"));
        Y15Model.showAddress(h8);
    }
}
