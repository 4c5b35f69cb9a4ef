package com.garrilin.mnk.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.bluetooth.BluetoothConnection;

import callback.CommandCallback;

import com.garrilin.mnk.constants.DebugErrors;
import com.garrilin.mnk.constants.TaskStep;
import com.garrilin.mnk.fragment.FaultFragment;
import com.garrilin.mnk.fragment.ParamGroupFragment;
import com.garrilin.mnk.model.FaultDesc;
import com.garrilin.mnk.model.event.OnFaultEvent;
import com.garrilin.mnk.model.parameter.Address;
import com.garrilin.mnk.model.parameter.Fault;
import com.garrilin.mnk.model.parameter.FaultRelation;
import com.garrilin.mnk.model.parameter.Info;
import com.garrilin.mnk.model.parameter.Level;
import com.garrilin.mnk.model.parameter.ParameterTable;
import com.garrilin.mnk.model.parameter.Solution;
import com.garrilin.mnk.program.ProgramActivity;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.mnk.tools.ParameterTableLoader;
import com.garrilin.mnk.tools.ThreadUtils;
import com.garrilin.ytsmartopen.R;

import dialogs.LoadingDialog;
import dialogs.NoticeDialog;
import errors.ErrorMessages;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import protocol.Frame;
import protocol.FrameReader;
import protocol.RequestCallback;

/**
 * Local debugging of the linked controller. It first syncs with the controller (DeviceSyncTask),
 * then loads the parameter table for the controller's version, the user's level and the function
 * switches read from it, and shows the parameter groups and the current faults. The current
 * faults are read from the fault registers the table names; a reset writes the reset command
 * (0x9AD1 = 1) and reads them again.
 */
public class LocalDebugActivity extends DebugBaseActivity {
    static final int FAULT_RESET_ADDRESS = 0x9AD1;

    private DeviceSyncTask syncTask;
    private LoadingDialog stepDialog;
    private Fragment groupFragment;
    private Fragment faultFragment;

    public static void jump(Context context) {
        context.startActivity(new Intent(context, LocalDebugActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_debug);
        setTitleRes(R.string.local_debug);
        if (!checkConnection()) {
            return;
        }
        findViewById(R.id.tab_params).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(groupFragment, faultFragment);
            }
        });
        findViewById(R.id.tab_faults).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(faultFragment, groupFragment);
            }
        });

        stepDialog = new LoadingDialog(this);
        stepDialog.setMessage(getString(TaskStep.BasicData.stringRes()));
        stepDialog.show();
        syncTask = new DeviceSyncTask(AppContext.getInstance(), new DeviceSyncTask.TaskListener() {
            @Override
            public void onStep(final TaskStep step) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stepDialog != null) {
                            stepDialog.setMessage(getString(step.stringRes()));
                        }
                    }
                });
            }

            @Override
            public void onDebugError(final DebugErrors errors, final String info) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showSyncError(errors, info);
                    }
                });
            }

            @Override
            public void onDone(final DeviceSyncTask.DeviceInfo deviceInfo) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onSynced(deviceInfo);
                    }
                });
            }
        });
        syncTask.begin();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_local_debug, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_program) {
            ProgramActivity.jump(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stepDialog != null) {
            stepDialog.dismiss();
        }
        if (syncTask != null) {
            syncTask.cancelAuthRefresh();
        }
    }

    private void dismissStepDialog() {
        if (stepDialog != null) {
            stepDialog.dismiss();
            stepDialog = null;
        }
    }

    /** A failed sync ends local debugging: the notice's confirm closes the screen. */
    private void showSyncError(final DebugErrors errors, final String info) {
        dismissStepDialog();
        if (isFinishing()) {
            return;
        }
        DialogManager.showDialog(new DialogManager.DialogFactory() {
            @Override
            public Dialog create(Context context) {
                NoticeDialog dialog = new NoticeDialog(context);
                dialog.setContent(getString(R.string.notice),
                        errors.getMessage() + "(" + errors.getErrorCode() + ") " + info);
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return dialog;
            }
        });
    }

    private void onSynced(DeviceSyncTask.DeviceInfo deviceInfo) {
        AppContext app = AppContext.getInstance();
        if (app == null || isFinishing()) {
            return;
        }
        app.label = deviceInfo.elevatorNo;
        app.parameterTable = ParameterTableLoader.loadTable(this, deviceInfo.softVersion,
                app.currentUser.getAuthLevel(), deviceInfo.eid);
        if (app.parameterTable == null) {
            showSyncError(DebugErrors.NoParameterTable, deviceInfo.softVersion);
            return;
        }
        dismissStepDialog();
        groupFragment = ParamGroupFragment.newInstance();
        faultFragment = FaultFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.debug_content, groupFragment)
                .add(R.id.debug_content, faultFragment)
                .hide(faultFragment)
                .commitNow();
        readFaults();
    }

    private void showTab(Fragment shown, Fragment hidden) {
        if (shown == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commit();
    }

    /**
     * Resets the current faults. The callback may run on any thread.
     */
    public void sendCommand(final CommandCallback callback) {
        BluetoothConnection connection = AppContext.getDatabase();
        if (connection == null) {
            callback.onError(getString(R.string.connection_break));
            return;
        }
        connection.send(Frame.ofCommand(FAULT_RESET_ADDRESS, 1).toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame frame) {
                callback.onSuccess();
                readFaults();
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(ErrorMessages.getMessage(LocalDebugActivity.this, errorCode));
            }

            @Override
            public void onTimeout() {
                callback.onError(getString(R.string.edit_write_timeout));
            }
        });
    }

    /** Reads every fault register pair of the table and posts the faults found. */
    private void readFaults() {
        AppContext app = AppContext.getInstance();
        if (app == null || app.parameterTable == null || app.database == null) {
            return;
        }
        readFault(app.database, app.parameterTable, 0, new ArrayList<FaultDesc>());
    }

    private void readFault(final BluetoothConnection connection, final ParameterTable table, final int index,
                           final List<FaultDesc> faults) {
        final List<Address> addresses = table.getFault().getAddress();
        if (index >= addresses.size()) {
            EventBus.getDefault().post(new OnFaultEvent(faults));
            return;
        }
        final Address address = addresses.get(index);
        connection.send(Frame.ofRead((int) address.getMain(), 1).toBytes(), new RequestCallback() {
            @Override
            public void onResponse(Frame frame) {
                final int mainCode = FrameReader.readInt(frame);
                if (mainCode == 0) {
                    readFault(connection, table, index + 1, faults);
                    return;
                }
                connection.send(Frame.ofRead((int) address.getSub(), 1).toBytes(), new RequestCallback() {
                    @Override
                    public void onResponse(Frame frame) {
                        faults.add(describe(table.getFault(), mainCode, FrameReader.readInt(frame)));
                        readFault(connection, table, index + 1, faults);
                    }

                    @Override
                    public void onError(int errorCode) {
                        readFault(connection, table, index + 1, faults);
                    }

                    @Override
                    public void onTimeout() {
                        readFault(connection, table, index + 1, faults);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                readFault(connection, table, index + 1, faults);
            }

            @Override
            public void onTimeout() {
                readFault(connection, table, index + 1, faults);
            }
        });
    }

    /** The table's description of a fault: its info by code, the info's level, and its solution for the sub code. */
    private static FaultDesc describe(Fault fault, int mainCode, int subCode) {
        Info info = null;
        for (Info i : fault.getInfos()) {
            if (i.getCode() == mainCode) {
                info = i;
                break;
            }
        }
        Level level = null;
        Solution solution = null;
        if (info != null) {
            for (Level l : fault.getLevels()) {
                if (l.getLevel() != null && l.getLevel().equals(info.getLevel())) {
                    level = l;
                    break;
                }
            }
            List<String> solutionIds = new ArrayList<>();
            if (fault.getRelations() != null) {
                for (FaultRelation relation : fault.getRelations()) {
                    if (info.getID().equals(relation.getInfoID())) {
                        solutionIds.addAll(relation.getSolutions());
                    }
                }
            }
            for (Solution s : fault.getSolutions()) {
                if (solutionIds.contains(s.getID()) && (solution == null || s.getCode() == subCode)) {
                    solution = s;
                }
            }
        }
        return new FaultDesc(mainCode, subCode, info, level, solution);
    }
}
