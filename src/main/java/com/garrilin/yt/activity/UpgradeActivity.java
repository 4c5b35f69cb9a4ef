/*
 * Downloads an APK and installs it. findTitleViews starts the download only when the intent
 * carries flag 1 and a non-empty download_url. downloadApk shows a progress dialog and runs the
 * transfer on a new thread, whose listener posts progress, completion and error messages to the
 * main-looper handler. On completion the handler closes the dialog and calls
 * checkInstallPermission, which either installs at once or first sends the user to the
 * unknown-sources settings and installs on return. installApk hands the file to an installer
 * through a FileProvider URI and ends the app's own process half a second later.
 */
package com.garrilin.yt.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.config.AppConfig;
import app.device.YtUtils;
import app.sync.OkHttpModel;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import dialog.AlertDialogs;

/**
 * 版本升级对话框。
 */
public class UpgradeActivity extends LocalMainActivity {

    /**
     * Created by downloadApk. The handler's progress case uses them, and progress messages come
     * only from the download that downloadApk starts after setting these fields.
     */
    private ProgressBar progressBar; //进度条
    private TextView leftText, rightText; //进度条文字
    /**
     * Progress dialog, closed by what 1 and what 3.
     */
    private AlertDialog progressDialog2;

    /**
     * Main-looper handler: 1 = download done, 2 = progress percent, 3 = close dialog, 90 = error
     * dialog. Messages that arrive while the activity is finishing are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case 1: //完成
                    if (progressDialog2 != null) progressDialog2.cancel();
                    // The dialog is closed before the install step; the finally block of
                    // checkInstallPermission then sends what 3, which cancels it again.
                    checkInstallPermission();
                    break;
                case 2: //进度
                    // msg.obj is the boxed progress int. For example, 42 shows "42%" and "42/100"
                    // and sets the bar, whose max is 100, to 42.
                    int val = Integer.parseInt(msg.obj.toString());
                    leftText.setText(val + "%");
                    rightText.setText(val + "/100");
                    progressBar.setProgress(val);
                    break;
                case 3: //完成
                    if (progressDialog2 != null) progressDialog2.cancel();
                    break;
                case 90:
                    AlertDialogs.show(UpgradeActivity.this, YtUtils.getMessageText(msg), getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                        @Override
                        public void clickPositive() {
                        }

                        @Override
                        public void clickNegative() {
                        }
                    });
                    break;
            }
        }
    };

    /**
     * canRequestPackageInstalls (API 26+) reports whether the user has allowed this app to install
     * packages. If so, the APK is installed at once. Otherwise a dialog explains the need, and
     * confirming opens the per-app unknown-sources screen; declining leaves the APK uninstalled.
     * Errors go to the what-90 dialog, and the finally block always sends what 3.
     */
    private void checkInstallPermission() {
        try {
            PackageManager packageManager = getPackageManager();
            boolean hasInstallPermission = packageManager.canRequestPackageInstalls();
            if (hasInstallPermission) {
                installApk(AppConfig.apkPath);
            } else {
                AlertDialogs.show(UpgradeActivity.this, getString(R.string.apk_permission), getString(R.string.confirm), null, new AlertDialogs.DialogCallback() {
                    @Override
                    public void clickPositive() {
                        // 跳转至“安装未知应用”权限界面，引导用户开启权限
                        Uri uri = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
                        // The result comes back in onActivityResult under code 153.
                        startActivityForResult(intent, 153);
                    }

                    @Override
                    public void clickNegative() {

                    }
                });
            }
        } catch (Exception e) {
            LogModel.printLog("YT**UpgradeA", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upgrade;
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        try {
            Intent intent = getIntent();
            // flag defaults to 0, so without the extra nothing is downloaded and the screen stays
            // idle.
            int flag = intent.getIntExtra("flag", 0);
            if (1 == flag) { // 升级
                String downloadUrl = intent.getStringExtra("download_url");
                if (!TextUtils.isEmpty(downloadUrl)) {
                    downloadApk(downloadUrl);
                }
            }
        } catch (Exception e) {
            LogModel.printLog("YT**UpgradeA", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the settings screen with code 153 retries installApk, whatever
        // resultCode is.
        if (requestCode == 153) {
            installApk(AppConfig.apkPath);
        }
    }

    // 安装应用的流程
    public void installApk(String apkPath) {
        String[] command = {"chmod", "777"};
        File file = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            command = new String[]{command[0], command[1], file.getPath()};
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The file is shared as a content URI from the FileProvider authority given here, which
        // has to match a provider declared in the manifest; the intent flag grants read access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uriForFile = FileProvider.getUriForFile(this, "com.garrilin.smart.FileProvider", file);
        intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        // Also grants the URI to every activity that resolves the install intent, so each
        // candidate installer activity can open it.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivity(intent);
        // Runs on the main looper after startActivity has handed off the intent; killProcess ends
        // the whole app process, not just this activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int pid = android.os.Process.myPid(); //获取当前进程的id
                    android.os.Process.killProcess(pid); //杀死该应用进程
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);//延迟0.5s执行

    }

    public void downloadApk(final String url) {
        // The views are stored in fields so that handler case 2 can update them.
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_pb_horizontal, null);
        rightText = (TextView) layout.findViewById(R.id.tv_r);
        leftText = (TextView) layout.findViewById(R.id.tv_l);
        TextView titleText = (TextView) layout.findViewById(R.id.title);
        progressBar = (ProgressBar) layout.findViewById(R.id.pb);
        progressBar.setMax(100);

        titleText.setText(getString(R.string.apk_downloading));

        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);
        alertDialog2.setView(layout);
        progressDialog2 = alertDialog2.create();
        progressDialog2.show();
        // Taps outside do not close the dialog; only what 1 or what 3 does.
        progressDialog2.setCanceledOnTouchOutside(false);

        Window window = progressDialog2.getWindow();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The width is three quarters of the screen, and integer maths divides first: 1080 px
        // gives 270 × 3 = 810, and 1079 px gives 269 × 3 = 807.
        window.setLayout(metrics.widthPixels / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // The download runs off the main thread. The listener callbacks only send messages, so
        // views are touched only inside the handler.
        new Thread() {
            public void run() {
                try {

                    File apk = new File(AppConfig.apkPath); // where installApk reads it
                    // The target directory is the parent of apkPath plus "/", and the file name is
                    // its last path part.
                    OkHttpModel.getInstance().downloadFile(url, apk.getParent() + "/",
                            apk.getName(), new OkHttpModel.DownloadListener2() {
                                @Override
                                public void onProgress(int progress) {
                                    handler.sendMessage(handler.obtainMessage(2, progress));
                                }

                                @Override
                                public void onError(Exception e) {
                                    // The error dialog text puts the failure string, the retry
                                    // string and the exception on separate lines.
                                    handler.sendMessage(handler.obtainMessage(90, getString(R.string.apk_failed) + "\n" + getString(R.string.retry) + "\n" + e.toString()));
                                }

                                @Override
                                public void onComplete(File savedFile) {
                                    handler.sendMessage(handler.obtainMessage(1));
                                }
                            });
                } catch (Exception e) {
                    // Exceptions thrown while starting the download appear in the same error
                    // dialog.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();

    }
}
