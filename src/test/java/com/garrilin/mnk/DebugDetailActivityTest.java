package com.garrilin.mnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.EditDialog;
import app.dialog.EditNormalDialog;

import com.garrilin.mnk.controller.DebugDetailActivity;
import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.mnk.model.database.ParaModifyLog;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.ytsmartopen.R;

import data.local.DataRepository;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugDetailActivityTest {
    private final SyiHost host = new SyiHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void showsLiveValuesAndEveryEditTypeWritesTheBoardAndIsLogged() {
        host.link();
        LocalDebugActivity local = host.localDebug();
        // group F0: drop-down F0-00, then the normal F0-01 (its maximum bound to F0-03) and F0-03
        DebugDetailActivity detail = openGroup(local, 0);
        RecyclerView rows = detail.findViewById(R.id.group_detail_list);
        SyiHost.waitFor(() -> "1.50 m/s".equals(value(rows, 1)));
        assertEquals("0:开环矢量", value(rows, 0));
        writeFactoryValue(rows, 0, 0xF000, 1);

        EditNormalDialog normal = (EditNormalDialog) openRow(rows, 1);
        EditText input = normal.findViewById(R.id.edit_normal_set_value);
        SyiHost.waitFor(() -> ((TextView) normal.findViewById(R.id.edit_normal_range)).getText().toString().contains("1.75"));
        input.setText("1.80");
        normal.findViewById(R.id.tail_ensure).performClick();
        assertNotNull(input.getError());
        input.setText("1.20");
        normal.findViewById(R.id.tail_ensure).performClick();
        SyiHost.waitFor(() -> host.board.register(0xF001) == 120 && !normal.isShowing());

        // group F5: port and bit set; group FA: floor, high floor, month-day, hour-minute, leveling
        RecyclerView terminals = openGroup(local, 2).findViewById(R.id.group_detail_list);
        writeFactoryValue(terminals, 0, 0xF501, 1);
        writeFactoryValue(terminals, 1, 0xF514, 5);
        RecyclerView display = openGroup(local, 3).findViewById(R.id.group_detail_list);
        writeFactoryValue(display, 0, 0xFA00, 1001);
        writeFactoryValue(display, 1, 0xFA01, 1211);
        writeFactoryValue(display, 2, 0xFA02, 101);
        writeFactoryValue(display, 3, 0xFA03, 830);
        writeFactoryValue(display, 4, 0xFA04, 10030);

        List logs = ((DataRepository) AppContext.getInstance().dataStore).getUploadDb().queryList(ParaModifyLog.class);
        assertEquals(9, logs.size());
        ParaModifyLog speed = (ParaModifyLog) ((DataRepository) AppContext.getInstance().dataStore).getUploadDb()
                .queryOne(ParaModifyLog.class, "Address = ?", String.valueOf(0xF001));
        assertEquals(150, speed.getOrigin());
        assertEquals(120, speed.getCurrent());
        assertEquals(SyiHost.ORDER_NO, speed.getMfgNo());
    }

    private DebugDetailActivity openGroup(LocalDebugActivity local, int group) {
        SyiHost.clickRow(local.findViewById(R.id.param_group_list), group);
        return host.next(local, DebugDetailActivity.class);
    }

    private static String value(RecyclerView rows, int position) {
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.item_value)).getText().toString();
    }

    private static EditDialog openRow(RecyclerView rows, int position) {
        SyiHost.idle(520); // taps closer than 500 ms are dropped
        SyiHost.clickRow(rows, position);
        SyiHost.waitFor(() -> SyiHost.dialog() instanceof EditDialog && SyiHost.dialog().isShowing());
        return (EditDialog) SyiHost.dialog();
    }

    private void writeFactoryValue(RecyclerView rows, int position, int address, int value) {
        EditDialog dialog = openRow(rows, position);
        dialog.findViewById(R.id.tail_factory_value).performClick();
        SyiHost.waitFor(() -> host.board.register(address) == value && !dialog.isShowing());
    }
}
