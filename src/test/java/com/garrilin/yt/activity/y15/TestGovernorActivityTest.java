package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestGovernorActivityTest extends Y15Screens {

    @Test
    public void overhaulSwitchIsCheckedOnTheBoardAndResetSwitchesOut() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        TestGovernorActivity governor = start(TestGovernorActivity.class);
        governor.findViewById(R.id.bt_prepare).performClick();
        waitFor(() -> dialogText().startsWith("调试运行开关切入失败"));
        assertEquals("调试运行（切离）", text(governor, R.id.tv_overhaul));

        board.onWrite = (addr, hex) -> board.set(0x4071B0L, hex.substring(4));
        governor.findViewById(R.id.bt_prepare).performClick();
        waitFor(() -> "调试运行（切入）".equals(text(governor, R.id.tv_overhaul)));
        governor.findViewById(R.id.bt_reset).performClick();
        waitFor(() -> "0000".equals(board.get(0x4071B0L, 2)));
    }

    @Test
    public void aCancelledJogTouchSendsTheStop() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        TestGovernorActivity governor = start(TestGovernorActivity.class);
        governor.findViewById(R.id.bt_run).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        governor.findViewById(R.id.bt_up).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> board.writesTo(0x4071D0L).contains("8001FFFF"));
        // a parent takes the gesture over: the up button gets a cancel instead of a release
        governor.findViewById(R.id.bt_up).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        Thread.sleep(300);
        assertEquals("80010000", board.get(0x4071D0L, 4));
    }
}
