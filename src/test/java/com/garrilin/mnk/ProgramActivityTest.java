package com.garrilin.mnk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.mnk.program.ProgramActivity;
import com.garrilin.ytsmartopen.R;

import host.board.SyiBoard;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {
    private final SyiHost host = new SyiHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void programsTheImageThroughTheBootLoaderAndShowsTheResults() throws IOException {
        host.link();
        LocalDebugActivity local = host.localDebug();
        shadowOf(local).clickMenuItem(R.id.menu_program);
        ProgramActivity program = host.next(local, ProgramActivity.class);
        ListView list = program.findViewById(R.id.lv_show);
        SyiHost.waitFor(() -> list.getChildCount() == 3);

        list.performItemClick(list.getChildAt(1), 1, 0);
        SyiHost.waitFor(() -> "烧录结束".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, host.board.segmentsWritten());
        byte[] bin;
        try (InputStream in = program.getAssets().open("V10.02-F373.03-L01.03s.bin")) {
            bin = in.readAllBytes();
        }
        // header 7 bytes, segment head 2, plan head 12, then the first plan's 300 bytes
        assertArrayEquals(Arrays.copyOfRange(bin, 21, 321), host.board.image(0x08004000));
        assertEquals("100%", ((TextView) program.findViewById(R.id.tv_value)).getText().toString());
        assertEquals("AT+CONNECT=384,1,0", host.adapter.lastConnectLine());

        // the driver image is built for another boot loader
        list.performItemClick(list.getChildAt(2), 2, 0);
        SyiHost.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("烧录失败"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("mainErrorCode:10005"));
    }

    @Test
    public void aFailedSegmentEndsTheRunBeforeTheNextSegment() {
        host.link();
        // the line loses the first segment's checksum command (0x70), so it goes unanswered
        SyiBoard board = host.board;
        AtomicInteger segments = new AtomicInteger();
        host.adapter.board = (data, reply) -> {
            int function = data.length > 1 ? data[1] & 0xff : -1;
            if (function == 0x73) {
                segments.incrementAndGet();
            }
            if (function != 0x70 || segments.get() > 1) {
                board.onData(data, reply);
            }
        };
        LocalDebugActivity local = host.localDebug();
        shadowOf(local).clickMenuItem(R.id.menu_program);
        ProgramActivity program = host.next(local, ProgramActivity.class);
        ListView list = program.findViewById(R.id.lv_show);
        SyiHost.waitFor(() -> list.getChildCount() == 3);

        list.performItemClick(list.getChildAt(1), 1, 0);
        SyiHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("烧录失败"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("mainErrorCode:12014"));
        SyiHost.idle(1000);
        assertEquals(1, segments.get());
        assertEquals(0, board.segmentsWritten());
    }
}
