package com.garrilin.mnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.RadioButton;

import com.garrilin.mnk.bluetooth.ConnectState;
import com.garrilin.mnk.controller.ImportPackageActivity;
import com.garrilin.ytsmartopen.R;

import dialog.SettingsDialog;
import host.android.Phone;
import host.bluetooth.HostBluetooth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    private final SyiHost host = new SyiHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void settingsNeedTheLinkAndSetTheAdaptersSerialSpeed() throws InterruptedException {
        host.phone = new Phone();
        MainMnkActivity main = host.open();
        host.tapFunction(R.string.settings);
        assertEquals(main.getString(R.string.connect_bluetooth_first), ShadowToast.getTextOfLatestToast());

        host.connect();
        // the home takes the dialogs again when it comes back from another screen
        host.tapFunction(R.string.import_package);
        host.phone.waitForScreen(ImportPackageActivity.class);
        host.phone.back();
        host.phone.waitForScreen(MainMnkActivity.class);
        host.tapFunction(R.string.settings);
        SyiHost.waitFor(() -> SyiHost.dialog() instanceof SettingsDialog && SyiHost.dialog().isShowing());
        Dialog settings = SyiHost.dialog();
        ((RadioButton) settings.findViewById(R.id.settings_baud_1152)).setChecked(true);
        settings.findViewById(R.id.settings_confirm).performClick();
        SyiHost.waitFor(() -> !settings.isShowing());

        assertEquals("AT+CONNECT=1152,1,0", host.adapter.lastConnectLine());
        assertEquals(main.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(HostBluetooth.linked(host.adapter));
        assertEquals(ConnectState.connected, main.getConnectState());
    }
}
