package com.garrilin.mnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.ytsmartopen.R;

import dialog.KeypadDialog;
import host.board.SyiBoard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalDebugActivityTest {
    private final SyiHost host = new SyiHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void showsTheGroupsAsksForGroupPasswordsAndResetsTheCurrentFaults() {
        host.link();
        LocalDebugActivity local = host.localDebug();
        RecyclerView groups = local.findViewById(R.id.param_group_list);
        assertEquals(4, groups.getAdapter().getItemCount());

        enterGroupPassword(groups, "1111");
        SyiHost.waitFor(() -> local.getString(R.string.group_password_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(local).getNextStartedActivity());
        enterGroupPassword(groups, "1357");
        SyiHost.waitFor(() -> shadowOf(local).peekNextStartedActivity() != null);
        Intent detail = shadowOf(local).getNextStartedActivity();
        assertEquals("g-f1", detail.getStringExtra("groupId"));
        assertEquals("电机参数", detail.getStringExtra("groupName"));

        local.findViewById(R.id.tab_faults).performClick();
        RecyclerView faults = local.findViewById(R.id.fault_list);
        SyiHost.waitFor(() -> faults.getAdapter().getItemCount() == 1 && faults.findViewHolderForAdapterPosition(0) != null);
        View row = faults.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("E35 输出对地短路", ((TextView) row.findViewById(R.id.item_faultname)).getText().toString());
        assertEquals("严重故障，电梯就近停靠", ((TextView) row.findViewById(R.id.item_des3_value)).getText().toString());
        assertEquals("电机输出线对地绝缘不良", ((TextView) row.findViewById(R.id.item_des4_value)).getText().toString());

        local.findViewById(R.id.fault_reset).performClick();
        SyiHost.waitFor(() -> faults.getAdapter().getItemCount() == 0);
        assertEquals(0, host.board.register(SyiBoard.FAULT_MAIN));
        assertEquals(View.VISIBLE, local.findViewById(R.id.fault_empty).getVisibility());
    }

    private static void enterGroupPassword(RecyclerView groups, String password) {
        SyiHost.clickRow(groups, 1);
        SyiHost.waitFor(() -> SyiHost.dialog() instanceof KeypadDialog && SyiHost.dialog().isShowing());
        KeypadDialog keypad = (KeypadDialog) SyiHost.dialog();
        ((EditText) keypad.findViewById(R.id.keypad_input)).setText(password);
        keypad.findViewById(R.id.keypad_confirm).performClick();
    }
}
