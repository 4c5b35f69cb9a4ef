package com.garrilin.step;

import static com.garrilin.step.SysLink.dialogWith;
import static com.garrilin.step.SysLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.tool.SPTool;
import com.garrilin.step.view.activity.CertificationActivity;
import com.garrilin.ytsmartopen.R;

import host.board.SysBoard;
import host.server.HostServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificationActivityTest {

    @After
    public void tearDown() throws InterruptedException {
        SysLink.close();
    }

    /** The first check box under root with text. */
    private static CheckBox box(View root, String text) {
        if (root instanceof CheckBox && text.contentEquals(((CheckBox) root).getText())) {
            return (CheckBox) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            CheckBox found = box(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Certifying the chosen parts reads the board's challenge and hands it to the certification
     * server, whose refusal is shown; the part status shows the board's status and lock bits.
     */
    @Test
    public void challengeGoesToServerRefusalShownStatusShowsBoardBits() throws Exception {
        SysBoard board = new SysBoard("12345678");
        board.partStatus[0] = 0x05; // hall call boards on floors 1 and 3
        board.partStatus[24] = 0x01; // the main car box
        board.lockStatus[0] = 0x01; // main lock on the floor boards
        MainStepActivity hub = Robolectric.buildActivity(MainStepActivity.class).setup().get();
        hub.findViewById(R.id.parts_bind).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        CertificationActivity activity = SysLink.start(CertificationActivity.class, intent);
        SysLink.connect(board);
        waitFor(() -> "12345678".equals(SPTool.getLiftId())); // read from the board for the server

        activity.findViewById(R.id.btn_authority).performClick();
        View parts = dialogWith(R.id.car_top);
        parts.findViewById(R.id.car_top).performClick();
        parts.findViewById(R.id.sure).performClick();
        waitFor(() -> SysLink.latestDialog().isShowing()
                && SysLink.text(SysLink.latestDialog().getWindow().getDecorView()).contains("403未获授权"));
        assertTrue(HostServer.requests().contains(
                "ec/defaultDecry {\"inBin\":\"1102031B44556677\",\"statue\":1,\"value\":3}"));
        assertEquals(Collections.singletonList("PH"), board.orders); // nothing goes on past the refusal

        activity.findViewById(R.id.device_statue).performClick();
        View status = dialogWith(R.id.device);
        RecyclerView list = status.findViewById(R.id.device);
        waitFor(() -> board.orders.contains("P8") && ((CheckBox) status.findViewById(R.id.ck_main)).isChecked());
        SysLink.pass(300);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        assertTrue(box(list, "主操纵箱").isChecked());
        assertFalse(box(list, "后门操纵箱").isChecked());
        assertTrue(box(list, "1 F").isChecked());
        assertFalse(box(list, "2 F").isChecked());
        assertTrue(box(list, "3 F").isChecked());
        SysLink.latestDialog().dismiss();
    }
}
