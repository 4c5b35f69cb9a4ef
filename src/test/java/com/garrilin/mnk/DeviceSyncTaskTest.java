package com.garrilin.mnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.mnk.model.database.FaultCount;
import com.garrilin.mnk.model.database.FaultInfo;
import com.garrilin.mnk.model.database.ReadTaskLog;
import com.garrilin.mnk.model.database.StatisticalData;
import com.garrilin.mnk.model.database.WriteTask;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.ytsmartopen.R;

import data.local.AppDatabaseHelper;
import data.local.DataRepository;
import dialogs.NoticeDialog;
import host.board.SyiBoard;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTaskTest {
    private final SyiHost host = new SyiHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void syncRunsTheTasksAndStoresFaultsCountsAndStatistics() {
        host.link();
        host.localDebug();
        AppDatabaseHelper upload = ((DataRepository) AppContext.getInstance().dataStore).getUploadDb();

        // the download file's read tasks for RD60302: F101 x1, F102 x2
        List logs = upload.queryList(ReadTaskLog.class);
        assertEquals(3, logs.size());
        ReadTaskLog current = (ReadTaskLog) upload.queryOne(ReadTaskLog.class, "Address = ?", "f102");
        assertEquals("08FC", current.getValue());

        assertEquals(10, upload.queryList(FaultInfo.class).size());
        FaultInfo fault = (FaultInfo) upload.queryOne(FaultInfo.class, "faultCode = ?", "35");
        assertEquals(1, fault.getFaultSubCode());
        List counts = upload.queryList(FaultCount.class);
        assertEquals(2, counts.size());
        assertEquals(0, host.board.register(SyiBoard.CLEAR_COUNTS + 3));

        StatisticalData statistics = (StatisticalData) upload.queryOne(StatisticalData.class);
        assertEquals(SyiHost.ORDER_NO, statistics.getMfgNo());
        assertEquals(12345, statistics.getRunningCount());
        assertEquals(65538, statistics.getDistance());
        assertEquals("V10.02-F373.03-L01.03", statistics.getSoftVersion());
        // handshake, level three for the tasks, level one back, then the user's level (3 -> authOne)
        assertEquals(Arrays.asList(1, 4, 2, 2), host.board.authLevels());
        assertEquals(SyiHost.ORDER_NO, AppContext.getInstance().label);
    }

    @Test
    public void anotherOrderNumberOrBoardStopsTheSync() {
        host.link();
        host.board.orderNo("RD60399");
        assertSyncStopsWith("作番不一致(5100)");
        host.board.orderNo(SyiHost.ORDER_NO).version(1002, 37403, 103);
        assertSyncStopsWith("不支持的主控板(5011)");
        AppDatabaseHelper upload = ((DataRepository) AppContext.getInstance().dataStore).getUploadDb();
        assertNull(upload.queryList(StatisticalData.class));
        assertEquals(Arrays.asList(1), host.board.authLevels()); // the first run's handshake, no level granted
    }

    @Test
    public void aRefusedWriteTaskStopsTheSync() {
        host.link();
        // a write task for a register the board does not hold
        ((DataRepository) AppContext.getInstance().dataStore).getDownloadDb()
                .insertOne(new WriteTask(SyiHost.ORDER_NO, "F7FF", 1, "0001"));
        assertSyncStopsWith("执行写入任务失败(5007)");
        SyiHost.idle(1000);
        AppDatabaseHelper upload = ((DataRepository) AppContext.getInstance().dataStore).getUploadDb();
        assertNull(upload.queryList(ReadTaskLog.class));
        assertNull(upload.queryList(StatisticalData.class));
    }

    private void assertSyncStopsWith(String message) {
        host.tapFunction(R.string.local_debug);
        LocalDebugActivity local = host.next(host.main, LocalDebugActivity.class);
        SyiHost.waitFor(() -> SyiHost.dialog() instanceof NoticeDialog && SyiHost.dialog().isShowing());
        TextView text = SyiHost.dialog().findViewById(R.id.notice_message);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith(message));
        SyiHost.dialog().findViewById(R.id.notice_confirm).performClick();
        assertTrue(local.isFinishing());
    }
}
