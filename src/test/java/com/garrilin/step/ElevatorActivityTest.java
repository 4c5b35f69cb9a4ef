package com.garrilin.step;

import static com.garrilin.step.SysLink.tapRow;
import static com.garrilin.step.SysLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.step.view.activity.ElevatorActivity;
import com.garrilin.step.view.activity.ElevatorEidActivity;
import com.garrilin.ytsmartopen.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import host.server.HostServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElevatorActivityTest {

    @After
    public void tearDown() throws InterruptedException {
        SysLink.close();
    }

    /**
     * The archive lists the server's lifts a page at a time, loads the next page on demand and
     * opens a lift's parts (EIDs) with their type names.
     */
    @Test
    public void pagesTheArchiveAndOpensALiftsParts() throws Exception {
        JSONArray lifts = HostServer.data().getJSONObject("step").getJSONArray("elevators");
        for (int i = 0; i < 20; i++) { // 23 lifts: a page of 20 and one of 3
            JSONObject lift = new JSONObject();
            lift.put("liftId", String.format("3%07d", i));
            lift.put("name", "3号楼" + i + "号梯");
            lift.put("dtuId", "DTU1" + i);
            lifts.add(lift);
        }
        MainStepActivity hub = Robolectric.buildActivity(MainStepActivity.class).setup().get();
        hub.findViewById(R.id.elevator_archive).performClick();
        ElevatorActivity archive = SysLink.start(ElevatorActivity.class, shadowOf(hub).getNextStartedActivity());
        RecyclerView list = archive.findViewById(R.id.ele_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        ((SmartRefreshLayout) archive.findViewById(R.id.refresh)).autoLoadMore();
        waitFor(() -> list.getAdapter().getItemCount() == 23);
        assertTrue(HostServer.requests().stream().anyMatch(r -> r.startsWith("step/elevator/page ") && r.contains("\"pageNo\":2")));

        tapRow(list, 0);
        Intent intent = shadowOf(archive).getNextStartedActivity();
        assertEquals("12345678", intent.getStringExtra("liftId"));
        ElevatorEidActivity eids = SysLink.start(ElevatorEidActivity.class, intent);
        RecyclerView parts = eids.findViewById(R.id.ele_recycler);
        waitFor(() -> parts.getAdapter().getItemCount() == 3);
        parts.measure(0, 0);
        parts.layout(0, 0, 1000, 4000);
        String shown = SysLink.text(parts);
        assertTrue(shown, shown.contains("类型：主板") && shown.contains("类型：轿顶板") && shown.contains("类型：外呼板"));
        assertTrue(shown, shown.contains("eid编号:0811223344556677889900AABBCCDDEEFF"));
    }
}
