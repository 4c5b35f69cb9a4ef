/*
 * Finds a parameter package, asks the user to confirm it and writes it through a
 * ParameterWriteController. findPackage shows a loading dialog and calls readAndExport. A
 * successful load leads through ReadyDialogRunnable to a confirm dialog that calls startImport. A
 * missing elevator number opens an input dialog that reruns findPackage on success. startImport
 * passes an ImportCallback that ends in onImportSuccess or onImportFailed, and the failure dialog
 * can call startImport again with the same list.
 */
package com.garrilin.mnk.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.elevator.export.ParameterReadListener;
import app.elevator.export.ParameterWriteController;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.tools.AppContext;
import com.garrilin.mnk.tools.DialogManager;
import com.garrilin.mnk.view.CircleBar;
import com.garrilin.ytsmartopen.R;

import dialogs.ElevNoDialog;
import dialogs.LoadingDialog;
import dialogs.NoticeDialog;

import callback.ElevNoInputCallback;

import java.util.List;

public class ImportPackageActivity extends DebugBaseActivity {

    public static void jump(Context context) {
        Intent intent = new Intent(context, ImportPackageActivity.class);
        context.startActivity(intent);
    }

    /**
     * Package-private because ProgressUpdateRunnable and ImportCallback reach these two views
     * directly; statusText's post queue carries all callback work onto the UI thread.
     */
    CircleBar progressBar;
    TextView statusText;
    private ImageView emptyView;
    private ParameterWriteController importer;

    void initView() {
        progressBar.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private boolean importing = false;

    @Override
    public void onBackPressed() {
        // Blocks leaving between startImport and either outcome. Several dialog buttons leave
        // through this method, and they work because importing is cleared before those dialogs
        // appear.
        if (importing) {
            Toast.makeText(this, R.string.package_importing, Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_package);
        setTitleRes(R.string.import_package);


        // Without a connection no views are bound, importer stays null and no search starts.
        if (!checkConnection()) {
            return;
        }

        progressBar = (CircleBar) findViewById(R.id.pbPackage);
        statusText = (TextView) findViewById(R.id.txPackage);
        emptyView = (ImageView) findViewById(R.id.ivNoData);

        AppContext app = AppContext.getInstance();
        importer = new ParameterWriteController(this, app.database, app.currentUser);
        initView();
        findPackage();
    }

    /**
     * 导入失败
     */
    void onImportFailed(final List list) {
        // Cleared here, before the failure dialog is posted, so that dialog's quit button can
        // leave the screen.
        importing = false;
        statusText.post(new ImportFailedRunnable(this, list));
    }

    void onImportSuccess() {
        importing = false;
        statusText.post(new Runnable() {
            @Override
            public void run() {
                initView();
                DialogManager.showDialog(new DialogManager.DialogFactory() {
                    @Override
                    public Dialog create(Context context) {
                        NoticeDialog dialog = new NoticeDialog(context);
                        dialog.setContent(getString(R.string.notice), getString(R.string.package_import_success));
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

    /**
     * 开始导入
     */
    void startImport(final List recordList) {
        // Can run again from the failure dialog's retry with the same list; each run resets the
        // bar and switches the views from the empty state to progress.
        importing = true;
        emptyView.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.reset();
        statusText.setText(getString(R.string.package_importing));
        // Set before every write, retries included.
        importer.setContinueOnError(true);
        importer.writeParameters(recordList, new ImportCallback(this, recordList));
    }

    /**
     * 显示错误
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

    /**
     * Shown when the search reports an empty elevator number. A successful entry repeats
     * findPackage with a new loading dialog; a failure shows the write_elev_no_failed text in a
     * notice.
     */
    void showElevNoDialog() {
        DialogManager.showDialog(new DialogManager.DialogFactory() {
            @Override
            public Dialog create(Context context) {
                ElevNoDialog dialog = new ElevNoDialog(context);
                dialog.setCallback(new ElevNoInputCallback() {
                    @Override
                    public void onSuccess() {
                        findPackage();
                    }

                    @Override
                    public void onFailure() {
                        showErrorDialog(getString(R.string.write_elev_no_failed));
                    }
                });
                return dialog;
            }
        });
    }

    /**
     * 查找并读取导入包
     */
    void findPackage() {
        // The key lets either callback below dismiss this loading dialog before the next dialog
        // appears.
        final String key = DialogManager.showDialog(new DialogManager.DialogFactory() {
            @Override
            public Dialog create(Context context) {
                LoadingDialog dialog = new LoadingDialog(context);
                dialog.setMessage(getString(R.string.find_package));
                return dialog;
            }
        });

        importer.readAndExport(new ParameterReadListener() {
            @Override
            public void onFailure(PackageErrors errors, String recordNo) {
                LogUtils.e(StringUtils.format("%s[%d], %s", errors.getMessage(), errors.getErrorCode(), recordNo));
                DialogManager.dismissDialog(key);
                // Errors are told apart by error code: only EmptyElevNo opens the input dialog,
                // and every other error shows the record number in a notice.
                if (errors.getErrorCode() == PackageErrors.EmptyElevNo.getErrorCode()) {
                    showElevNoDialog();
                } else {
                    showErrorDialog(recordNo);
                }
            }

            @Override
            public void onLoaded(List recordList) {
                DialogManager.dismissDialog(key);
                onPackageFound(recordList);

            }
        });

    }

    /**
     * Posted through statusText so the ready dialog is built on the UI thread.
     */
    void onPackageFound(final List recordList) {
        statusText.post(new ReadyDialogRunnable(this, recordList));
    }


}
