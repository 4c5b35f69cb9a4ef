package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SealElectricActivityTest extends Y15Screens {

    @Test
    public void electricBrakeTestChecksTheCarStartsShowsTheResultAndStops() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.setText(0x4076E0L, "MPBSF3R16000").setText(0x407770L, "INVSF2R12000");
        board.invParams.put("0501", "0500");
        board.invParams.put("0001", "0A00");
        board.invParams.put("0A00", "1000");
        // seal function on, door-open and hall calls forbidden, car at floor 2 of 10
        board.set(0x800562L, "01").set(0x407270L, "FFFF").set(0x4071E6L, "01")
                .set(0x407123L, "02").set(0x40713FL, "0A");
        // status: doors not closed (bit 9 clear), stopped, floor 2, load 50 %, automatic (37)
        board.set(0x407290L, "00C80000000000000000023237000000");
        board.onWrite = (addr, hex) -> {
            if (addr == 0x4072A0L && hex.equals("8015FFFF6040")) {
                board.set(0x407290L, "42C8"); // started, running
            }
        };
        SealElectricActivity seal = start(SealElectricActivity.class);
        ((EditText) seal.findViewById(R.id.et_floor)).setText("5");
        waitFor(() -> board.writesTo(0x4072A0L).contains("CCCC8015"));
        waitFor(() -> "楼层：2/10".equals(text(seal, R.id.tv_floor)));
        seal.findViewById(R.id.bt_call).performClick();
        waitFor(() -> board.writesTo(0x407230L).contains("80000005"));

        seal.findViewById(R.id.bt_seal).performClick();
        confirmDialog();
        waitFor(() -> dialogText().contains("请关妥后重试 - 00C8"));
        assertFalse(board.writesTo(0x4072A0L).contains("8015FFFF6040"));

        board.set(0x407290L, "02C8");
        seal.findViewById(R.id.bt_seal).performClick();
        confirmDialog();
        String name = seal.getString(R.string.seal_electric);
        waitFor(() -> (name + "中").equals(text(seal, R.id.tv_info)));
        board.set(0x407290L, "12C8"); // normal result
        waitFor(() -> (name + "正常").equals(text(seal, R.id.tv_info)));
        waitFor(() -> dialogText().startsWith("电气制动性能测试\n作番：Y15A001\n结果：正常"));

        seal.findViewById(R.id.bt_stop).performClick();
        waitFor(() -> board.writesTo(0x4072A0L).contains("801500006040"));
        assertEquals("80100000", board.get(0x407230L, 4));
    }

    @Test
    public void pollingGoesOnWhenTheScreenComesBack() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.invParams.put("0501", "0500");
        board.invParams.put("0001", "0A00");
        board.invParams.put("0A00", "1000");
        board.set(0x407123L, "02").set(0x40713FL, "0A");
        ActivityController<SealElectricActivity> screen = Robolectric.buildActivity(SealElectricActivity.class).setup();
        SealElectricActivity seal = screen.get();
        try {
            waitFor(() -> "楼层：2/10".equals(text(seal, R.id.tv_floor)));
            screen.pause().resume();
            board.set(0x407123L, "03");
            waitFor(() -> "楼层：3/10".equals(text(seal, R.id.tv_floor)));
        } finally {
            screen.pause().stop().destroy();
        }
    }
}
