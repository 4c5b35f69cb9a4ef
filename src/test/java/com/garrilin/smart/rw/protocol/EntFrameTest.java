package com.garrilin.smart.rw.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.SerialModel;
import com.garrilin.ytsmartopen.R;

import app.comm.DeviceCommandTest;

import host.bluetooth.HostBluetooth;
import host.bluetooth.SerialAdapter;
import host.board.EntBoard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntFrameTest {

    @After
    public void tearDown() {
        MyApplication.getInstance().setSerialPort(null);
        HostBluetooth.reset();
    }

    @Test
    public void entFramesMakeTheRoundTrip() throws Exception {
        EntBoard board = new EntBoard().set(0x2709, "45303132333435");
        SerialAdapter adapter = DeviceCommandTest.link(board, SerialModel.BPS_9600N81);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("AT+CONNECT=96,1,0", adapter.lastConnectLine());

        assertEquals("45303132333435", EntFrame.buildReadFrame("2709", 7, 100));
        EntFrame.writeFrame("C90D", 1, "03", 100);
        assertEquals("03", board.get(0xC90D, 1));

        board.corruptReplies = true;
        try {
            EntFrame.buildReadFrame("2709", 7, 100);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(context.getString(R.string.exception_09)
                    + context.getString(R.string.exception_03)));
        }
    }
}
