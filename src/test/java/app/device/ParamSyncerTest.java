package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Bundle;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.SerialModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.comm.DeviceCommand;
import app.comm.DeviceCommandTest;
import app.database.DatabaseHelper;
import app.sync.RemedyContentSync;
import host.bluetooth.HostBluetooth;
import host.board.Y15Board;
import host.server.HostServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParamSyncerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Y15Board board = new Y15Board();

    @After
    public void tearDown() {
        MyApplication.getInstance().setSerialPort(null);
        HostBluetooth.reset();
    }

    private void linkBoard() throws Exception {
        YtUtils.saveAccount(context, "T0001");
        DeviceCommandTest.link(board, SerialModel.BPS_57600E81);
        DeviceCommand.syncAfterReset();
    }

    private static Bundle request(String mfg, String func, String remark) {
        Bundle request = new Bundle();
        request.putString("mfg", mfg);
        request.putString("mpu_version", "MPBSF3R15.00.0");
        request.putString("func", func);
        request.putString("remark", remark);
        return request;
    }

    @Test
    public void requestsReachTheServerAndTheParamsTheyBringAreWritten() throws Exception {
        linkBoard();
        BaseBundle reply = ParamSyncer.fetchParams(context, request("4U71001", "F001", "0080055981"));
        assertEquals(0, reply.getInt("code"));
        assertTrue(HostServer.requests().get(0).contains("\"func\":\"F001\""));
        assertTrue(HostServer.requests().get(0).contains("\"empl\":\"T0001\""));
        assertTrue(ParamSyncer.writeParams(context, reply.getString("msg_content")));
        assertEquals("82", board.get(0x800558L, 1));
        assertFalse("already set", ParamSyncer.writeParams(context, reply.getString("msg_content")));

        assertEquals("008005A00002", ParamSyncer.fetchParams(context, request("4U71001", "F002", "2")).getString("msg_content"));
        reply = ParamSyncer.fetchParams(context, request("2E30101", "F005", ""));
        assertEquals(-2, reply.getInt("code"));
        assertEquals("作番错误", reply.getString("message"));

        HostServer.stop();
        try {
            ParamSyncer.fetchParams(context, request("4U71001", "F001", ""));
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void remedyContentIsSyncedWrittenCheckedAndCleared() throws Exception {
        linkBoard();
        RemedyContentSync.syncRemedyContent(context);
        try (Cursor c = DatabaseHelper.getInstance(context).openDatabase()
                .rawQuery("select mfg, seq, mpu_version from remedy_content order by seq", null)) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("4U71002,0002,MPBSF3R22.00.0", c.getString(0) + "," + c.getString(1) + "," + c.getString(2));
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        assertEquals(2, ParamSyncer.getRemedyInfo(context, "4U71002").getInt("count"));
        assertFalse(ParamSyncer.getRemedyInfo(context, "4U71001").getBoolean("isRemedy"));

        // a refused request, and a list whose entry is too short to store, keep the rows there are
        YtUtils.saveAccount(context, "T9999");
        RemedyContentSync.syncRemedyContent(context);
        YtUtils.saveAccount(context, "T0001");
        HostServer.data().getJSONArray("remedy").getJSONObject(0).getJSONArray("contents").add("4U71002-short");
        RemedyContentSync.syncRemedyContent(context);
        assertEquals(2, ParamSyncer.getRemedyInfo(context, "4U71002").getInt("count"));

        List<String> heard = new ArrayList<>();
        StatusListener listener = new StatusListener() {
            @Override
            public void onMessage(String message) {
                heard.add(message);
            }

            @Override
            public void onResult(boolean success) {
                heard.add(String.valueOf(success));
            }
        };
        ParamSyncer.startSync(context, "4U71002", listener);
        assertEquals(Arrays.asList("0001,", "0002,", "true"), heard);
        assertEquals("000A", board.get(0x800560L, 2));
        assertEquals("001E", board.get(0x800564L, 2));

        board.set(0x800564L, "0000");
        heard.clear();
        ParamSyncer.compareParams(context, "4U71002", listener);
        assertEquals("the result comes before the message", Arrays.asList("false", "0002,"), heard);

        ParamSyncer.finishSync(context, "4U71002");
        assertFalse(ParamSyncer.getRemedyInfo(context, "4U71002").getBoolean("isRemedy"));
    }

    @Test
    public void ruleRemedyIsForANewRuleU8WithAnOldRuleU40() {
        Bundle versions = new Bundle();
        versions.putString("u8", "MPBSF3R22.00.0");
        assertFalse(ParamSyncer.needsRuleRemedy(versions));
        versions.putString("u40", "INVSF2R9");
        assertTrue(ParamSyncer.needsRuleRemedy(versions));
        versions.putString("u40", "INVSF2R11.00.0");
        assertFalse(ParamSyncer.needsRuleRemedy(versions));
    }
}
