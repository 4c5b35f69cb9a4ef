/*
 * Shows one parameter group's variables in a list and keeps the rows on screen fresh by reading
 * their values in a loop. onCreate builds the list from the group id in the launch intent, then
 * calls refreshVisibleItems. That method reads the visible range through a lazily built
 * DataLoader, and the read's completion callback schedules the next round on the activity's
 * Handler. While an edit dialog is open the loop only polls every 500 ms without reading.
 * onDestroy dismisses any dialog and drops pending callbacks, which ends the loop.
 */
package com.garrilin.mnk.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.BitEditDialog;
import app.dialog.DropDownEditDialog;
import app.dialog.EditDialog;
import app.dialog.EditFloorHighDialog;
import app.dialog.EditLevelingDialog;
import app.dialog.EditMonthDayDialog;
import app.dialog.EditNormalDialog;
import app.dialog.EditPortDialog;
import app.dialog.FloorEditDialog;

import loader.DataLoader;
import loader.ReadCallback;

import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.garrilin.mnk.adapter.GroupDetailListAdapter;
import com.garrilin.mnk.model.parameter.ParameterRelation;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.ClickThrottle;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DebugDetailActivity extends DebugBaseActivity {

    private GroupDetailListAdapter adapter;
    private String groupId;
    /**
     * The last edit dialog built by showEditDialog, kept so onDestroy can dismiss it if it is
     * still showing.
     */
    private EditDialog dialog = null;
    /**
     * Set when an edit dialog opens and cleared by its dismiss listener; refreshVisibleItems
     * checks it to pause reads while the user edits.
     */
    private boolean dialogShowing = false;
    private final int refreshIntervalMs = 1000;
    private Handler handler;
    /**
     * Shared by the RecyclerView and refreshVisibleItems, which asks it for the visible positions.
     */
    private final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * Picks the dialog class from the variable's edit type: 1, 2, 3, 8 or 9, 10, 11, 12 and 13
     * each map to one dialog, which is bound to the variable and shown. Any other type leaves
     * dialog null, so the method returns without showing anything or touching dialogShowing.
     */
    private void showEditDialog(Variable variable, int editType) {

        switch (editType) {
            case 1:
                dialog = new EditNormalDialog(this);
                dialog.bindVariable(variable);
                dialog.show();

                break;
            case 2:
                dialog = new DropDownEditDialog(this);
                dialog.bindVariable(variable);
                dialog.show();
                break;
            case 3:
                dialog = new BitEditDialog(this);
                dialog.bindVariable(variable);
                dialog.show();
                break;
            case 8:
            case 9:
                dialog = new EditMonthDayDialog(this);
                dialog.bindVariable(variable);
                dialog.show();
                break;
            case 10:
                dialog = new FloorEditDialog(this);
                dialog.bindVariable(variable);
                dialog.show();
                break;
            case 11:
                dialog = new EditFloorHighDialog(this);
                dialog.bindVariable(variable);
                dialog.show();
                break;
            case 12:
                dialog = new EditLevelingDialog(this);
                dialog.bindVariable(variable);
                dialog.show();

                break;
            case 13:
                dialog = new EditPortDialog(this);
                dialog.bindVariable(variable);
                dialog.show();

                break;
            default:
                dialog = null;
                break;
        }

        if (dialog == null) return;

        dialogShowing = true;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogShowing = false;
            }
        });
    }

    /**
     * Takes the first relation whose group id matches and looks up each of its variable ids in the
     * full variable table, keeping the first variable with that id. Ids with no match are skipped,
     * and a repeated id adds its variable twice. If no relation matches, the list is empty.
     */
    private List loadGroupVariables() {
        List list = new ArrayList();
        List<ParameterRelation> relations = AppContext.getInstance().parameterTable.getParameter().getRelations();

        for (ParameterRelation r : relations) {
            if (r.getGroupID().equals(groupId)) {
                List<String> variableIds = r.getVariables();
                for (String id : variableIds) {
                    List<Variable> allVariables = AppContext.getInstance().parameterTable.getParameter().getVariables();
                    for (Variable v : allVariables) {
                        if (v.getID().equals(id)) {
                            list.add(v);
                            break;
                        }
                    }
                }
                break;
            }
        }

        // Orders rows by ascending address: for addresses 5 and 3, compare(5, 3) returns 2, so 3
        // comes first.
        Collections.sort(list, new Comparator<Variable>() {
            @Override
            public int compare(Variable o1, Variable o2) {
                return (int) (o1.getAddress() - o2.getAddress());
            }
        });
        return list;
    }

    private DataLoader dataLoader;

    /**
     * Builds the DataLoader once from the app's label, database, current user and data store, and
     * returns that same instance on every later refresh.
     */
    private DataLoader getDataLoader() {
        if (dataLoader == null) {
            AppContext appContext = AppContext.getInstance();
            dataLoader = new DataLoader(appContext.label, AppContext.getDatabase(),
                    appContext.currentUser.getUser(),
                    appContext.dataStore);
        }
        return dataLoader;
    }

    /**
     * onCreate reads these two extras back under the same keys.
     */
    public static void start(Context context, String groupId, String groupName) {
        Intent starter = new Intent(context, DebugDetailActivity.class);
        starter.putExtra("groupId", groupId);
        starter.putExtra("groupName", groupName);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deubg_detail);
        groupId = getIntent().getStringExtra("groupId");
        String groupName = getIntent().getStringExtra("groupName");

        setTitleText(groupName);
        // Without a connection onCreate stops here, so handler, adapter and the refresh loop are
        // never set up.
        if (!checkConnection()) {
            return;
        }

        handler = new Handler();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.group_detail_list);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new GroupDetailListAdapter(loadGroupVariables());
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Drops rapid repeat taps so a single tap opens only one dialog.
                if (!ClickThrottle.getInstance().isClickAllowed()) return;

                Variable variable = (Variable) DebugDetailActivity.this.adapter.getData().get(position);
                showEditDialog(variable, (int) variable.getEditType());
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Suspends adapter refresh while the event is ACTION_DOWN; any later action, such
                // as a move or a lift, clears it. Returning false lets the touch still reach the
                // rows.
                adapter.setSuspendRefresh(e.getAction() == MotionEvent.ACTION_DOWN);
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        recyclerView.setAdapter(adapter);


        refreshVisibleItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // handler is not created when onCreate returned early
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The isDestroyed check stops a read that completes after destruction from posting another
     * round.
     */
    private void scheduleRefresh(long delayMs) {
        if (isDestroyed()) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshVisibleItems();
            }
        }, delayMs);
    }

    // refresh items currently on screen
    private void refreshVisibleItems() {
        // With an edit dialog open no read is made; the check repeats every 500 ms until the
        // dismiss listener clears the flag.
        if (dialogShowing) {
            scheduleRefresh(500);
            return;
        }
        // get first position and last position from layoutManager
        int from = layoutManager.findFirstVisibleItemPosition();
        int to = layoutManager.findLastVisibleItemPosition();
        // Before the list is laid out both positions are -1, so the first round reads positions 0
        // to 20 instead.
        if (from == -1 || to == -1) {
            from = 0;
            to = 20;
        }
        if (dataLoader == null) {
            AppContext appContext = AppContext.getInstance();
            dataLoader = new DataLoader(appContext.label, AppContext.getDatabase(),
                    appContext.currentUser.getUser(),
                    appContext.dataStore);
        }
        // Only the rows currently in view are read; a successful load redraws the adapter, while
        // errors and timeouts are only logged.
        List<Variable> variables = adapter.getRange(from, to);
        getDataLoader().loadVariables(variables, new ReadCallback() {
            @Override
            public void onError(List failed, int retCode) {
                LogUtils.e("read error: " + retCode);
            }

            @Override
            public void onTimeout(List failed) {
                LogUtils.e("read timeout");
            }

            @Override
            public void onLoaded(List success) {
                adapter.refresh();
            }

            @Override
            public void onComplete() {
                // The next round is scheduled only from here, 1000 ms after the read completes.
                scheduleRefresh(refreshIntervalMs);
            }
        });
    }
}
