/*
 * Runs a parameter-package export as soon as the screen opens. onCreate checks the connection,
 * binds the status views and creates an ExportController, then calls startExport. startExport
 * resets the views, shows a loading dialog through DialogManager and passes the returned key to
 * exportPackage. A failure dismisses that dialog by key and posts a notice whose confirm button
 * leaves the screen. A main-looper Handler separately shows or hides a progress dialog and shows
 * toasts for the message codes it handles.
 */
package com.garrilin.mnk.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.elevator.export.ExportController;
import app.elevator.export.ExportFailureCallback;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.mnk.view.CircleBar;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import dialogs.LoadingDialog;
import dialogs.NoticeDialog;

public class ExportPackageActivity extends DebugBaseActivity {

    public static void jump(Context context) {
        Intent intent = new Intent(context, ExportPackageActivity.class);
        context.startActivity(intent);
    }

    private CircleBar progressBar;
    private TextView statusText;
    private ImageView emptyView;
    private ExportController exporter;
    private boolean exporting = false;
    private ProgressDialog progressDialog;

    /**
     * Does nothing when no progress dialog has been created yet.
     */
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reuses one ProgressDialog; if it is already showing it is dismissed first, then shown again
     * with the new message.
     */
    public void showProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Bound to the main looper, so messages sent from any thread update the UI there, and messages
     * that arrive while the activity is finishing are ignored. Code 61 shows the progress dialog,
     * 62 hides it, 90 shows a long toast with LogModel's text for the message, and any other code
     * does nothing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            switch (msg.what) {
                case 62:
                    hideProgressDialog();
                    break;
                case 61:
                    showProgressDialog("请等待");
                    break;
                case 90:
                    ToastUtils.showLong(ExportPackageActivity.this, LogModel.getMsg(msg));
                    break;
            }

        }
    };

    /**
     * Resets the screen to its empty state: progress bar and status text hidden, placeholder image
     * shown.
     */
    void initView() {
        progressBar.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (exporting) {
            Toast.makeText(this, "正在导出参数包，请耐心等候…", Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the import screen's layout; the ids pbPackage, txPackage and ivNoData come from
        // it.
        setContentView(R.layout.activity_import_package);
        setTitleRes(R.string.export_package);
        // Without a connection no views are bound and no export starts.
        if (!checkConnection()) {
            return;
        }

        progressBar = (CircleBar) findViewById(R.id.pbPackage);
        statusText = (TextView) findViewById(R.id.txPackage);
        emptyView = (ImageView) findViewById(R.id.ivNoData);

        AppContext app = AppContext.getInstance();
        exporter = new ExportController(this, app.database, app.currentUser);
        startExport();

    }

    /**
     * key names the loading dialog shown by startExport; it stays up while the export runs. On
     * failure it is dismissed, the message, code and record number are logged, and the record
     * number is shown in a notice whose confirm leaves the screen.
     */
    void exportPackage(final String key) {
        exporter.export(new ExportFailureCallback() {
            @Override
            public void onFailure(PackageErrors errors, String recordNo) {
                // Logs the message, then the error code in brackets, then the record number, for
                // example "msg[3], 12".
                LogUtils.e(StringUtils.format("%s[%d], %s", errors.getMessage(), errors.getErrorCode(), recordNo));
                DialogManager.dismissDialog(key);
                showErrorDialog(recordNo);
            }
        });
    }

    /**
     * statusText.post moves the dialog work onto the UI thread, so the export callback can call
     * this from whatever thread it runs on.
     */
    void showErrorDialog(final String recordNo) {
        statusText.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.showDialog(new DialogManager.DialogFactory() {
                    @Override
                    public Dialog create(Context context) {
                        NoticeDialog dialog = new NoticeDialog(context);
                        dialog.setContent(getString(R.string.notice), recordNo);
                        dialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        });
                        return dialog;
                    }
                });
            }
        });

    }

    void startExport() {
        initView();
        // DialogManager returns a key for the loading dialog it shows; exportPackage's failure
        // path uses it to dismiss exactly this dialog.
        final String key = DialogManager.showDialog(new DialogManager.DialogFactory() {
            @Override
            public Dialog create(Context context) {
                LoadingDialog dialog = new LoadingDialog(context);
                dialog.setMessage("导出参数包...");
                return dialog;
            }
        });
        exportPackage(key);
    }
}
