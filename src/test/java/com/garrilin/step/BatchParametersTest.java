package com.garrilin.step;

import static com.garrilin.step.SysLink.latestDialog;
import static com.garrilin.step.SysLink.openTt;
import static com.garrilin.step.SysLink.pass;
import static com.garrilin.step.SysLink.waitFor;
import static com.garrilin.step.SysLink.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.step.ttoperator.TTParameterFragment;
import com.garrilin.step.view.activity.TTOperateActivity;
import com.garrilin.ytsmartopen.R;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import host.board.SysBoard;
import host.server.HostServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BatchParametersTest {

    @After
    public void tearDown() throws InterruptedException {
        SysLink.close();
    }

    /** Taps import or export on the menu tab, confirms, and waits for the result's message. */
    private static void batch(TTOperateActivity tt, int button, String done) throws InterruptedException {
        SysLink.fragment(tt, TTParameterFragment.class).getView().findViewById(button).performClick();
        waitFor(() -> latestDialog().isShowing() && SysLink.text(latestDialog().getWindow().getDecorView()).contains("当前主板电梯编号："));
        withText(latestDialog().getWindow().getDecorView(), "确定").performClick();
        waitFor(() -> latestDialog().isShowing() && SysLink.text(latestDialog().getWindow().getDecorView()).contains(done));
    }

    /**
     * An export reads every setting of the board into a file; once that table is on the server,
     * an import writes it back to the board.
     */
    @Test
    public void exportToFileAndImportBack() throws Exception {
        SysBoard board = new SysBoard("12345678");
        board.params.put(12, 321);
        board.params.put(319, 7); // M3 lives at 319
        board.floorDisplay.put("02", " B2");
        board.leveling.put(3, new int[]{17, 27});
        board.serviceTimes.put(1, "033E06A4");
        board.portX.put(2, 4);
        board.validityFlag = "1";
        SysLink.level(1);
        TTOperateActivity tt = openTt(board);
        tt.findViewById(R.id.rb_menu).performClick();

        batch(tt, R.id.tv_export, "导出成功");
        File file = new File(Environment.getExternalStorageDirectory(), "ytmaintain.yt/参数表12345678.json");
        JSONObject table = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(357 + 64 * 3 + 1 + 1 + 1 + 2, table.size()); // F/M, floors, clock, lift, X2, validity
        assertEquals(321, table.getIntValue("F12"));
        assertEquals(7, table.getIntValue("M3"));
        assertEquals("12345678", table.getString("LiftNo"));
        assertEquals(" B2", table.getString("DisPlay3"));
        assertEquals("-3|7", table.getString("Adjust4"));
        assertEquals("08:30-17:00", table.getString("Service2"));
        assertEquals(1, table.getIntValue("Validity_enable"));

        HostServer.data().getJSONObject("step").getJSONObject("parameters").put("12345678", table);
        board.params.clear();
        board.floorDisplay.clear();
        board.leveling.clear();
        board.serviceTimes.clear();
        board.portX.clear();
        board.validityFlag = "0";
        pass(1000);
        batch(tt, R.id.tv_import, "导入成功");
        assertEquals(321, (int) board.params.get(12));
        assertEquals(7, (int) board.params.get(319));
        assertEquals(" B2", board.floorDisplay.get("02"));
        assertTrue(Arrays.equals(new int[]{17, 27}, board.leveling.get(3)));
        assertEquals("033E06A4", board.serviceTimes.get(1));
        assertEquals(4, (int) board.portX.get(2));
        assertEquals("1", board.validityFlag);
        assertEquals("12345678", board.boardNo);
    }

    /** With no lift number on the board, cancelling the number prompt ends the import's progress. */
    @Test
    public void cancellingTheLiftNumberPromptEndsTheImport() throws Exception {
        SysBoard board = new SysBoard(SysLink.ORDER_NO);
        TTOperateActivity tt = openTt(board);
        tt.findViewById(R.id.rb_menu).performClick();
        board.boardNo = "";
        batch(tt, R.id.tv_import, "请输入电梯编号");
        withText(latestDialog().getWindow().getDecorView(), "取消").performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof QMUITipDialog && d.isShowing()));
    }
}
