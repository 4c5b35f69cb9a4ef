package com.garrilin.step;

import static com.garrilin.step.SysLink.openTt;
import static com.garrilin.step.SysLink.pass;
import static com.garrilin.step.SysLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.ttoperator.ParametersActivity;
import com.garrilin.ytsmartopen.R;

import host.board.SysBoard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ParametersActivityTest {

    @After
    public void tearDown() throws InterruptedException {
        SysLink.close();
    }

    /**
     * The parameter list of a menu entry opens a parameter's detail, which polls the board's value,
     * writes a new one the board then holds, and logs the change.
     */
    @Test
    public void detailPollsWritesAndLogsTheChange() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO);
        board.params.put(10, 3);
        SysLink.level(3); // the parameters take their menu entry's level (3)
        ParametersActivity list = (ParametersActivity) SysLink.menu(openTt(board), "F0-F49");
        RecyclerView rows = list.findViewById(R.id.parameters);
        assertEquals(50, rows.getAdapter().getItemCount());
        SysLink.tapRow(rows, 10);

        View detail = SysLink.dialogWith(R.id.cur_value);
        TextView current = detail.findViewById(R.id.cur_value);
        assertTrue(SysLink.text(detail).contains("F10-"));
        waitFor(() -> current.getText().toString().equals(list.getString(R.string.cur_value, "3")));
        board.params.put(10, 4); // the board's value changes: the dialog polls it
        waitFor(() -> current.getText().toString().equals(list.getString(R.string.cur_value, "4")));

        pass(2000); // a change is logged once the dialog has been open for 2 s
        ((TextView) detail.findViewById(R.id.edit_modify)).setText("6");
        detail.findViewById(R.id.btn_sure).performClick();
        waitFor(() -> board.params.get(10) == 6);
        waitFor(() -> current.getText().toString().equals(list.getString(R.string.cur_value, "6")));
        Cursor log = new DBHelper(MyApplication.getInstance(), "dataUpload.db")
                .getDataRow("select Address, Odata, Ndata from tbl_para_log");
        assertTrue(log.moveToLast());
        assertEquals("10 4 6", log.getString(0) + " " + log.getString(1) + " " + log.getString(2));
        log.close();

        ((TextView) detail.findViewById(R.id.edit_modify)).setText("64"); // F10 takes 0-63
        detail.findViewById(R.id.btn_sure).performClick();
        pass(500);
        assertEquals(6, (int) board.params.get(10));
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss); // the detail stops polling
        pass(1000);
    }
}
