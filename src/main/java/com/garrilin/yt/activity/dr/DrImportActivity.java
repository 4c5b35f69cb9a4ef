/*
 * Reads the manufacturer (MFG) info from the device on a background thread, looks up the order's
 * size and type spec and its 0011/0019 register values in the local database, and asks the user to
 * confirm them. On confirmation, the "flag" extra chooses the path: "B2" checks the 0011 value,
 * writes both registers and polls for a reset, while "C1" writes the BASE rows to consecutive
 * registers behind a progress dialog. Background threads never touch views; they post numeric
 * message codes to mainHandler. Each thread records its failing stage in importStep, so the retry
 * dialog reruns that same stage. Success in either path opens DrToolActivity and finishes.
 */
package com.garrilin.yt.activity.dr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseHelper;
import app.database.DbQueries;
import app.device.DrModel;
import app.device.DrRegisterAccess;

import dialog.AlertDialogs;

/**
 * 导入界面：读取MFG信息，确认门机资料后按芯片类型写入寄存器或导入BASE档
 */
public class  DrImportActivity extends LocalDrActivity {

    private TextView mfgText2;
    private TextView drSizeText;
    private TextView drTypeText;
    private String mfgInfo;
    /**
     * mfgInfo, drSize and drType are filled on the fetch thread and shown on the main thread when
     * message 12 arrives.
     */
    private String drSize;
    private String drType;
    private AlertDialog cancelableDialog;
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * The stage the retry button reruns: 2 is the register write, 3 is the BASE import, and any
     * other value (1, or the initial 0) is the MFG fetch.
     */
    private int importStep;
    /**
     * Only "B2" and "C1" lead anywhere on confirm; with any other value the confirm button does
     * nothing.
     */
    private String chipFlag;

    /**
     * Message codes: 90 toast, 80/13 notice dialogs, 60 error with retry, 12 confirm spec, 21/22
     * show/hide spinner, 1 register success, 101–104 BASE progress dialog lifecycle.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish() are dropped, so no dialog opens on a closing
            // screen. After 104 finishes the activity, this also swallows the 103 that follows.
            if (isFinishing()) return;
            // A failure while building a dialog or view is logged here instead of crashing the
            // main thread.
            try {
                switch (msg.what) {
                    case 90:
                        Toast.makeText(activityContext, LogModel.getMsg(msg), Toast.LENGTH_LONG).show();
                        break;
                    case 80:
                        // Both callbacks are empty, so this dialog only informs.
                        AlertDialogs.show(activityContext, LogModel.getMsg(msg), getString(R.string.confirm), getString(R.string.cancel), new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                            }
                        });
                        break;
                    case 60:
                        // Retry reruns the stage named by importStep; cancel leaves the screen.
                        AlertDialogs.show(activityContext, LogModel.getMsg(msg), getString(R.string.retry), getString(R.string.cancel), new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                                LogModel.i("YT**DrImportActivity", "step:" + importStep);
                                switch (importStep) {
                                    case 2:
                                        writeRegisters();
                                        break;
                                    case 3:
                                        runProgressImport();
                                        break;
                                    default:
                                        fetchMfgInfo();
                                        break;
                                }
                            }

                            @Override
                            public void clickNegative() {
                                finish();
                            }
                        });
                        break;
                    case 13:
                        // A blocking notice: cancel closes the screen, confirm leaves the user on
                        // it.
                        AlertDialogs.show(activityContext, LogModel.getMsg(msg), getString(R.string.confirm), getString(R.string.cancel), new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                            }

                            @Override
                            public void clickNegative() {
                                finish();
                            }
                        });
                        break;
                    case 12:
                        mfgText2.setText(mfgInfo);
                        drSizeText.setText(drSize);
                        drTypeText.setText(drType);
                        // Asks the user to check the looked-up spec against the site before
                        // anything is written.
                        AlertDialogs.show(activityContext, "请确认\n\n出入口宽*高：" + drSize + "\n 门机类型：" + drType, "是", "否", new AlertDialogs.DialogCallback() {
                            @Override
                            public void clickPositive() {
                                // B2 goes through the 0011-value check before writing registers;
                                // C1 goes straight to the BASE import.
                                switch (chipFlag) {
                                    case "B2":
                                        validateAndReset();
                                        break;
                                    case "C1":
                                        runProgressImport();
                                        break;
                                }
                            }

                            @Override
                            public void clickNegative() {
                                // Rejecting the spec ends in message 13, whose cancel closes the
                                // screen.
                                mainHandler.sendMessage(mainHandler.obtainMessage(13, "请截图联系工务技术科确认，门机资料与现场不一致"));
                            }
                        });
                        break;
                    case 21:
                        showProgressDialog("请稍后");
                        break;
                    case 22:
                        hideProgressDialog();
                        break;
                    // Success of the register path: closes any cancelable dialog, then replaces
                    // this screen with the tool screen.
                    case 1:
                        if (cancelableDialog != null) {
                            cancelableDialog.cancel();
                        }
                        Intent intent = new Intent(activityContext, DrToolActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case 101:
                        // Builds a fresh horizontal progress dialog for each BASE import run,
                        // including a retry.
                        View progressView = LayoutInflater.from(activityContext).inflate(R.layout.dialog_pb_horizontal, null);
                        percentText = progressView.findViewById(R.id.tv_r);
                        TextView title = progressView.findViewById(butterknife.R.id.title);
                        title.setText("门机BASE档导入中...");
                        progressBar = progressView.findViewById(R.id.pb);
                        progressBar.setMax(100);
                        progressDialog4 = new AlertDialog
                                .Builder(activityContext, R.style.StyleDialog)
                                .setView(progressView)
                                .create();
                        progressDialog4.setCanceledOnTouchOutside(false);
                        progressDialog4.show();
                        break;
                    case 102:
                        // obj arrives as an Integer; it is converted through toString so any
                        // object with a numeric text works.
                        int percent = Integer.parseInt(msg.obj.toString());
                        percentText.setText(percent + "%");
                        progressBar.setProgress(percent);
                        break;
                    case 103:
                        // Sent from the import thread's finally, so the dialog closes on failure
                        // as well, before the retry dialog is used.
                        if (progressDialog4 != null) {
                            progressDialog4.cancel();
                        }
                        break;
                    case 104:
                        if (progressDialog4 != null) {
                            progressDialog4.cancel();
                        }
                        Intent intent2 = new Intent(activityContext, DrToolActivity.class);
                        startActivity(intent2);
                        finish();
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**DrImportActivity", e);
            }
        }
    };
    private TextView percentText;
    private ProgressBar progressBar;
    private AlertDialog progressDialog4;
    /**
     * mod_value for buses 0011 and 0019 of this order, or null when the order has no such row.
     */
    private String registerValue;
    private String registerValue2;

    /**
     * 读取DR MFG信息
     */
    private void fetchMfgInfo() {
        new Thread() {
            public void run() {
                // Spinner shown before the reads; the finally block always sends 22 to hide it.
                mainHandler.sendMessage(mainHandler.obtainMessage(21));
                try {
                    mfgInfo = DrModel.getManufacturer();
                    // 门机资料：出入口规格与门机类型取自作番表，11/19值取自该作番的xdrmod
                    Bundle spec = DbQueries.getMfgSpec(activityContext, mfgInfo);
                    drSize = spec.getString("spec");
                    drType = spec.getString("spec1");
                    registerValue = readModValue(mfgInfo, "0011");
                    registerValue2 = readModValue(mfgInfo, "0019");
                    // The confirm dialog is requested only if the device read and all three
                    // lookups succeeded.
                    mainHandler.sendMessage(mainHandler.obtainMessage(12));
                } catch (Exception e) {
                    // A failure at any read stores stage 1, so retry repeats the whole fetch.
                    importStep = 1;
                    LogModel.printLog("YT**DrImportActivity", e);
                    mainHandler.sendMessage(mainHandler.obtainMessage(60, e.toString()));
                } finally {
                    mainHandler.sendMessage(mainHandler.obtainMessage(22));
                }
            }
        }.start();
    }

    /**
     * 读取启动时传入的芯片标记(flag)
     */
    private void readChipFlag() {
        chipFlag = getIntent().getStringExtra("flag");
        LogModel.i("YT**DrImportActivity", "chip:" + chipFlag);
    }

    private void validateAndReset() {
        // A 0011 value of "0000" is refused with a blocking notice. A null value passes here but
        // is stopped by writeRegisters' empty check.
        if ("0000".equals(this.registerValue)) {
            mainHandler.sendMessage(mainHandler.obtainMessage(13, "作番不适配该程式，请截图联系工务技术科，11值异常"));
        } else {
            writeRegisters();
        }
    }

    private void startWorkerThread() {
        workerThread = new HandlerThread("dr");
        workerThread.start();
        // The callback handles no codes. It returns false, so every message falls through to the
        // handler's default no-op. onDestroy quits this looper.
        workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) return false;
                switch (msg.what) {

                }
                return false;
            }
        });
    }

    private void initView() {
        mfgText2 = (TextView) findViewById(R.id.tv_mfg);
        drSizeText = (TextView) findViewById(R.id.tv_dr_size);
        drTypeText = (TextView) findViewById(R.id.tv_dr_type);
    }

    private void runProgressImport() {
        new Thread() {
            public void run() {
                // The progress dialog is requested before any database or device work, and
                // progress then starts at 1%.
                mainHandler.sendMessage(mainHandler.obtainMessage(101));
                try {
                    mainHandler.sendMessage(mainHandler.obtainMessage(102, 1));
                    // BASE档：该作番basesm的每行自address起逐个寄存器写入data
                    List<String[]> rows = readBaseRows(mfgInfo);
                    // An order with no BASE rows fails into the retry dialog with stage 3.
                    if (rows.isEmpty()) {
                        throw new Exception("无BASE档资料，" + mfgInfo);
                    }
                    for (int i = 0; i < rows.size(); i++) {
                        // The start address is hex text, so "0100" is parsed as 256.
                        int address = Integer.parseInt(rows.get(i)[0], 16);
                        String data = rows.get(i)[1];
                        // Each 4-character group of data is one register. For address 0x0100 and
                        // data "12345678AB", 0100 gets "1234", 0101 gets "5678", and the short
                        // tail "AB" is not written.
                        for (int k = 0; k + 4 <= data.length(); k += 4) {
                            // Addresses are written as 4-digit uppercase hex and gain digits above
                            // FFFF.
                            DrRegisterAccess.writeRegister(String.format("%04X", address + k / 4), data.substring(k, k + 4));
                        }
                        // Progress is per row with integer division. For 3 rows this gives 33, 66,
                        // then 100.
                        mainHandler.sendMessage(mainHandler.obtainMessage(102, (i + 1) * 100 / rows.size()));
                    }
                    mainHandler.sendMessage(mainHandler.obtainMessage(104));
                } catch (Exception e) {
                    LogModel.printLog("YT**DrImportActivity", e);
                    // A retry re-reads the rows and rewrites from the first row.
                    importStep = 3;
                    mainHandler.sendMessage(mainHandler.obtainMessage(60, e.toString()));
                } finally {
                    mainHandler.sendMessage(mainHandler.obtainMessage(103));
                }
            }
        }.start();
    }

    private void writeRegisters() {
        if (TextUtils.isEmpty(this.registerValue)) {
            // This early exit leaves importStep unchanged, so the retry reruns whichever stage
            // importStep already names.
            mainHandler.sendMessage(mainHandler.obtainMessage(60, "参数异常"));
            return;
        }
        new Thread() {
            public void run() {
                mainHandler.sendMessage(mainHandler.obtainMessage(21));
                try {
                    Thread.sleep(1000);
                    // The writes go in this order: 0011 and 0019 values, then 000C to register
                    // 2000. The read of 2000 that follows has its result discarded.
                    DrRegisterAccess.writeRegister("0011", DrImportActivity.this.registerValue);
                    DrRegisterAccess.writeRegister("0019", DrImportActivity.this.registerValue2);
                    DrRegisterAccess.writeRegister("2000", "000C");
                    DrRegisterAccess.readRegister("2000", 1);
                    mainHandler.sendMessage(mainHandler.obtainMessage(90, "即将自动复位"));
                    // 每秒查询一次复位状态，最多10次
                    int retry = 0;
                    boolean error = true;
                    do {
                        Thread.sleep(1000);
                        if ("0003".equals(DrRegisterAccess.readRegister("210A", 1))) {
                            error = false;
                            break;
                        }
                        retry++;
                        if (retry == 10) {
                            throw new Exception("请稍后重试(001)");
                        }
                    } while (error);
                    mainHandler.sendMessage(mainHandler.obtainMessage(90, "XDR软体导入完毕"));
                    mainHandler.sendMessage(mainHandler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printLog("YT**DrImportActivity", e);
                    // Stage 2 makes retry rerun the full write-and-poll sequence, including the
                    // one-second lead-in.
                    importStep = 2;
                    mainHandler.sendMessage(mainHandler.obtainMessage(60, e.toString()));
                } finally {
                    mainHandler.sendMessage(mainHandler.obtainMessage(22));
                }
            }
        }.start();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_dr_import;
    }

    /**
     * Views are bound and the flag read before the fetch starts, because message 12 fills those
     * views and checks the flag.
     */
    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        initView();
        readChipFlag();
        fetchMfgInfo();
    }

    @Override
    protected void initOptionalViews() {
        super.initOptionalViews();
        startWorkerThread();

    }

    @Override
    protected void onDestroy() {
        // Only the HandlerThread is stopped here. The plain fetch, write and import threads run
        // on, and their late messages are dropped by mainHandler's finishing check.
        if (workerThread != null) {
            workerThread.quit();
        }
        super.onDestroy();
    }

    /**
     * The flag passed here is what readChipFlag reads back and what decides the path on confirm.
     */
    public static void jump(Context context, String flag) {
        Intent intent = new Intent(context, DrImportActivity.class);
        intent.putExtra("flag", flag);
        context.startActivity(intent);
    }

    /**
     * The order's value for one register (xdrmod), or null.
     */
    private String readModValue(String mfg, String modBus) {
        SQLiteDatabase db = DatabaseHelper.getInstance(activityContext).openDatabase();
        // Only the first matching row is used. The database is closed in finally even when the
        // query throws.
        try (Cursor c = db.rawQuery("select mod_value from xdrmod where mfg_no=? and mod_bus=?", new String[]{mfg, modBus})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            DatabaseHelper.getInstance(activityContext).closeDatabase();
        }
    }

    /**
     * The order's BASE-file rows (basesm): start address and register data, both hex.
     */
    private List<String[]> readBaseRows(String mfg) {
        List<String[]> rows = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(activityContext).openDatabase();
        // Rows come back in _id order, which becomes the write order; an order with no rows yields
        // an empty list.
        try (Cursor c = db.rawQuery("select address, data from basesm where mfg_no=? order by _id", new String[]{mfg})) {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(0), c.getString(1)});
            }
        } finally {
            DatabaseHelper.getInstance(activityContext).closeDatabase();
        }
        return rows;
    }
}
