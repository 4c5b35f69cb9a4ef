/*
 * Burns a firmware image from the app assets onto a serially connected device, then reads back the
 * device's version. A start click checks the serial link, or opens a device list and carries on in
 * onActivityResult. startBurn then runs on a worker thread: it converts the asset to Motorola
 * S-record text and writes that text to a temporary file. It then performs a handshake, and
 * burnFile streams the records as 134-byte checksummed blocks before sendEndCommand closes the
 * transfer. Worker and timer threads reach the views only by sending integer-coded messages to the
 * main-looper handler. A one-second timer task does nothing while idle is true; after a successful
 * burn it resets the device link and reads the version, and dismissing the version dialog sets
 * idle again.
 */
package com.garrilin.yt.activity.firmware;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.DeviceListActivity;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.comm.SerialModel;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogWait2;
import com.garrilin.ytsmartopen.R;

import app.comm.DeviceCommand;
import app.burn.BurnProtocol;
import app.database.UniversalDataStore;
import app.device.HtmlText;
import app.device.Y15Model;
import app.device.YtUtils;
import dialog.AlertDialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import util.NativeHandler;

/**
 * Acts as its own click listener, but only the start button routes through onClick; the back icon
 * gets a separate listener in findTitleViews.
 */
public class BurnSH7132Activity extends LocalMainActivity implements View.OnClickListener {


    /**
     * A new channel is created for each burn in startBurn, just before the handshake. Every block
     * send in burnFile, the three flush methods and sendEndCommand go through it, so none of them
     * may run before that assignment.
     */
    private Transport channel;

    /**
     * Holds the version text read after a burn. It starts as the four-letter word "null", not a
     * null reference, so message 12 shows that word if the model check in readVersion fails and no
     * read replaces it.
     */
    private String readVersion = "null";
    /**
     * Gates pollTask: while true, every tick does nothing. Message 3 clears it after a burn.
     * readVersion, a failed read, the version dialog's dismissal and onDestroy each set it back to
     * true.
     */
    private boolean idle = true;

    /**
     * Runs on the Timer's own thread once a second. While idle is false it works in two ticks. The
     * first tick resets the device link and sets versionChecked; if the reset throws, it retries
     * on the next tick. The tick after a successful reset reads the version. A Timer runs all its
     * tasks on one thread, so the ten-second sleep in readVersion delays every tick that follows.
     */
    TimerTask pollTask = new TimerTask() {

        @Override
        public void run() {

            if(!idle) {
                if(versionChecked){

                    try {
                        readVersion();
                    } catch (Exception e) {
                        // A failed read ends polling and shows the exception text in an alert
                        // through message 80.
                        idle = true;
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    }
                } else {
                    try {
                        // versionChecked stays false if this throws, so the next tick repeats the
                        // reset instead of going on to the read.
                        resetDevice();
                        versionChecked = true;
                    } catch (Exception e) {
                        versionChecked = false;
                    }
                }
            }
        }
    };

    private TextView infoText;
    private TextView handshakeText;
    private TextView burnText;
    private TextView warnText;
    private ProgressBar handshakeProgress;
    private ProgressBar burnProgress;
    private Button startButton;
    /**
     * The connect thread writes this in onClick's finally block and the main thread reads it, so
     * it is volatile. A start click within 2000 ms of the last finished attempt is refused.
     */
    private volatile long lastClickTime;
    /**
     * startBurn sets this before its worker starts, and the worker's finally block clears it. A
     * second start while it is true only shows the retry toast.
     */
    private volatile boolean running = false;
    /**
     * Fixed once in loadConfig. resetDevice and readVersion only talk to the device when this
     * equals their model string; otherwise resetDevice does nothing and readVersion only sleeps
     * and reports.
     */
    private String deviceModel;
    /**
     * At most one wait dialog is kept. Codes 10 and 11 dismiss the previous dialog before building
     * a new one, and codes 4, 8, 9, 12 and 80 cancel it.
     */
    private DialogWait2 waitDialog;
    /**
     * Started in loadConfig and cancelled in onDestroy.
     */
    private Timer pollTimer;
    /**
     * Warning tip from FdtTips, shown as the body of the version-checking dialog (code 11).
     */
    private String versionInfo;
    /**
     * False until pollTask has reset the device link after a burn. Message 3 clears it, so every
     * successful burn repeats the reset before reading the version.
     */
    private boolean versionChecked;

    /**
     * Main-looper handler and the only path from worker and timer threads to the views. Codes: 1
     * handshake percent, 2 one block step, 3 burn complete, 4 file prepared, 5 show version, 6
     * handshake done, 8 and 9 show an error (9 also resets state), 10 parse-wait dialog, 11
     * version dialog, 12 and 80 alert, 31 re-enable start. An exception while handling a message
     * is only logged.
     */
    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive once finish() has begun are dropped, so no view or dialog is
            // touched on a closing screen.
            if(isFinishing()){
                super.handleMessage(msg);
                return;
            }

            try {
                switch (msg.what) {
                    case 1: {
                        handshakeProgress.setProgress(msg.arg1);
                        // Percent of the handshake bar, whose maximum findTitleViews sets to 15.
                        // Example: arg1 = 6 gives 6 / 15 * 100 = 40, formatted with no decimals
                        // and shown as "40%".
                        String text = String.format(Locale.getDefault(), "%2.00f",
                                ((float) handshakeProgress.getProgress() / handshakeProgress.getMax() * 100));
                        handshakeText.setText(text + "%");
                        break;
                    }
                    case 2: {
                        // Each sent block advances the burn bar by one, and so does each flush
                        // call that had nothing pending. The percent uses integer division:
                        // progress 23 of max 115 gives 23 * 100 / 115 = 20%.
                        burnProgress.incrementProgressBy(1);
                        burnText.setText(burnProgress.getProgress()*100/burnProgress.getMax() + "%");
                        break;
                    }
                    case 3: {
                        // Forces the bar to full, because the number of step messages need not
                        // match the maximum that startBurn derives from the file length.
                        burnText.setText("100%");
                        burnProgress.setProgress(burnProgress.getMax());
                        // Arms pollTask. versionChecked false makes its next tick reset the device
                        // link, and idle false lets it run at all.
                        versionChecked = false;
                        idle = false;
                        // Opens the version dialog. Polling stops once the user dismisses that
                        // dialog, because its dismiss listener sets idle.
                        handler.sendMessage(handler.obtainMessage(11));
                        ToastUtils.showLong(activity, getString(R.string.update_ok));
                        break;
                    }
                    case 4: {
                        //分包成功
                        if(waitDialog != null) {
                            waitDialog.cancel();
                        }
                        // Code 4 follows writing the parsed file. It brings back the handshake
                        // label that resetState hid, starting at 0%.
                        handshakeText.setText("0%");
                        handshakeText.setVisibility(View.VISIBLE);
                        ToastUtils.showLong(activity, getString(R.string.file_ok));
                        break;
                    }
                    case 5: {
                        // Code 5 logs the last version text read and shows it in the warning line.
                        LogModel.i("YT**BurnSH7132A", "" + readVersion);
                        warnText.setText(readVersion);
                        break;
                    }
                    case 31: {
                        // The burn worker sends code 31 from its finally block, so the start
                        // button returns after success and failure alike.
                        startButton.setEnabled(true);
                        StyleUtils.changeButton(startButton, 1);
                        break;
                    }
                    case 6: {
                        // Code 6 follows a completed handshake and reveals the burn percentage
                        // label that resetState hid.
                        burnText.setVisibility(View.VISIBLE);
                        ToastUtils.showLong(activity, getString(R.string.comm_ok));
                        break;
                    }
                    case 8: {
                        if(waitDialog != null) {
                            waitDialog.cancel();
                        }
                        // Code 8 shows the message text but leaves the burn state alone.
                        warnText.setText(YtUtils.getMessageText(msg));
                        break;
                    }
                    case 9: {
                        if (waitDialog != null) {
                            waitDialog.cancel();
                        }
                        warnText.setText(YtUtils.getMessageText(msg));
                        // Code 9 is the burn worker's failure report. resetState then empties the
                        // block buffers, flags and bars so a retry starts from the initial values.
                        resetState();
                        break;
                    }
                    case 10: {
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                        // Code 10 shows the parse-wait dialog. The start button stays disabled
                        // until code 31 arrives at the end of the worker.
                        waitDialog = new DialogWait2.DialogWait2Builder(
                                BurnSH7132Activity.this.activity)
                                .setMessage(getString(R.string.parse_file_wait))
                                .setTitle(getString(R.string.info_tip))
                                .create();
                        waitDialog.setCancelable(true);
                        waitDialog.show();
                        waitDialog.applyWindowLayout(BurnSH7132Activity.this.activity);
                        startButton.setEnabled(false);
                        StyleUtils.changeButton(startButton, 0);
                        break;
                    }
                    case 11: {
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                            waitDialog = null;
                        }
                        // Code 11 is sent by the code 3 branch after a burn. versionInfo becomes
                        // the dialog body.
                        waitDialog = new DialogWait2.DialogWait2Builder(
                                BurnSH7132Activity.this.activity)
                                .setTitle(getString(R.string.version_checking))
                                .setMessage(versionInfo)
                                .create();
                        // Cancelling also dismisses, so either way this listener sets idle and
                        // stops polling. Code 12 from readVersion cancels this dialog and
                        // therefore ends up here as well.
                        waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                idle = true;
                            }
                        });
                        waitDialog.setCancelable(true);
                        waitDialog.show();
                        waitDialog.applyWindowLayout(BurnSH7132Activity.this.activity);
                        break;
                    }
                    // Code 80 (exceptions from polling or connecting) and code 12 (the version
                    // result) share one alert. Its confirm button callbacks do nothing beyond
                    // closing it.
                    case 80:
                    case 12: {
                        if(waitDialog != null) {
                            waitDialog.cancel();
                        }
                        AlertDialogs.show(BurnSH7132Activity.this, YtUtils.getMessageText(msg),
                                BurnSH7132Activity.this.getString(R.string.confirm),
                                null,
                                new AlertDialogs.DialogCallback() {

                                    @Override
                                    public void clickPositive() {

                                    }

                                    @Override
                                    public void clickNegative() {

                                    }
                                });
                        break;
                    }
                    default:
                }
            }catch (Exception e){
                // A failure while updating views or dialogs is logged here, so one bad message
                // cannot escape the handler.
                LogModel.printLog("YT**BurnSH7132A", e);
            }
        }
    };

    /**
     * Acts only for the configured model. It switches the shared serial port to
     * SerialModel.BPS_57600E81, then syncs and reads device info, with 100 ms pauses between the
     * steps. Any exception goes up to pollTask, which retries on the next tick.
     */
    private void resetDevice() throws Exception{
        if("MPUA/U40".equals(deviceModel)) {

            new SerialModel(BurnSH7132Activity.this).change(SerialModel.BPS_57600E81);

            Thread.sleep(100);
            DeviceCommand.syncAfterReset();
            Thread.sleep(100);
            Y15Model.readInvInfo(false);
        }
    }

    /**
     * Called from pollTask once the reset has succeeded. It waits ten seconds, reads device info
     * and takes the "name" field, dropping the first five characters when the name is longer than
     * five: "ABCDE1.02" becomes "1.02". It then sets idle and posts code 12 with a fixed prefix
     * and the result.
     */
    private void readVersion() throws Exception{

        Thread.sleep(10000);

        if("MPUA/U40".equals(deviceModel)) {
            readVersion = Y15Model.readInvInfo(true).getString("name");
            if(readVersion != null && readVersion.length() > 5){
                readVersion = readVersion.substring(5);
            }
        }

        Thread.sleep(100);

        idle = true;
        handler.sendMessage(handler.obtainMessage(12, "读取版本：" + readVersion));
    }

    /**
     * Called once from findTitleViews after the views are bound. It starts the poll timer, fixes
     * the device model, and fills the step guide and version tip from FdtTips using the
     * manufacturer's spec value. An empty guide leaves infoText unchanged.
     */
    private void loadConfig(){

        // The timer begins ticking after one second. pollTask stays inert until message 3 clears
        // idle.
        pollTimer = new Timer();
        pollTimer.schedule(pollTask, 1000, 1000);

        deviceModel = "MPUA/U40";

        String manufacturer = MyApplication.getInstance().getManufacturer();
        String spec = YtUtils.getSpecValue(activity, manufacturer);


        // The guide text is HTML and is rendered through HtmlText.fromHtml below.
        String content = FdtTips.getStepGuide(13, spec);
        versionInfo = FdtTips.getWarningTip(13, spec);

        if(!TextUtils.isEmpty(content)) {
            infoText.setText(HtmlText.fromHtml(content));
        }
    }

    /**
     * Temporary S-record file. startBurn writes it, burnFile reads it up to three times, and the
     * worker's finally block deletes it.
     */
    private File ff;
    /**
     * Shared frame for every block: header, address and 128 data bytes fill indices 0 to 132, and
     * the checksum sits at index 133. Header plus address is always five bytes: S1 uses a 3-byte
     * header and 2-byte address, S2 uses 2 and 3, S3 uses 1 and 4. So every full block parses to
     * exactly 133 bytes.
     */
    byte[] sendBuf = new byte[134];

    /**
     * Hex text of the pending block for each region. It starts as the bare header, gets the
     * zero-padded address when the first data byte arrives, and then two hex digits per data byte.
     */
    String Str1 = "500000";
    String Str2 = "5000";
    String Str3 = "50";

    /**
     * Data bytes in each pending block, from 0 to 128. At 128 the block is sent and both the count
     * and its text are reset.
     */
    int countStr1 = 0;
    int countStr2 = 0;
    int countStr3 = 0;
    /**
     * Next expected device address per region. A record whose address differs either fills a gap
     * or starts a new block. resetState restores these starting values.
     */
    int address1 = 0;
    int address2 = 10000;
    int address3 = 1000000;

    /**
     * flushFirst marks that the next record must open a block aligned to 128 bytes. spFlag2 and
     * spFlag3 record whether the first pass met S2 or S3 lines, which decides whether the second
     * and third passes run.
     */
    Boolean firstFlush = false;
    Boolean flushFirst = false;
    Boolean spFlag2 = false;
    Boolean spFlag3 = false;
    Boolean eventFlag = false;
    /**
     * resetState sets this to true, and any refused send sets it to false. startBurn checks it
     * after burnFile and after sendEndCommand, and burnFile stops as soon as it turns false.
     */
    private boolean burnOk;
    /**
     * Current file line, shared by the three passes of burnFile.
     */
    String strLine = null;

    /**
     * One reader per pass over ff. Each reader is closed before its pass returns, whether it ended
     * normally or on a refused send.
     */
    BufferedReader bf1;
    BufferedReader bf2;
    BufferedReader bf3;

    // Pads the pending block to 128 bytes, appends the two's complement checksum and sends it.
    private void flushOne() throws Exception {
        // With no pending bytes nothing is sent, but code 2 still advances the bar, so each of the
        // three flush calls counts as one step.
        if (countStr1 == 0) {
            Message message = handler.obtainMessage(2, "");
            handler.sendMessage(message);
        } else {
            // Example: 40 pending bytes get 128 - 40 = 88 "FF" pairs, so Str1 holds 133 bytes of
            // hex.
            if (countStr1 < 128) {
                int tempInt = 128 - countStr1;
                for (int i = 0; i < tempInt; i++) {
                    Str1 += "FF";
                }
            }
            for (int i = 0; i < Str1.length() / 2; i++) {
                sendBuf[i] = (byte) (Integer.parseInt(Str1.substring(i * 2, i * 2 + 2), 16) & 0xFF);
            }
            // Adds the 133 bytes as signed values and wraps the running total back into -128..127,
            // so sum ends as the byte total modulo 256, read as a signed byte.
            int sum = 0;
            for (int i = 0; i < 133; i++) {
                sum = sum + sendBuf[i];
                if (sum > 127) {
                    int temp = sum;
                    temp = temp - 256;
                    sum = temp;
                } else if (sum < -128) {
                    int temp = sum;
                    temp = temp + 256;
                    sum = temp;
                }
            }
            // x ^ 0xFF + 1 equals -x, so a total of 5 gives -5 (0xFB), and all 134 bytes then add
            // to 0 modulo 256. -128 is its own negation modulo 256, so skipping it stores the same
            // byte.
            if (sum != -128) {
                int temp = sum;
                temp = temp ^ 0xFF;
                temp = temp + 1;
                sum = temp;
            }
            sendBuf[133] = (byte) sum;
            // A false return fails the burn. The caller checks burnOk right after this call
            // returns.
            if (! channel.sendData(sendBuf, "06", 100, handler)) {
                burnOk = false;
            } else {
                Message message = handler.obtainMessage(2, "");
                handler.sendMessage(message);
            }
        }
    }


    /**
     * Same padding, checksum and send as flushOne, but for the S2 block, whose hex has a two-byte
     * header and a six-digit address.
     */
    private void flushTwo() throws Exception {
        if (countStr2 == 0) {
            Message message = handler.obtainMessage(2, "");
            handler.sendMessage(message);
        } else {
            if (countStr2 < 128) {
                // Example: 100 pending bytes get 28 "FF" pairs.
                int tempInt = 128 - countStr2;
                for (int i = 0; i < tempInt; i++)
                    Str2 += "FF";
            }
            for (int i = 0; i < Str2.length() / 2; i++) {
                sendBuf[i] = (byte) (Integer.parseInt(Str2.substring(i * 2, 2 + i * 2), 16) & 0xFF);
            }
            int sum = 0;
            for (int i = 0; i < 133; i++) {
                sum = sum + sendBuf[i];
                if (sum > 127) {
                    int temp = sum;
                    temp = temp - 256;
                    sum = temp;
                } else if (sum < -128) {
                    int temp = sum;
                    temp = temp + 256;
                    sum = temp;
                }
            }
            if (sum != -128) {
                int temp = sum;
                temp = temp ^ 0xFF;
                temp = temp + 1;
                sum = temp;
            }
            sendBuf[133] = (byte) sum;
            if (! channel.sendData(sendBuf, "06", 100, handler)) {
                burnOk = false;
            } else {
                Message message = handler.obtainMessage(2, "");
                handler.sendMessage(message);
            }
        }
    }


    /**
     * Same steps for the S3 block, whose hex has a one-byte header and an eight-digit address.
     */
    private void flushThree() throws Exception {
        if (countStr3 == 0) {
            Message message = handler.obtainMessage(2, "");
            handler.sendMessage(message);
        } else {
            if (countStr3 < 128) {
                int tempInt = 128 - countStr3;
                for (int i = 0; i < tempInt; i++)
                    Str3 += "FF";
            }
            for (int i = 0; i < Str3.length() / 2; i++) {
                sendBuf[i] = (byte) (Integer.parseInt(Str3.substring(i * 2, i * 2 + 2), 16) & 0xFF);
            }
            int sum = 0;
            for (int i = 0; i < 133; i++) {
                sum = sum + sendBuf[i];
                if (sum > 127) {
                    int temp = sum;
                    temp = temp - 256;
                    sum = temp;
                } else if (sum < -128) {
                    int temp = sum;
                    temp = temp + 256;
                    sum = temp;
                }
            }
            if (sum != -128) {
                int temp = sum;
                temp = temp ^ 0xFF;
                temp = temp + 1;
                sum = temp;
            }
            sendBuf[133] = (byte) sum;
            if (! channel.sendData(sendBuf, "06", 100, handler)) {
                burnOk = false;
            } else {
                Message message = handler.obtainMessage(2, "");
                handler.sendMessage(message);
            }
        }
    }


    /**
     * Starts a burn. It is called either from the connect thread in onClick or from
     * onActivityResult on the main thread. The running flag turns a second call into a toast. The
     * work runs on a new thread in two stages, file preparation and then transfer. Each stage adds
     * a hint text to its exception, and the outer catch reports the result as code 9.
     */
    private void startBurn() {

        if (running) {
            // Posted through the handler because startBurn may run off the main thread, where a
            // Toast cannot be shown directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BurnSH7132Activity.this, getString(R.string.retry), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else {
            running = true;
        }

        try {

            // Records the burn in UniversalDataStore under the device number. A failure here is
            // only logged and the burn continues.
            UniversalDataStore.saveUniversalData(
                    "1000",
                    MyApplication.getInstance().getDeviceNo(),
                    "H8 烧录YT**BurnSH7132A");

        } catch (Exception e) {
            LogModel.printLog("YT**BurnSH7132A", e);
        }

        new Thread() {
            @Override
            public void run() {

                String fileString = null;

                try {

                    try {
                        // Code 10 shows the parse-wait dialog and disables the start button before
                        // any slow work begins.
                        handler.sendMessage(handler.obtainMessage(10));
                        try {

                            // resetState runs first so that burnOk is true and all block buffers
                            // are empty before the transfer.
                            resetState();

                            Thread.sleep(100);

                            LogModel.i("YT**BurnSH7132A", "1");

                            //加载文件
                            byte buff[] = YtUtils.readAssetBytes("INVSF2R11000.mot", BurnSH7132Activity.this);
                            // parseMOT turns the asset bytes into the S-record text that burnFile
                            // reads line by line.
                            fileString = NativeHandler.parseMOT(BurnSH7132Activity.this, buff);

                            //写入文件
                            String srcFilePath = "/data/data/com.garrilin.ytsmartopen/databases/YTFiles/";
                            // Creates the folder when it is missing; writeFirmwareFile then writes
                            // the text to the file ff names.
                            File file = new File(srcFilePath);
                            if (!file.exists())
                                file.mkdirs();
                            ff = new File(srcFilePath, "U40");
                            BurnProtocol.writeFirmwareFile(ff, fileString, BurnSH7132Activity.this);

                            LogModel.i("YT**BurnSH7132A", "2");

                            // Bar length is estimated from the file size: a 35,000-byte file gives
                            // 35000 / 350 + 15 = 115 steps. It must be set before the first code
                            // 2.
                            burnProgress.setMax((int) (ff.length() / 350 + 15));
                            handler.sendMessage(handler.obtainMessage(4, ""));

                        } catch (Exception e) {
                            // Any exception while preparing the file skips the transfer and
                            // reaches the outer catch with the file-error hint appended.
                            throw new Exception(e.toString() + getString(R.string.enter) +
                                    getString(R.string.file_error));
                        }

                        try {
                            // The handshake must succeed before any block is sent, because
                            // burnFile and sendEndCommand reuse this channel.
                            channel = new FdtSerialChannel();

                            HandshakeRunner.handshake(19200, handler, channel);
                            handler.sendMessage(handler.obtainMessage(6, ""));

                            burnFile();
                            // burnFile returns normally after a refused send, so this flag, not an
                            // exception, signals that failure.
                            if (!burnOk) {
                                throw new Exception(getString(R.string.fdt_failed));
                            }

                            // The end frame goes out only after every region's blocks were
                            // accepted.
                            sendEndCommand();
                            if (!burnOk) {
                                throw new Exception(getString(R.string.fdt_failed));
                            }

                            // Code 3 marks success and arms the version poll.
                            handler.sendMessage(handler.obtainMessage(3, ""));

                        } catch (Exception e) {
                            LogModel.printLog("YT**BurnSH7132A", e);
                            throw new Exception(e.toString() + getString(R.string.enter) +
                                    getString(R.string.reset_try_again));
                        }
                    } catch (Exception e) {
                        LogModel.printLog("YT**BurnSH7132A", e);
                        handler.sendMessage(handler.obtainMessage(9, e.toString()));
                    }
                } finally {
                    // Runs after success and failure alike: it clears running, deletes the
                    // temporary file and posts code 31 to re-enable the start button.
                    running = false;
                    if (ff != null && ff.exists()) {
                        ff.delete();
                    }
                    handler.sendMessage(handler.obtainMessage(31));
                }
            }
        }.start();
    }

    // Reads the parsed S-record file and sends its S1, S2 and S3 records in 128-byte blocks.
    private void burnFile() throws Exception {
        // Hold the record type character (index 1) and the address field of the current line.
        String line_type;
        String line_addr;

        //刷入一区
        FileInputStream fs1 = new FileInputStream(ff);
        // First pass: only S1 lines are sent. S2 and S3 lines only set spFlag2 and spFlag3 for the
        // later passes.
        bf1 = new BufferedReader(new InputStreamReader(fs1));

        while ((strLine = bf1.readLine()) != null) {

            // Blank lines are skipped. A line too short for the fields read below makes substring
            // throw, which ends the burn through startBurn's catch.
            if (!strLine.equalsIgnoreCase("") && !strLine.equalsIgnoreCase(null)) {
                // Character 1 of an S-record is its type: '1' has a 16-bit address, '2' a 24-bit
                // one and '3' a 32-bit one.
                line_type = strLine.substring(1, 2);
                if (line_type.equalsIgnoreCase("2")) {
                    spFlag2 = true;
                } else if (line_type.equalsIgnoreCase("3")) {
                    spFlag3 = true;
                } else {
                    if (line_type.equalsIgnoreCase("1")) {
                        line_addr = strLine.substring(4, 8);
                        // Contiguous record: its address equals the expected one, so its data
                        // simply joins the current block.
                        if (address1 == Integer.parseInt(line_addr, 16)) {
                            address1 = Integer.parseInt(line_addr, 16);
                        } else {
                            // An address jump with an empty block only needs an aligned start,
                            // which flushFirst requests.
                            if (countStr1 == 0) {
                                flushFirst = true;
                            }
                            if (countStr1 != 0) {
                                // Compares the gap before this record with the room left in the
                                // block. Example: 100 bytes pending, expected 0x0164, record at
                                // 0x0170: the gap of 12 is less than the room of 28, so 12 "FF"
                                // bytes fill the hole and the record continues the same block.
                                int tempInt = Math.abs(address1 - Integer.parseInt(line_addr, 16));
                                int count = 128 - countStr1;
                                //不满128
                                if (tempInt < count) {
                                    for (int i = 0; i < tempInt; i++) {
                                        Str1 += "FF";
                                        countStr1++;
                                        address1++;
                                    }
                                } else {
                                    //地址不连续，数据满了
                                    if (tempInt != count) {
                                        // The gap reaches past the block's end rather than landing
                                        // exactly on the next block, so the new record must open a
                                        // realigned block.
                                        eventFlag = true;
                                        flushFirst = true;
                                    }
                                    //数据填充成满
                                    int temp1 = 128 - countStr1;
                                    // The current block is padded to 128 bytes and sent. If the
                                    // gap was exactly the room left, address1 now equals the
                                    // record's address, so the next block continues there without
                                    // realignment.
                                    for (int i = 0; i < temp1; i++) {
                                        Str1 += "FF";
                                        countStr1++;
                                        address1++;
                                    }
                                    for (int i = 0; i < Str1.length() / 2; i++) {
                                        sendBuf[i] = (byte) (Integer.parseInt(Str1.substring(i * 2, i * 2 + 2), 16) & 0xFF);
                                    }
                                    int sum = 0;
                                    for (int i = 0; i < 133; i++) {
                                        sum = sum + sendBuf[i];
                                        if (sum > 127) {
                                            int temp = sum;
                                            temp = temp - 256;
                                            sum = temp;
                                        } else if (sum < -128) {
                                            int temp = sum;
                                            temp = temp + 256;
                                            sum = temp;
                                        }
                                    }
                                    if (sum != -128) {
                                        int temp = sum;
                                        temp = temp ^ 0xFF;
                                        temp = temp + 1;
                                        sum = temp;
                                    }
                                    sendBuf[133] = (byte) sum;
                                    if (! channel.sendData(sendBuf, "06", 100, handler)) {
                                        bf1.close();
                                        burnOk = false;
                                        return;
                                    } else {
                                        Message message = handler.obtainMessage(2, "");
                                        handler.sendMessage(message);
                                    }
                                    // Back to the bare header for the next block.
                                    Str1 = "500000";
                                    countStr1 = 0;
                                }
                            }
                        }
                        if (burnOk == true) {
                            if (flushFirst == true) {
                                if (burnOk == true) {
                                    // Realignment: when the block is empty and the record's low
                                    // address byte is neither 0x00 nor 0x80, the block starts at
                                    // the 128-byte boundary below the record and is filled with
                                    // 0xFF up to it. Example: at 0x12B4 the low byte is 180, so
                                    // the address becomes 0x1280 with 52 "FF" bytes; at 0x1234 it
                                    // becomes 0x1200 with 52 "FF" bytes.
                                    if ((countStr1 == 0) &&
                                            (!strLine.substring(6, 8).equalsIgnoreCase("00")) &&
                                            (!strLine.substring(6, 8).equalsIgnoreCase("80"))) {
                                        if (Integer.parseInt(strLine.substring(6, 8), 16) > 128) {
                                            Str1 += strLine.substring(4, 6) + "80";
                                            for (int i = 0; i < Integer.parseInt(strLine.substring(6, 8), 16) - 128; i++) {
                                                Str1 += "FF";
                                                countStr1++;
                                            }
                                        } else if (Integer.parseInt(strLine.substring(6, 8), 16) > 0 && Integer.parseInt(strLine.substring(6, 8), 16) < 128) {
                                            Str1 += strLine.substring(4, 6) + "00";
                                            for (int i = 0; i < Integer.parseInt(strLine.substring(6, 8), 16); i++) {
                                                Str1 += "FF";
                                                countStr1++;
                                            }
                                        }
                                    }
                                    // From here the expected address is the record's own. For an
                                    // already aligned start, the data loop below appends this
                                    // address instead.
                                    address1 = Integer.parseInt(strLine.substring(4, 8), 16);
                                }
                                flushFirst = false;
                            }
                            if (burnOk == true) {

                                // Data bytes are the count field minus two address bytes and one
                                // checksum byte: "13" (19) gives 16.
                                int num = Integer.parseInt(strLine.substring(2, 4), 16) - 3;

                                for (int i = 0; i < num; i++) {
                                    if (countStr1 == 0) {
                                        // Zero-pads the address to four hex digits when a new
                                        // block begins: 0x3F0 becomes "03F0".
                                        if (Integer.toString(address1, 16).length() == 1) {
                                            Str1 += "000" + (Integer.toString(address1, 16).toUpperCase());

                                        } else if (Integer.toString(address1, 16).length() == 2) {
                                            Str1 += "00" + (Integer.toString(address1, 16).toUpperCase());

                                        } else if (Integer.toString(address1, 16).length() == 3) {
                                            Str1 += "0" + (Integer.toString(address1, 16).toUpperCase());

                                        } else if (Integer.toString(address1, 16).length() == 4) {
                                            Str1 += (Integer.toString(address1, 16).toUpperCase());

                                        }
                                    }
                                    // S1 data starts at index 8, two hex digits per byte.
                                    Str1 += strLine.substring(8 + i * 2, 10 + i * 2);
                                    address1++;
                                    countStr1++;
                                    // A full block is converted, checksummed and sent at once,
                                    // using the same arithmetic as flushOne.
                                    if (countStr1 == 128) {
                                        for (int j = 0; j < Str1.length() / 2; j++) {
                                            sendBuf[j] = (byte) (Integer.parseInt(Str1.substring(j * 2, j * 2 + 2), 16) & 0xFF);
                                        }
                                        int sum = 0;
                                        for (int m = 0; m < 133; m++) {
                                            sum = sum + sendBuf[m];
                                            if (sum > 127) {
                                                int temp = sum;
                                                temp = temp - 256;
                                                sum = temp;
                                            } else if (sum < -128) {
                                                int temp = sum;
                                                temp = temp + 256;
                                                sum = temp;
                                            }
                                        }
                                        if (sum != -128) {
                                            int temp = sum;
                                            temp = temp ^ 0xFF;
                                            temp = temp + 1;
                                            sum = temp;
                                        }
                                        sendBuf[133] = (byte) sum;
                                        if (! channel.sendData(sendBuf, "06", 100, handler)) {
                                            bf1.close();
                                            burnOk = false;
                                            return;
                                        } else {
                                            Message message = handler.obtainMessage(2, "");
                                            handler.sendMessage(message);
                                        }
                                        Str1 = "500000";
                                        countStr1 = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sends what is left of the last S1 block. With nothing pending it only advances the bar.
        flushOne();

        if (burnOk == true) {
            bf1.close();
        } else {
            bf1.close();
            return;
        }

        //刷入二区
        if ((spFlag2 == true) && (burnOk == true)) {

            // Second pass: re-reads the whole file and acts only on S2 lines. It runs only if the
            // first pass saw such a line and every send so far succeeded.
            FileInputStream fs2 = new FileInputStream(ff);
            bf2 = new BufferedReader(new InputStreamReader(fs2));

            while ((strLine = bf2.readLine()) != null) {
                if (!strLine.equalsIgnoreCase("") && !strLine.equalsIgnoreCase(null)) {
                    line_type = strLine.substring(1, 2);
                    if (line_type.equalsIgnoreCase("2")) {
                        // S2 address is six hex digits from index 4. Realignment below uses the
                        // low byte at 8..10 and the upper four digits at 4..8.
                        line_addr = strLine.substring(4, 10);

                        if (address2 == Integer.parseInt(line_addr, 16)) {
                            address2 = Integer.parseInt(line_addr, 16);
                        } else {
                            if (countStr2 == 0) {
                                flushFirst = true;
                            }

                            if (countStr2 != 0) {
                                int count = 128 - countStr2;
                                // Same gap rule as in the S1 pass.
                                int tempInt = Math.abs(address2 - Integer.parseInt(line_addr, 16));
                                if (tempInt < count) {
                                    for (int i = 0; i < tempInt; i++) {
                                        Str2 += "FF";
                                        countStr2++;
                                        address2++;
                                    }
                                } else {
                                    if (tempInt != count) {
                                        eventFlag = true;
                                        flushFirst = true;
                                    }
                                    int temp1 = 128 - countStr2;
                                    for (int i = 0; i < temp1; i++) {
                                        Str2 += "FF";
                                        countStr2++;
                                        address2++;
                                    }
                                    for (int i = 0; i < Str2.length() / 2; i++) {
                                        sendBuf[i] = (byte) (Integer.parseInt(Str2.substring(i * 2, i * 2 + 2), 16) & 0xFF);
                                    }
                                    int sum = 0;
                                    for (int i = 0; i < 133; i++) {
                                        sum = sum + sendBuf[i];
                                        if (sum > 127) {
                                            int temp = sum;
                                            temp = temp - 256;

                                            sum = temp;
                                        } else if (sum < -128) {
                                            int temp = sum;
                                            temp = temp + 256;
                                            sum = temp;
                                        }
                                    }
                                    if (sum != -128) {
                                        int temp = sum;
                                        temp = temp ^ 0xFF;
                                        temp = temp + 1;
                                        sum = temp;
                                    }
                                    sendBuf[133] = (byte) sum;
                                    if (! channel.sendData(sendBuf, "06", 100, handler)) {
                                        bf2.close();
                                        burnOk = false;
                                        return;
                                    } else {
                                        Message message = handler.obtainMessage(2, "");
                                        handler.sendMessage(message);
                                    }
                                    Str2 = "5000";
                                    countStr2 = 0;
                                }
                            }
                        }
                        if (burnOk == true) {
                            if (flushFirst == true) {
                                if (burnOk == true) {
                                    // Realigns as in the S1 pass: a record at 0x01A2B4 starts its
                                    // block at 0x01A280 with 52 "FF" bytes.
                                    if ((countStr2 == 0) && (!strLine.substring(8, 10).equalsIgnoreCase("00"))
                                            && (!strLine.substring(8, 10).equalsIgnoreCase("80"))) {
                                        if (Integer.parseInt(strLine.substring(8, 10), 16) > 128) {
                                            Str2 += strLine.substring(4, 8) + "80";
                                            for (int i = 0; i < Integer.parseInt(strLine.substring(8, 10), 16) - 128; i++) {
                                                Str2 += "FF";
                                                countStr2++;
                                            }
                                        } else if (Integer.parseInt(strLine.substring(8, 10), 16) > 0 && Integer.parseInt(strLine.substring(8, 10), 16) < 128) {
                                            Str2 += strLine.substring(4, 8) + "00";
                                            for (int i = 0; i < Integer.parseInt(strLine.substring(8, 10), 16); i++) {
                                                Str2 += "FF";
                                                countStr2++;
                                            }
                                        }
                                    }
                                    address2 = Integer.parseInt(strLine.substring(4, 10), 16);
                                }

                                flushFirst = false;
                            }
                            if (burnOk == true) {
                                // Data bytes are the count minus three address bytes and one
                                // checksum byte.
                                int num = Integer.parseInt(strLine.substring(2, 4), 16) - 4;
                                for (int i = 0; i < num; i++) {

                                    if (countStr2 == 0) {
                                        // Zero-pads the address to six hex digits.
                                        if (Integer.toHexString(address2).length() == 1) {
                                            Str2 += "00000" + (Integer.toHexString(address2).toUpperCase());

                                        } else if (Integer.toHexString(address2).length() == 2) {
                                            Str2 += "0000" + (Integer.toHexString(address2).toUpperCase());

                                        } else if (Integer.toHexString(address2).length() == 3) {
                                            Str2 += "000" + (Integer.toHexString(address2).toUpperCase());

                                        } else if (Integer.toHexString(address2).length() == 4) {
                                            Str2 += "00" + (Integer.toHexString(address2).toUpperCase());

                                        } else if (Integer.toHexString(address2).length() == 5) {
                                            Str2 += "0" + (Integer.toHexString(address2).toUpperCase());
                                        } else if (Integer.toHexString(address2).length() == 6) {
                                            Str2 += (Integer.toHexString(address2).toUpperCase());

                                        }
                                    }
                                    // S2 data starts at index 10.
                                    Str2 += strLine.substring(10 + i * 2, 12 + i * 2);
                                    address2++;
                                    countStr2++;

                                    if (countStr2 == 128) {
                                        for (int j = 0; j < Str2.length() / 2; j++) {
                                            sendBuf[j] = (byte) (Integer.parseInt(Str2.substring(j * 2, j * 2 + 2), 16) & 0xFF);
                                        }
                                        int sum = 0;
                                        for (int m = 0; m < 133; m++) {
                                            sum = sum + sendBuf[m];
                                            if (sum > 127) {
                                                int temp = sum;
                                                temp = temp - 256;
                                                sum = temp;
                                            } else if (sum < -128) {
                                                int temp = sum;
                                                temp = temp + 256;
                                                sum = temp;
                                            }
                                        }
                                        if (sum != -128) {
                                            int temp = sum;
                                            temp = temp ^ 0xFF;
                                            temp = temp + 1;
                                            sum = temp;
                                        }
                                        sendBuf[133] = (byte) sum;
                                        if (! channel.sendData(sendBuf, "06", 100, handler)) {
                                            bf2.close();
                                            burnOk = false;
                                            return;
                                        } else {
                                            Message message = handler.obtainMessage(2, "");
                                            handler.sendMessage(message);
                                        }
                                        Str2 = "5000";
                                        countStr2 = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Sends the last partial S2 block, or only advances the bar when it is empty.
            flushTwo();

            if (burnOk == true) {
                bf2.close();
            } else {
                bf2.close();
                return;
            }
        }

        //刷入三区
        if ((spFlag3 == true) && (burnOk == true)) {
            // Third pass: runs only if an S3 line was seen and every earlier send succeeded.
            FileInputStream fs3 = new FileInputStream(ff);
            bf3 = new BufferedReader(new InputStreamReader(fs3));
            while ((strLine = bf3.readLine()) != null) {
                if (!strLine.equalsIgnoreCase("") && !strLine.equalsIgnoreCase(null)) {
                    line_type = strLine.substring(1, 2);
                    if (line_type.equalsIgnoreCase("3")) {

                        // S3 address is eight hex digits from index 4. It is parsed into an int,
                        // so an address of 0x80000000 or above throws NumberFormatException.
                        line_addr = strLine.substring(4, 12);
                        if (address3 == Integer.parseInt(line_addr, 16)) {
                            address3 = Integer.parseInt(line_addr, 16);
                        } else {
                            if (countStr3 == 0) {
                                flushFirst = true;
                            }

                            if (countStr3 != 0) {
                                int count = 128 - countStr3;
                                int tempInt = Math.abs(address3 - Integer.parseInt(line_addr, 16));
                                if (tempInt < count) {
                                    for (int i = 0; i < tempInt; i++) {
                                        Str3 += "FF";
                                        countStr3++;
                                        address3++;
                                    }
                                } else {
                                    if (tempInt != count) {
                                        eventFlag = true;
                                        flushFirst = true;
                                    }
                                    int temp1 = 128 - countStr3;
                                    for (int i = 0; i < temp1; i++) {
                                        Str3 += "FF";
                                        countStr3++;
                                        address3++;
                                    }
                                    for (int i = 0; i < Str3.length() / 2; i++) {
                                        sendBuf[i] = (byte) (Integer.parseInt(Str3.substring(i * 2, i * 2 + 2), 16) & 0xFF);
                                    }
                                    int sum = 0;
                                    for (int i = 0; i < 133; i++) {
                                        sum = sum + sendBuf[i];

                                        if (sum > 127) {
                                            int temp = sum;
                                            temp = temp - 256;
                                            sum = temp;
                                        } else if (sum < -128) {
                                            int temp = sum;
                                            temp = temp + 256;
                                            sum = temp;
                                        }
                                    }
                                    if (sum != -128) {
                                        int temp = sum;
                                        temp = temp ^ 0xFF;
                                        temp = temp + 1;
                                        sum = temp;
                                    }
                                    sendBuf[133] = (byte) sum;
                                    if (! channel.sendData(sendBuf, "06", 100, handler)) {
                                        bf3.close();
                                        burnOk = false;
                                        return;
                                    } else {
                                        Message message = handler.obtainMessage(2, "");
                                        handler.sendMessage(message);
                                    }
                                    Str3 = "50";
                                    countStr3 = 0;
                                }
                            }
                        }
                        if (burnOk == true) {
                            if (flushFirst == true) {
                                if (burnOk == true) {
                                    if ((countStr3 == 0) && (!strLine.substring(10, 12).equalsIgnoreCase("00"))
                                            && (!strLine.substring(10, 12).equalsIgnoreCase("80"))) {
                                        // Realigns with the upper six digits and the low byte at
                                        // 10..12, as in the other passes.
                                        if (Integer.parseInt(strLine.substring(10, 12), 16) > 128) {
                                            Str3 += strLine.substring(4, 10) + "80";
                                            for (int i = 0; i < Integer.parseInt(strLine.substring(10, 12), 16) - 128; i++) {
                                                Str3 += "FF";
                                                countStr3++;
                                            }
                                        } else if (Integer.parseInt(strLine.substring(10, 12), 16) > 0 && Integer.parseInt(strLine.substring(10, 12), 16) < 128) {
                                            Str3 += strLine.substring(4, 10) + "00";

                                            for (int i = 0; i < Integer.parseInt(strLine.substring(10, 12), 16); i++) {
                                                Str3 += "FF";
                                                countStr3++;
                                            }
                                        }
                                    }
                                    address3 = Integer.parseInt(strLine.substring(4, 12), 16);
                                }
                                flushFirst = false;
                            }
                            if (burnOk == true) {

                                // Data bytes are the count minus four address bytes and one
                                // checksum byte.
                                int num = Integer.parseInt(strLine.substring(2, 4), 16) - 5;
                                for (int i = 0; i < num; i++) {
                                    if (countStr3 == 0) {
                                        // Zero-pads the address to eight hex digits.
                                        if (Integer.toHexString(address3).length() == 1) {
                                            Str3 += "0000000" + (Integer.toHexString(address3).toUpperCase());

                                        } else if (Integer.toHexString(address3).length() == 2) {
                                            Str3 += "000000" + (Integer.toHexString(address3).toUpperCase());

                                        } else if (Integer.toHexString(address3).length() == 3) {
                                            Str3 += "00000" + (Integer.toHexString(address3).toUpperCase());

                                        } else if (Integer.toHexString(address3).length() == 4) {
                                            Str3 += "0000" + (Integer.toHexString(address3).toUpperCase());

                                        } else if (Integer.toHexString(address3).length() == 5) {
                                            Str3 += "000" + (Integer.toHexString(address3).toUpperCase());

                                        } else if (Integer.toHexString(address3).length() == 6) {
                                            Str3 += "00" + (Integer.toHexString(address3).toUpperCase());

                                        } else if (Integer.toHexString(address3).length() == 7) {
                                            Str3 += "0" + (Integer.toHexString(address3).toUpperCase());
                                        } else if (Integer.toHexString(address3).length() == 8) {
                                            Str3 += (Integer.toHexString(address3).toUpperCase());
                                        }
                                    }

                                    // S3 data starts at index 12.
                                    Str3 += strLine.substring(12 + i * 2, 14 + i * 2);
                                    address3++;
                                    countStr3++;
                                    if (countStr3 == 128) {
                                        for (int j = 0; j < Str3.length() / 2; j++) {
                                            sendBuf[j] = (byte) (Integer.parseInt(Str3.substring(j * 2, j * 2 + 2), 16) & 0xFF);
                                        }
                                        int sum = 0;
                                        for (int m = 0; m < 133; m++) {
                                            sum = sum + sendBuf[m];

                                            if (sum > 127) {
                                                int temp = sum;
                                                temp = temp - 256;
                                                sum = temp;
                                            } else if (sum < -128) {
                                                int temp = sum;
                                                temp = temp + 256;
                                                sum = temp;
                                            }
                                        }
                                        if (sum != -128) {
                                            int temp = sum;
                                            temp = temp ^ 0xFF;
                                            temp = temp + 1;
                                            sum = temp;
                                        }
                                        sendBuf[133] = (byte) sum;
                                        if (! channel.sendData(sendBuf, "06", 100, handler)) {
                                            bf3.close();
                                            burnOk = false;
                                            return;
                                        } else {
                                            Message message = handler.obtainMessage(2, "");
                                            handler.sendMessage(message);
                                        }
                                        Str3 = "50";
                                        countStr3 = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Sends the last partial S3 block, or only advances the bar when it is empty.
            flushThree();

            if (burnOk == true) {

                bf3.close();
            } else {
                bf3.close();
                return;
            }

        }
    }

    /**
     * Sends the fixed six-byte closing frame after all regions. Like the blocks, its bytes add to
     * 0 modulo 256: 0x50 + 4 * 0xFF + 0xB4 = 1280 = 5 * 256. A false return clears burnOk, which
     * startBurn then checks.
     */
    private void sendEndCommand() throws Exception {
        byte[] sendBuf1 = new byte[6];
        sendBuf1[0] = 0x50;
        sendBuf1[1] = (byte) 0xFF;
        sendBuf1[2] = (byte) 0xFF;
        sendBuf1[3] = (byte) 0xFF;
        sendBuf1[4] = (byte) 0xFF;
        sendBuf1[5] = (byte) 0xB4;
        if (! channel.sendData(sendBuf1, "06", 100, handler)) {
            burnOk = false;
        }
    }

    /**
     * Restores the same starting values as the field initializers and sets burnOk to true. It is
     * called from the burn worker before parsing and from handler code 9 after a failure, so label
     * visibility changes go through runOnUiThread.
     */
    private void resetState() {
        burnOk = true;
        Str1 = "500000";
        Str2 = "5000";
        Str3 = "50";
        countStr1 = 0;
        countStr2 = 0;
        countStr3 = 0;
        address1 = 0;
        address2 = 10000;
        address3 = 1000000;
        firstFlush = false;
        flushFirst = false;
        spFlag2 = false;
        spFlag3 = false;
        eventFlag = false;
        strLine = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                burnText.setVisibility(View.INVISIBLE);
                handshakeText.setVisibility(View.INVISIBLE);
            }
        });
        handshakeProgress.setProgress(0);
        burnProgress.setProgress(0);
        startButton.setClickable(true);
    }

    @Override
    protected int getLayoutId() {
        // Layout whose ids findTitleViews binds.
        return R.layout.activity_burn;
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        infoText = (TextView) findViewById(R.id.tv_info);
        TextView filePathText = (TextView) findViewById(R.id.tv_filepath);
        handshakeText = (TextView) findViewById(R.id.tv_handshake);
        burnText = (TextView) findViewById(R.id.tv_burn);
        warnText = (TextView) findViewById(R.id.tv_warn);
        startButton = (Button) findViewById(R.id.bt_start);

        StyleUtils.changeButton(startButton, 1);

        startButton.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText("SH7132");
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon only finishes the activity; a burn thread that is already running
                // continues.
                BurnSH7132Activity.this.finish();
            }
        });

        handshakeProgress = findViewById(R.id.pb_handshake);
        // Code 1 divides by this maximum to show the handshake percent.
        handshakeProgress.setMax(15);
        handshakeProgress.setProgress(0);
        burnProgress = findViewById(R.id.pb_burn);
        burnProgress.setProgress(0);

        try {
            loadConfig();
        } catch (Exception e) {
            // A loadConfig failure is only printed. The screen still opens, possibly with no poll
            // timer.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == RESULT_OK) {
            startBurn();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.bt_start) {
            final long now = System.currentTimeMillis();
            if ((now - lastClickTime) < 2000) {
                Toast.makeText(this, getString(R.string.retry), Toast.LENGTH_SHORT).show();
                return;
            }
            // Clears any earlier message before a new attempt.
            warnText.setText("");
            Thread connectThread = new Thread() {
                @Override
                public void run() {
                    try {
                        SerialModel mode = new SerialModel(BurnSH7132Activity.this);
                        ISerialPort serialPort = MyApplication.getInstance().getSerialPort();

                        // With a connected port, the mode switches to SerialModel.BPS_19200N81 and
                        // the burn starts from this thread. Otherwise the device list opens so the
                        // user can pick a device.
                        if(serialPort != null && serialPort.getConnectionStatus()) {
                            mode.change(SerialModel.BPS_19200N81);

                            startBurn();
                        } else {
                            //显示设备列表
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(BurnSH7132Activity.this, DeviceListActivity.class);
                                    // Passes the same serial mode on for the connection made
                                    // there.
                                    intent.putExtra("eltype", SerialModel.BPS_19200N81);
                                    startActivityForResult(intent, 1);
                                }
                            });
                        }
                    }catch (Exception e) {
                        // Any exception drops the application's serial port reference, so the next
                        // click goes to the device list, and the text is shown in an alert.
                        MyApplication.getInstance().setSerialPort(null);
                        handler.sendMessage(handler.obtainMessage(80, e.toString()));
                    } finally {
                        // Stamped even after a failure, so the two-second lockout counts from when
                        // this attempt finished.
                        lastClickTime = now;
                    }
                }
            };
            connectThread.start();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Setting idle makes any later pollTask tick do nothing, and cancel stops further ticks. A
        // read already sleeping in readVersion runs on, but its message is dropped because the
        // activity is finishing.
        idle = true;
        if(pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }
}
