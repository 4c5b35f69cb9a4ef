package com.garrilin.mnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrilin.mnk.controller.ExportPackageActivity;
import com.garrilin.mnk.controller.ImportPackageActivity;
import com.garrilin.mnk.tools.CachePaths;
import com.garrilin.ytsmartopen.R;

import dialogs.ConfirmDialog;
import dialogs.ElevNoDialog;
import dialogs.LoadingDialog;
import dialogs.NoticeDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageActivityTest {
    private final SyiHost host = new SyiHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void importAsksForAMissingElevatorNumberThenWritesThePackageInBindingOrder() {
        host.link();
        host.board.orderNo("");
        host.tapFunction(R.string.import_package);
        host.next(host.main, ImportPackageActivity.class);

        Dialog number = waitForDialog(ElevNoDialog.class);
        ((EditText) number.findViewById(R.id.elev_no_input)).setText(SyiHost.ORDER_NO);
        number.findViewById(R.id.elev_no_confirm).performClick();
        waitForDialog(ConfirmDialog.class).findViewById(R.id.confirm_positive).performClick();
        Dialog done = waitForDialog(NoticeDialog.class);
        assertEquals("参数包导入成功", ((TextView) done.findViewById(R.id.notice_message)).getText().toString());

        assertEquals(SyiHost.ORDER_NO, host.board.orderNo());
        // F0-01's maximum is bound to F0-03, so F0-03 goes first
        assertEquals(Arrays.asList(0x9A80, 0xF003, 0xF001, 0xF101, 0xF501), host.board.writes());
        assertEquals(0x96, host.board.register(0xF001));
        assertEquals(Arrays.asList(1, 4, 2), host.board.authLevels());
    }

    @Test
    public void exportReadsThePackagesRegistersBackIntoAPackageFile() throws IOException {
        host.link();
        host.board.words(0xF001, 0x64);
        host.tapFunction(R.string.export_package);
        ExportPackageActivity screen = host.next(host.main, ExportPackageActivity.class);
        assertTrue("the wait shows while the export runs", SyiHost.dialog() instanceof LoadingDialog && SyiHost.dialog().isShowing());
        waitForDialog(NoticeDialog.class);

        File file = new File(CachePaths.getInovanceDir(screen, "file/" + SyiHost.ORDER_NO + ".param"));
        Map<String, String> expected = new TreeMap<>();
        expected.put("F001", "0064");
        expected.put("F003", "00AF");
        expected.put("F101", "006E");
        expected.put("F501", "0002");
        assertEquals(expected, new TreeMap<>(new ObjectMapper().readValue(file, Map.class)));
    }

    private static Dialog waitForDialog(Class<? extends Dialog> type) {
        SyiHost.waitFor(() -> type.isInstance(SyiHost.dialog()) && SyiHost.dialog().isShowing());
        return SyiHost.dialog();
    }
}
