package com.garrilin.yt.activity.y15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrilin.ytsmartopen.R;

import app.device.YtUtils;
import host.board.Y15Board;
import host.server.HostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemedyRuleActivityTest extends Y15Screens {

    @Test
    public void newRuleRemedyUploadsTheVersionsAndWritesWhatTheServerSends() throws Exception {
        Y15Board board = link(Y15Board.PCB_H8);
        board.setText(0x4076E0L, "MPBSF3R22000").setText(0x407770L, "INVSF2R1").set(0x80042EL, "4142");
        RemedyRuleActivity remedy = start(RemedyRuleActivity.class);
        YtUtils.saveAccount(remedy, "T0001");

        // an order number the server does not know: nothing is written
        remedy.findViewById(R.id.bt_start).performClick();
        waitFor(() -> dialogText().endsWith("数据异常，-2，作番错误"));
        assertTrue(board.writesTo(0x8004B8L).isEmpty());
        confirmDialog();

        board.setText(0x407B00L, "4U71001");
        remedy.findViewById(R.id.bt_start).performClick();
        String done = remedy.getString(R.string.new_rule_remedy) + remedy.getString(R.string.successful) + "(10)";
        waitFor(() -> dialogText().equals(done));
        assertTrue(HostServer.requests().get(2).contains("\"remark\":\"INVSF2R1,AB,00\""));
        assertEquals("U8 : MPBSF3R22.00.0\nU40 : INVSF2R1\n标识 : AB\n单闸 : 00", text(remedy, R.id.tv_msg));
        assertEquals("0001", board.get(0x8004B8L, 2));
        assertEquals("0064", board.get(0x8004BCL, 2));
    }
}
