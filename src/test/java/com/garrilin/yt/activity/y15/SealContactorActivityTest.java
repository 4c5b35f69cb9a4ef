package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrilin.ytsmartopen.R;

import host.board.Y15Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SealContactorActivityTest extends Y15Screens {

    @Test
    public void contactorTestNeedsItsConditionsStartsShowsTheResultAndCancelsAFailedEntry() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        // automatic run (ACD 37), seal contactor on (81), no run command, in the door zone, CLS,
        // detection mode 0A; the door-open forbid (0x407270) is off
        board.set(0x40712FL, "37").set(0x80040CL, "81").set(0x402D6AL, "01").set(0x402D3CL, "01")
                .set(0x800561L, "0A");
        board.onWrite = (addr, hex) -> {
            if (addr == 0x407280L) {
                board.set(0x407270L, hex.substring(4));
            } else if (addr == 0x4072A0L && hex.equals("8010FFFF6040")) {
                board.set(0x407290L, "01");
            }
        };
        SealContactorActivity seal = start(SealContactorActivity.class);
        seal.findViewById(R.id.bt_seal).performClick();
        waitFor(() -> dialogText().contains("开门禁止指令未切入"));
        assertTrue(!board.writesTo(0x4072A0L).contains("8010FFFF6040"));

        seal.findViewById(R.id.bt_drc).performClick();
        waitFor(() -> "FFFF".equals(board.get(0x407270L, 2)));
        seal.findViewById(R.id.bt_seal).performClick();
        String name = seal.getString(R.string.seal_contactor);
        waitFor(() -> (name + "中").equals(text(seal, R.id.tv_info)));
        board.set(0x407290L, "05");
        waitFor(() -> (name + "结果正常").equals(text(seal, R.id.tv_info)));

        // the board does not enter the test: after 2 s the test is cancelled
        board.onWrite = null;
        board.set(0x407290L, "00");
        seal.findViewById(R.id.bt_seal).performClick();
        waitFor(() -> text(seal, R.id.tv_info).startsWith(name + "进入失败"));
        waitFor(() -> board.writesTo(0x4072A0L).contains("801000006040"));
        assertEquals("801000006040", board.get(0x4072A0L, 6));
    }

    @Test
    public void aTestThatEndsAfterTwoSecondsIsNotCancelled() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.set(0x40712FL, "37").set(0x80040CL, "81").set(0x402D6AL, "01").set(0x402D3CL, "01")
                .set(0x800561L, "0A").set(0x407270L, "FFFF");
        board.onWrite = (addr, hex) -> {
            if (addr == 0x4072A0L && hex.equals("8010FFFF6040")) {
                board.set(0x407290L, "01");
            }
        };
        SealContactorActivity seal = start(SealContactorActivity.class);
        seal.findViewById(R.id.bt_seal).performClick();
        String name = seal.getString(R.string.seal_contactor);
        waitFor(() -> (name + "中").equals(text(seal, R.id.tv_info)));
        Thread.sleep(2100);
        board.set(0x407290L, "04"); // done: bit 0 clears as the normal result comes
        waitFor(() -> (name + "结果正常").equals(text(seal, R.id.tv_info)));
        Thread.sleep(300);
        assertTrue(!board.writesTo(0x4072A0L).contains("801000006040"));
    }
}
