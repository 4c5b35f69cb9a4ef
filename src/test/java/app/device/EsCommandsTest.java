package app.device;

import static org.junit.Assert.assertEquals;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.SerialModel;

import app.comm.DeviceCommandTest;
import board.RwCommands;

import host.bluetooth.HostBluetooth;
import host.board.EsBoard;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsCommandsTest {

    @After
    public void tearDown() {
        MyApplication.getInstance().setSerialPort(null);
        HostBluetooth.reset();
    }

    /** The reads of MpuActivity.runEsFlow: a lost order number is written and read back, then sensor and fault. */
    @Test
    public void orderNumberSensorAndFaultAreReadAsTheEsFlowReadsThem() throws Exception {
        EsBoard board = new EsBoard();
        board.setText(0x2508, "ES-V0102").set(0x250C, 0x1234).set(0x250D, 0x5678).set(0x2104, 0x0023);
        DeviceCommandTest.link(board, SerialModel.BPS_9600N81);

        assertEquals("*******", EsCommands.readEsString());
        EsCommands.sendData("E765432");
        assertEquals('E', board.get(0x0036));
        assertEquals("E765432", EsCommands.readEsString());

        Map sensor = EsCommands.readSensorData();
        assertEquals("ES-V0102", sensor.get("name"));
        assertEquals("12345678", sensor.get("data"));
        assertEquals("23", RwCommands.readPage("2104", 1).substring(2, 4));
    }

    /** A reply garbled on the line as an error reply, then the board's answer to the retry: the read returns it. */
    @Test
    public void aValidReplyAfterAGarbledErrorReplyIsRead() throws Exception {
        EsBoard board = new EsBoard() {
            private boolean garbled;

            @Override
            public synchronized void onData(byte[] data, Reply reply) {
                if (!garbled) {
                    garbled = true;
                    reply.send(new byte[]{(byte) 0xFF, (byte) 0x83, 0x02, 0, 0});
                    return;
                }
                super.onData(data, reply);
            }
        };
        board.set(0x2104, 0x0023);
        DeviceCommandTest.link(board, SerialModel.BPS_9600N81);

        assertEquals("0023", RwCommands.readPage("2104", 1));
    }
}
