/*
 * Burns the H8 controller firmware bundled in the app's assets over the serial link and then reads
 * back the device's version. A click checks the shared serial port, opens the device list when it
 * isn't connected, and starts a worker thread. The worker turns the asset into a text record file,
 * hands the handshake to FirmwareBurn, and streams the records as fixed 134-byte frames through
 * the Transport. The record passes share counters, addresses, hex buffers and the success flag as
 * fields, and resetState must clear them before each run. A Timer task and the main-thread
 * uiHandler carry progress, dialogs and the version read after a good burn.
 */
package com.garrilin.yt.activity.firmware;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager.LayoutParams;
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
import com.garrilin.ytsmartopen.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.burn.BurnProtocol;
import app.comm.DeviceCommand;
import app.database.UniversalDataStore;
import app.device.HtmlText;
import app.device.Y15Model;
import app.device.YtUtils;
import dialog.AlertDialogs;
import dialog.MessageDialog;

import util.NativeHandler;

/**
 * H8 固件烧录活动
 */
public class BurnH8Activity extends LocalMainActivity implements View.OnClickListener {
    private static final String TAG = "YT**BurnH8A";

    private ProgressBar handshakeBar, burnBar;
    /**
     * Holds the MessageDialog most recently shown by messages 30 or 11; messages 4, 8, 9, 12 and
     * 80 cancel it, so a newer dialog replaces the reference to an older one.
     */
    private AlertDialog progressDialog6;
    /**
     * Created once in setupDevice and cancelled in onDestroy; it drives pollTask once a second on
     * its own background thread.
     */
    private Timer pollTimer;
    private TextView handshakeText, burnText, warnText,infoText;
    private Button startButton;
    /**
     * Set by startBurn and cleared in the worker's finally block; volatile because startBurn can
     * run on the click thread or on the main thread after onActivityResult.
     */
    private volatile boolean running;
    /**
     * Written in the click thread's finally block and read on the main thread, so the two-second
     * window counts from when the connection attempt ended, not from the tap.
     */
    private volatile long lastClickTime;
	/**
	 * Phase flag for pollTask: false means the next tick switches the port and enters update mode,
	 * and true means the next tick reads the version.
	 */
	private boolean readingVersion; // 是否正在读取版本
    /**
     * Warning text from FdtTips, filled in setupDevice and shown as HTML in the dialog that
     * message 11 opens while the version is read.
     */
    private String deviceKey;
    /**
     * Hardcoded in setupDevice; enterUpdateMode and readVersion talk to the device only when it
     * matches this exact string.
     */
    private String deviceModel;
    
    /**
     * Runs on the Timer thread as the first poll phase after a good burn: it reconfigures the
     * shared port and waits 100 ms before the first read. Any exception leaves readingVersion
     * false, so the next tick tries again.
     */
    private void enterUpdateMode() throws Exception {
    	if("MPUA/U8".equals(deviceModel)) {
    		new SerialModel(this).change(SerialModel.BPS_57600E81);
    		Thread.sleep(100);
    		Y15Model.readH8Info(false);
    	} 
	}
    
    /**
     * Second poll phase. It waits ten seconds, then runs the sync, detect and read calls with 10
     * ms pauses between them. Because Timer runs its tasks one at a time on a single thread, the
     * later ticks queue behind this sleep and don't overlap it.
     */
    private void readVersion() throws Exception {
    	//等待重启之后读取版本
		Thread.sleep(10000);
		// Stays null when the model doesn't match, and the dialog then shows the text "null".
		String version = null;
		if("MPUA/U8".equals(deviceModel)) {
			DeviceCommand.syncAfterReset();
			Thread.sleep(10);
			DeviceCommand.detectPcbType();

			Thread.sleep(10);
			version = Y15Model.readH8Info(true).getString("name");//读取设备版本
			// Drops the first five characters only when the name is longer than five, so
			// "xxxxx123" becomes "123", while a five-character name is kept whole.
			if(version!=null&&version.length()>5) version = version.substring(5);
		} 
		
		Thread.sleep(100);
		// Setting idle before posting ends the cycle: later ticks return at once until message 3
		// starts a new one.
		idle = true;
		uiHandler.sendMessage(uiHandler.obtainMessage(12, "读取版本："+version));
	}
    
	/**
	 * Starts true so the poll timer does nothing until a burn finishes; message 3 clears it and
	 * readVersion or its failure sets it again.
	 */
	private boolean idle = true;
	/**
	 * Scheduled once in setupDevice. A TimerTask can't be scheduled a second time, so setupDevice
	 * must not run twice on the same instance.
	 */
	TimerTask pollTask = new TimerTask() {
		@Override
		public void run() {
			// Read from the Timer thread and written from the main thread and the Timer thread;
			// the field isn't volatile.
			if(idle) return;
			// Brace-less if/else whose branches are the two try statements that follow: version
			// read when true, update-mode entry when false.
			if(readingVersion)//读取版本
				try {
					readVersion();
				} catch (Exception e) {
					// A failed read ends the cycle and reports the exception text in an alert; it
					// doesn't retry.
					idle = true;
					uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
				}
			else
				try {
					enterUpdateMode();
					// Set only after enterUpdateMode returns normally, so the version read happens
					// on the following tick, about one second later.
					readingVersion = true;
				} catch (Exception e) {
					readingVersion = false;
				}
		}
	};
    
    /**
     * Bound to the main looper so that every view change posted from the worker, click and Timer
     * threads runs on the UI thread. The what codes work as a small protocol: 1/2 progress, 3
     * done, 4 file ready, 6 link ready, 8/9 warnings, 11/12 version dialogs, 30/31 button lock and
     * unlock, 80 alert.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after finish() so no dialogs or views are touched on a
            // closing activity.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            // Any exception while updating the views is logged and swallowed, so a bad message
            // can't crash the main thread.
            try {
                switch (msg.what) {
                // arg1 is taken as the raw handshake progress out of the max of 100 set in
                // findTitleViews; "%2.00f" gives a whole percent, so 37 becomes "37%".
                case 1:
                    handshakeBar.setProgress(msg.arg1);
                    handshakeText.setText(String.format(
                            Locale.getDefault(), "%2.00f",
                            (float) handshakeBar.getProgress()
                                    / handshakeBar.getMax() * 100.0F)
                            + "%");
                    break;
                // Each accepted frame posts one of these. Integer division rounds down, so 23
                // steps of a 115 max shows "20%".
                case 2:
                    burnBar.incrementProgressBy(1);
                    burnText.setText(burnBar.getProgress() * 100
                            / burnBar.getMax() + "%");
                    break;
                // Posted after the firmware file is written; it closes the "processing" dialog
                // from message 30 and shows the handshake percentage.
                case 4:
                	if (progressDialog6 != null) {
                        progressDialog6.cancel();
                    }
                	handshakeText.setText("0%");
                    handshakeText.setVisibility(View.VISIBLE);
                    Toast.makeText(BurnH8Activity.this,
                            R.string.file_ok, Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                	burnText.setVisibility(TextView.VISIBLE);
                    Toast.makeText(BurnH8Activity.this,
                            R.string.comm_ok, Toast.LENGTH_SHORT).show();
                    break;
                // Success path: it fills the bar even when fewer steps arrived than the estimated
                // max.
                case 3:
                	burnText.setText("100%");
                    burnBar.setProgress(burnBar.getMax());
                    
                    // Clearing readingVersion before idle makes the next poll tick start at
                    // enterUpdateMode, not at the version read.
                    readingVersion = false;
                    idle = false;//初始读取版本
                    // Opens the warning dialog at once; message 12 later cancels it when the
                    // version arrives.
                    uiHandler.sendMessage(uiHandler.obtainMessage(11));
                    
                    Toast.makeText(BurnH8Activity.this,
                            R.string.update_ok, Toast.LENGTH_SHORT).show();
                    break;
                // Shows the version text from readVersion; both callbacks are empty, so the dialog
                // just closes.
                case 12:
                    if (progressDialog6 != null) {
                        progressDialog6.cancel();
                    }
                    AlertDialogs.show(
                            BurnH8Activity.this,
                            YtUtils.getMessageText(msg),
                            getString(R.string.confirm), null,
                            new AlertDialogs.DialogCallback() {
                                @Override
                                public void clickPositive() {
                                }

                                @Override
                                public void clickNegative() {
                                }
                            });
                    break;
                // Locks the start button during the burn; message 31 from startBurn's finally
                // block unlocks it.
                case 30:
                	progressDialog6 = MessageDialog.show(
                            BurnH8Activity.this,
                            "文件处理中，请等待...",
                            new MessageDialog.CancelListener() {
                                @Override
                                public void clickNegative() {                    
                                }
                            });
                	startButton.setEnabled(false);
                	StyleUtils.changeButton(startButton, 0);
                	break;
                // deviceKey can hold markup, so it goes through Html.fromHtml, and a missing tip
                // shows the literal "null".
                case 11:
                	progressDialog6 = MessageDialog.show(
                            BurnH8Activity.this,
                            TextUtils.isEmpty(deviceKey) ? "null"
                                    : Html.fromHtml(deviceKey),
                            new MessageDialog.CancelListener() {
                                @Override
                                public void clickNegative() {                    
                                }
                            });
                    break;
                // Final failure of a burn: it shows the wrapped error and clears the record state
                // so the next attempt starts fresh.
                case 9:
                    if (progressDialog6 != null) {
                        progressDialog6.cancel();
                    }
                    warnText.setText(YtUtils
                            .getMessageText(msg));
                    // resetState also hides both percentage labels and zeroes the bars, so the
                    // error text is what stays visible.
                    resetState();
                    break;
                // Like 9 but keeps the current progress and state.
                case 8:
                    if (progressDialog6 != null) {
                        progressDialog6.cancel();
                    }
                    warnText.setText(YtUtils
                            .getMessageText(msg));
                    break;
                // Alert for connection failures and version-read exceptions; the dialog has no
                // follow-up action.
                case 80:
                	if (progressDialog6 != null) {
                        progressDialog6.cancel();
                    }
                	AlertDialogs.show(
                            BurnH8Activity.this,
                            YtUtils.getMessageText(msg),
                            getString(R.string.confirm), null,
                            new AlertDialogs.DialogCallback() {
                                @Override
                                public void clickPositive() {
                                }

                                @Override
                                public void clickNegative() {
                                }
                            });
                    break;
                // Sent from startBurn's finally block, so the button comes back whether the burn
                // succeeded or failed.
                case 31:
                	startButton.setEnabled(true);
                	StyleUtils.changeButton(startButton, 1);
                	break;
                default:
                    break;
                }
            } catch (Exception e) {
                LogModel.printLog("YT**BurnH8A", e);
            }
        }
    };
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_burn;
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();

        // Keeps the screen on for the whole activity, so the display doesn't sleep during a burn
        // that can take minutes.
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        infoText = (TextView) findViewById(R.id.tv_info);
        TextView filePathText = (TextView) findViewById(R.id.tv_filepath);
        
        handshakeText = (TextView) findViewById(R.id.tv_handshake);
        burnText = (TextView) findViewById(R.id.tv_burn);
        warnText = (TextView) findViewById(R.id.tv_warn);
        startButton = (Button) findViewById(R.id.bt_start);
        StyleUtils.changeButton(startButton, 1);
        startButton.setOnClickListener(this);
        
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("H8");
        ImageView imageView = (ImageView) findViewById(R.id.iv_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        handshakeBar = (ProgressBar) findViewById(R.id.pb_handshake);
        handshakeBar.setMax(100);
        handshakeBar.setProgress(0);
        burnBar = (ProgressBar) findViewById(R.id.pb_burn);
        // The burn bar's max is set only in startBurn, once the firmware file size is known.
        burnBar.setProgress(0);
    	
    	try {
			// Failures here are only logged, so the page still opens without the step guide.
			setupDevice(); //操作提示，操作注意
		} catch (Exception e) {
			LogModel.printLog("YT**BurnH8A", e);
		}
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from onClick's device-list launch; a cancelled pick doesn't start a
        // burn.
        if (requestCode == 1 && resultCode == RESULT_OK) { // 连接成功返回

        	startBurn();
        } 
    }
    
    /**
     * Must run once per instance: it schedules the shared pollTask, fixes the device model, and
     * loads the step guide and warning text for that model.
     */
    private void setupDevice() {

		this.pollTimer = new Timer();
		// First tick after one second, then a fixed one-second delay between the end of one run
		// and the start of the next.
		this.pollTimer.schedule(pollTask, 1000l, 1000l);
    	
		deviceModel = "MPUA/U8";
    	
        String macAddress = MyApplication.getInstance().getManufacturer();
        // Looks up a value from the stored manufacturer string; both FdtTips calls receive it.
        String fdt = YtUtils.getSpecValue(activity, macAddress);
		
        String tip = null;
		if("MPUA/U8".equals(deviceModel)) {
        	tip = FdtTips.getStepGuide(14, fdt);
        	deviceKey = FdtTips.getWarningTip(14, fdt);
        } 
		
        // An empty or null tip leaves the layout's default info text in place.
        if(!TextUtils.isEmpty(tip)) infoText.setText(HtmlText.fromHtml(tip));
	}
    
    /**
     * Shared result flag for the record passes: resetState sets it true, and checkStatus, the
     * frame senders and finishBurn clear it on any failed reply.
     */
    private boolean success;
    
    /**
     * Only the start button is handled here; the back arrow has its own listener set in
     * findTitleViews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_start:
        	long curClickTime = System.currentTimeMillis();
        	// Taps within two seconds of the last finished attempt only show a retry toast;
        	// lastClickTime starts at 0, so the first tap always passes.
        	if(curClickTime-lastClickTime<2000) {
        		Toast.makeText(this, this.getString(R.string.retry), Toast.LENGTH_SHORT).show();
        		return;
        	}
        	// Clears the previous error text before the new attempt.
        	warnText.setText(""); //点击时清空错误描述
        	// The port check and baud change run off the main thread, so a slow or hanging port
        	// doesn't freeze the page.
        	new Thread() {
        		@Override
                public void run() {
        			try {
	    				//作为异步线程，如果连接设备不成功不会卡死整个页面
	    				SerialModel serialController = new SerialModel(BurnH8Activity.this);
	    				ISerialPort serialPort = MyApplication.getInstance().getSerialPort();
	    				// With a live port, the burn starts straight from this thread; otherwise
	    				// the device list opens on the main thread and onActivityResult resumes
	    				// the flow.
	    				if(serialPort != null && serialPort.getConnectionStatus()) {
	    					// Switches the port to 19200 N81, the rate that step 2 of startBurn
	    					// passes to FirmwareBurn.
	    					serialController.change(SerialModel.BPS_19200N81);
	    					startBurn();
	    				}
	    				else uiHandler.post(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(BurnH8Activity.this, DeviceListActivity.class);
								// Passes the same line setting to the device list so the port it
								// opens matches the rate used by the burn.
								intent.putExtra("eltype", SerialModel.BPS_19200N81);
								startActivityForResult(intent, 1); // requestCode == 1
							}
	        			});
        			} catch (Exception e) {
        				LogModel.printLog("YT**BurnH8A", e);
        				// Dropping the shared port after any failure forces the next tap through
        				// the device list to reconnect.
        				MyApplication.getInstance().setSerialPort(null); // 连接失败要删除单例设备
        				uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
        			} finally {
        				// Runs after startBurn has launched its own thread, so it marks the end of
        				// the connection attempt, not the end of the burn.
        				lastClickTime = curClickTime;
        			}
        		}
        	}.start();
            break;
        default:
            break;
        }
	}
    
    /**
     * Can be entered from the click thread or the main thread. It refuses a second run while one
     * is active, then does all its work on a new thread: it prepares the firmware file, runs the
     * handshake, streams the records, sends the closing frame, and finally cleans up.
     */
    private void startBurn() {
    	// The toast goes through runOnUiThread because this check may be running on the click
    	// thread.
    	if(running) { 
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(BurnH8Activity.this, BurnH8Activity.this.getString(R.string.retry), Toast.LENGTH_SHORT).show();
    			}
    		});
    		return;
    	}
    	
		// Cleared only in the worker's finally block, so the guard holds for the whole burn,
		// including the record passes.
		running = true;
		
		// A failed usage record is only logged and doesn't stop the burn.
		try {
			UniversalDataStore
				.saveUniversalData("1000",
						MyApplication.getInstance().getDeviceNo(),
						"H8 烧录" + TAG);
		} catch (Exception e) {
			LogModel.printLog(TAG, e);
		}
		
		new Thread() {
			public void run() {
				try {
				    
					// Shows the processing dialog and locks the button before any file work.
					uiHandler.sendMessage(uiHandler.obtainMessage(30));
	
					// step 1. load and convert mot file to hex, write to file.
					try {
						// Must run before processHexFile, because the record passes continue from
						// whatever counters, addresses and buffers the previous run left.
						resetState();
						Thread.sleep(100);
						LogModel.i(TAG, "1");
						// Step 1: reads the bundled firmware bytes and hands them to the native
						// parser, which returns the record text that is written to a file below.
						byte[] mot = YtUtils.readAssetBytes("MPASF3R14000.mot", BurnH8Activity.this);
						
						// native parse
						String hex = NativeHandler.parseMOT(BurnH8Activity.this, mot);
					
		                // Fixed path inside the app's private data folder; mkdirs creates it on
		                // first use.
		                File fileDir = new File("/data/data/com.garrilin.ytsmartopen/databases/YTFiles/");
	                    if (!fileDir.exists()) {
	                        fileDir.mkdirs();
	                    }
	                    // The same file is read up to three times by processHexFile, and the
	                    // finally block below deletes it.
	                    firmwareFile = new File(fileDir, "U8");
						BurnProtocol.writeFirmwareFile(
						        firmwareFile, hex, BurnH8Activity.this);
						
						// The estimate that follows gives one bar step per 350 file bytes plus 15,
						// so a 35,000-byte file gets a max of 115; actual steps are frames sent
						// plus the closing frame.
						LogModel.i(TAG, "2");
						
						// 用于进度更新
						burnBar.setMax((int) (firmwareFile.length() / 350L + 15L));
				        uiHandler.sendMessage(uiHandler.obtainMessage(4, ""));
					} catch (Exception e) {
						// Any step-1 failure is rethrown with the file-error text so the outer
						// catch can show it as a message-9 warning.
						throw new Exception(e.toString() +
						        BurnH8Activity.this.getString(R.string.enter) +
						        BurnH8Activity.this.getString(R.string.file_error));
					}
					// step 2. burn hex file and finish update
					try {
					    // Step 2: a new channel for each burn; processHexFile, checkStatus and
					    // finishBurn all send through this field.
					    transport = new FdtSerialChannel();
		                // Handshake at 19200 baud through the unshown FirmwareBurn; the handler is
		                // passed along, and message 1 is the one code that takes its progress
		                // value from arg1.
		                FirmwareBurn.burn(19200, uiHandler, transport, false);
		                uiHandler.sendMessage(uiHandler.obtainMessage(6, ""));

						// Streams every record in up to three passes; a failed reply clears
						// success without throwing, hence the check after it.
						processHexFile();
			            if (!success) {
			                throw new Exception(
			                        BurnH8Activity.this.getString(R.string.fdt_failed));
			            }

		                LogModel.i(TAG, "009");
		                // The closing frame is sent only when every record frame was accepted.
		                finishBurn();
		                if (!success) {
		                    throw new Exception(
		                            BurnH8Activity.this.getString(R.string.fdt_failed));
		                }
		                
		                // Message 3 also arms the poll timer to read the device version.
		                uiHandler.sendMessage(uiHandler.obtainMessage(3, ""));
					} catch (Exception e) {
					    LogModel.printLog(TAG, e);
						// Wraps step-2 errors, including the fdt_failed cases thrown above, with
						// the reset-and-retry hint.
						throw new Exception(e.toString() +
						        BurnH8Activity.this.getString(R.string.enter) + 
						        BurnH8Activity.this.getString(R.string.reset_try_again));
					}
				} catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    // Every failure ends here, and message 9 shows the text and resets the record
                    // state.
                    uiHandler.sendMessage(uiHandler.obtainMessage(9, e.toString()));
				} finally {
				    running = false;
				    if (firmwareFile != null && firmwareFile.exists()) {
				        // The firmware file is deleted even on failure, so no converted image
				        // stays on disk between runs.
				        firmwareFile.delete();
				    }
				    uiHandler.sendMessage(uiHandler.obtainMessage(31));
				}
			}
		}.start();
    }
    
    /**
     * One reader for each pass over the firmware file; each is closed on every early return inside
     * its own pass.
     */
    BufferedReader dataReader, segment2Reader, segment3Reader;
    /**
     * One frame is 133 payload bytes plus a checksum byte: 3 header + 2 address + 128 data for the
     * first pass, 2 + 3 + 128 for the second, and 1 + 4 + 128 for the third.
     */
    byte[] frameBuffer = new byte[134];
    /**
     * Each pass's frame starts from its fixed prefix; address hex and data hex are then appended
     * until 128 data bytes are gathered.
     */
    String dataHex = "500000", segment2Hex = "5000" ,segment3Hex = "50";
    /**
     * Count is the data bytes in the current frame (0 to 128), and the address fields hold the
     * next expected record address for each pass; resetState puts these exact starting values
     * back.
     */
    int dataCount = 0, segment2Count = 0, segment3Count = 0, dataAddress = 0, address2 = 10000, address3 = 1000000;
    /**
     * segmentStart asks for a status check and a new frame address before the next data byte;
     * hasSegment2 and hasSegment3 are set in the first pass and decide whether the later passes
     * run.
     */
    Boolean unusedFlag = false, segmentStart = false, hasSegment2 = false, hasSegment3 = false, gapFlag = false;
    
    /**
     * Shared by all three passes and the helpers; resetState sets it back to null.
     */
    String currentLine = null;
	private File firmwareFile;
    private Transport transport;
    
    /**
     * Reads the record file once for lines of type 1, and again for types 2 and 3 if the first
     * pass found any. Bytes are packed into 128-byte frames at aligned addresses, with gaps filled
     * with FF. Each frame gets a two's-complement checksum and is sent, and the leftover partial
     * frame of each pass is flushed by its write helper. Failures clear success and return early,
     * so callers must check the flag.
     */
    private void processHexFile() throws Exception {
        FileInputStream dataInputStream = new FileInputStream(firmwareFile);
        dataReader = new BufferedReader(new InputStreamReader(dataInputStream));
        
        // Lines are handled in file order, and the frame state persists across lines, so a frame
        // can hold bytes from several records.
        while ((currentLine = dataReader.readLine()) != null) {
            
            // Skips blank lines; any other line is indexed by fixed character positions, so one
            // shorter than the fields it uses throws and aborts the burn.
            if ((!currentLine.equalsIgnoreCase("")) && 
                (!currentLine.equalsIgnoreCase(null))) {
                
                // The second character is the record type, and types 2 and 3 are only noted in
                // this pass; lines of any other type are ignored.
                if (currentLine.substring(1, 2).equalsIgnoreCase("2")) {
                    hasSegment2 = true;
                    
                } else if (currentLine.substring(1, 2).equalsIgnoreCase("3")) {
                    hasSegment3 = true;
                    
                } else if (currentLine.substring(1, 2).equalsIgnoreCase("1")) {
                    
                    // Chars 4-7 are the four-hex-digit address. A mismatch with the next expected
                    // address means this record doesn't continue the current frame's bytes.
                    if (dataAddress != Integer.parseInt(currentLine.substring(4, 8),16)) {
                        
                        // With an empty frame, a mismatch only asks for a fresh start at this
                        // record's address.
                        if (dataCount == 0) {
                            segmentStart = true;
                        }
                        
                        if (dataCount == 0) {
                            // do nothing
                        } else {
                            // The distance is taken as an absolute value and compared with the
                            // free room in the frame.
                            int gap = Math.abs(dataAddress - Integer.parseInt(currentLine.substring(4, 8),16));
                            int fill = 128 - dataCount;
                            // A small gap stays inside the current frame: for example, 100 bytes
                            // held with the next expected address 0x1064 and a record at 0x1070
                            // adds 12 FF bytes and continues.
                            if (gap < fill) {
                                for (int i = 0; i < gap; i++ ) {
                                    dataHex += "FF";
                                    dataCount++;
                                    dataAddress++;
                                }
                            } else {
                                // When the gap exactly fills the frame (100 bytes held, record at
                                // 0x1080), the next frame simply continues at that address; any
                                // larger gap needs a new frame address.
                                if (gap != fill) {
                                    gapFlag = true;
                                    segmentStart = true;
                                }
                                // Pads the frame to 128 data bytes so it can be sent before the
                                // jump.
                                for (int i = 0 ; i < fill; i++) {
                                    dataHex += "FF";
                                    dataCount++;
                                    dataAddress++;
                                }
                                // Turns the hex string into bytes; a full first-pass frame is 266
                                // hex characters, which fills 133 bytes.
                                for (int i = 0; i < dataHex.length()/2; i++) {
                                    frameBuffer[i] = (byte)(Integer.parseInt(dataHex.substring(2*i,  2*i + 2),16)&0xFF);
                                }
                                // Adds the first 133 bytes as signed values and folds the total
                                // back into -128..127 after each step, keeping it the byte sum
                                // modulo 256.
                                int sum = 0;
                                for (int i = 0; i < 134 - 1; i++) {
                                    sum += frameBuffer[i];
                                    if (sum > 127) {
                                        sum -= 256;
                                    } else if (sum < -128) {
                                        sum += 256;
                                    }
                                }
                                // Negates the sum in two's complement so all 134 bytes total 0
                                // modulo 256: a sum of 5 gives the byte 0xFB. -128 is its own
                                // negation and is kept as is.
                                if (sum != -128) {
                                    sum = sum^255;
                                    sum = sum + 1;
                                }
                                frameBuffer[134 -1] = (byte) sum;
                                // The frame is accepted only when sendData reports the expected
                                // "06" reply; otherwise the reader is closed and the pass stops
                                // with success false.
                                transport.readResponse(frameBuffer, frameBuffer.length, 100, uiHandler);
                                if (!transport.sendData(frameBuffer, "06", 100, uiHandler)) {
                                    dataReader.close();
                                    success = false;
                                    return;
                                } else {
                                    // One progress step per accepted frame.
                                    Message message = uiHandler.obtainMessage(2, "");
                                    uiHandler.sendMessage(message);
                                }
                                // Starts the next frame with the prefix only; the address is added
                                // when its first data byte is appended.
                                dataHex = "500000";
                                dataCount = 0;
                            }
                        }
                    } 
                    
                    // success can only be false here if a check or send failed earlier; every such
                    // path has already returned.
                    if (success) {
                    
                        if (segmentStart) {
                            
                            // Every new frame address is preceded by a status query; a reply other
                            // than the two accepted strings stops the pass.
                            checkStatus();
                            if (!success) {
                                dataReader.close();
                                return;
                            }
                            
                            // Only a frame that is still empty is aligned; a small gap padded
                            // earlier left bytes in the frame and no new address is needed.
                            if (dataCount == 0) {
                                // Chars 6-7 are the low address byte. Unless it is 00 or 80, the
                                // frame is moved down to the nearest 128-byte boundary and the
                                // bytes before the record are filled with FF.
                                if ((!currentLine.substring(6,8).equalsIgnoreCase("00")) && (!currentLine.substring(6,8).equalsIgnoreCase("80"))) {
                                    // Above 128: record 0x12A0 writes frame address "1280" and 32
                                    // FF bytes, so the record's first byte lands at offset 32.
                                    if (Integer.parseInt(currentLine.substring(6,8), 16) > 128) {
                                        
                                        dataHex += currentLine.substring(4, 6) + "80";
                                        
                                        for (int i = 0; i < Integer.parseInt(currentLine.substring(6,8), 16) - 128; i++) {
                                            dataHex += "FF";
                                            dataCount++;
                                        }
                                    } else if ((Integer.parseInt(currentLine.substring(6,8), 16) > 0) && (Integer.parseInt(currentLine.substring(6,8), 16) < 128) ) {
                                        
                                        // Below 128: record 0x1234 writes frame address "1200" and
                                        // 52 FF bytes.
                                        dataHex += currentLine.substring(4, 6) + "00";
                                        
                                        for (int i = 0; i < Integer.parseInt(currentLine.substring(6,8), 16); i++) {
                                            dataHex += "FF";
                                            dataCount++;
                                        }
                                        
                                    }
                                }
                            }
                            // The next expected address is the record's own address; the alignment
                            // padding advanced only the frame count, not the address.
                            dataAddress = Integer.parseInt(currentLine.substring(4, 8), 16);
                            segmentStart = false;
                        }
                        // Chars 2-3 are the byte count; minus 2 address bytes and 1 checksum byte
                        // it gives the data bytes, which start at char 8.
                        for (int i = 0; i < Integer.parseInt(currentLine.substring(2,4), 16) - 3; i++) {
                            // An empty frame gets its start address written first, padded to four
                            // hex digits: 0x1A0 becomes "01A0".
                            if (dataCount == 0) {
                                if (Integer.toHexString(dataAddress).length() == 1) {
                                    dataHex += "000" + Integer.toHexString(dataAddress).toUpperCase(Locale.getDefault());
                                } else if (Integer.toHexString(dataAddress).length() == 2) {
                                    dataHex += "00" + Integer.toHexString(dataAddress).toUpperCase(Locale.getDefault());
                                } else if (Integer.toHexString(dataAddress).length() == 3) {
                                    dataHex += "0" + Integer.toHexString(dataAddress).toUpperCase(Locale.getDefault());
                                } else if (Integer.toHexString(dataAddress).length() == 4) {
                                    dataHex += Integer.toHexString(dataAddress).toUpperCase(Locale.getDefault());
                                }
                            }
                            dataHex += currentLine.substring(8 + 2*i, 8 + 2*i + 2);
                            dataAddress++;
                            
                            dataCount++;
                            // At 128 data bytes the frame is complete and is checksummed and sent
                            // at once.
                            if (dataCount == 128) {
                                
                                for (int j = 0; j < dataHex.length()/2; j++) {
                                    frameBuffer[j] = (byte)(Integer.parseInt(dataHex.substring(2*j,  2*j + 2),16)&0xFF);
                                }
                                
                                int sum = 0;
                                for (int k = 0; k < 134 - 1; k++) {
                                    sum += frameBuffer[k];
                                    if (sum > 127) {
                                        sum -= 256;
                                    } else if (sum < -128) {
                                        sum += 256;
                                    }
                                }
                                if (sum != -128) {
                                    sum = sum^255;
                                    sum = sum + 1;
                                }
                                frameBuffer[134 -1] = (byte) sum;
                                
                                // Same reply check as the gap path above; a rejected frame stops
                                // the pass.
                                transport.readResponse(frameBuffer, frameBuffer.length, 100, uiHandler);
                                if (!transport.sendData(frameBuffer, "06", 100, uiHandler)) {
                                    dataReader.close();
                                    success = false;
                                    return;
                                } else {
                                    Message message = uiHandler.obtainMessage(2, "");
                                    uiHandler.sendMessage(message);
                                }
                                dataHex = "500000";
                                dataCount = 0;
                            }
                        }
                    }
                }
            }
        }
        
        // Sends the last partial frame, padded with FF, or only a progress step if nothing is
        // pending.
        writeDataSegment();
        if (!success) {
            dataReader.close();
            return;
        }
        dataReader.close();
        
        // Second pass over the same file, only when the first pass saw type-2 lines. Addresses
        // here are six hex digits at chars 4-9, and the frame prefix is shorter by one byte to
        // make room.
        if (hasSegment2) {
            
            // A failed first pass has already returned above, so this only guards direct changes
            // to the flow.
            if (!success) return;
            FileInputStream segment2InputStream = new FileInputStream(firmwareFile);
            segment2Reader = new BufferedReader(new InputStreamReader(segment2InputStream));
            
            while ((currentLine = segment2Reader.readLine()) != null) {
                
                if ((!currentLine.equalsIgnoreCase("")) && 
                        (!currentLine.equalsIgnoreCase(null))) {
                
                    // Only type-2 lines are packed in this pass; all others are skipped.
                    if (currentLine.substring(1, 2).equalsIgnoreCase("2")) {
                        
                        // Compares with the six-digit address; the starting value 10000 (decimal)
                        // only matters for the first record, where the frame is still empty.
                        if (address2 != Integer.parseInt(currentLine.substring(4, 10),16)) {
                            
                            if (segment2Count == 0) {
                                segmentStart = true;
                            }
                            
                            if (segment2Count == 0) {
                                // do nothing
                            } else {
                                // Same gap rule as the first pass, with the same 128-byte frame
                                // size.
                                int gap = Math.abs(address2 - Integer.parseInt(currentLine.substring(4, 10),16));
                                int fill = 128 - segment2Count;
                                if (gap < fill) {
                                    for (int i = 0; i < gap; i++ ) {
                                        segment2Hex += "FF";
                                        segment2Count++;
                                        address2++;
                                    }
                                } else {
                                    // A larger gap than the free room sends this frame padded and
                                    // asks for a new aligned frame address.
                                    if (gap != fill) {
                                        gapFlag = true;
                                        segmentStart = true;
                                    }
                                    for (int i = 0 ; i < fill; i++) {
                                        segment2Hex += "FF";
                                        segment2Count++;
                                        address2++;
                                    }
                                    // Byte conversion and checksum work as in the first pass; the
                                    // shorter prefix plus the longer address keeps the frame at
                                    // 133 bytes before the checksum.
                                    for (int i = 0; i < segment2Hex.length()/2; i++) {
                                        frameBuffer[i] = (byte)(Integer.parseInt(segment2Hex.substring(2*i,  2*i + 2),16)&0xFF);
                                    }
                                    int sum = 0;
                                    for (int i = 0; i < 134 - 1; i++) {
                                        sum += frameBuffer[i];
                                        if (sum > 127) {
                                            sum -= 256;
                                        } else if (sum < -128) {
                                            sum += 256;
                                        }
                                    }
                                    if (sum != -128) {
                                        sum = sum^255;
                                        sum = sum + 1;
                                    }
                                    frameBuffer[134 -1] = (byte) sum;
                                    
                                    // In this pass the frame is accepted only when readResponse
                                    // itself returns "06"; any other reply stops the pass with
                                    // success false.
                                    if (!transport.readResponse(frameBuffer, frameBuffer.length, 100, uiHandler).equals("06")) {
                                        segment2Reader.close();
                                        success = false;
                                        return;
                                    } else {
                                        Message message = uiHandler.obtainMessage(2, "");
                                        uiHandler.sendMessage(message);
                                    }
                                    // Resets to the two-byte prefix for the next frame.
                                    segment2Hex = "5000";
                                    segment2Count = 0;
                                }
                            }
                        } 
                        
                        if (success) {
                        
                            if (segmentStart) {
                                
                                // A status query comes before each new frame address, just as in
                                // the first pass.
                                checkStatus();
                                if (!success) {
                                    segment2Reader.close();
                                    return;
                                }
                                
                                // The low address byte is chars 8-9; the frame address is chars
                                // 4-7 plus "80" or "00", padded with FF up to the record's offset.
                                if (segment2Count == 0) {
                                    if ((!currentLine.substring(8,10).equalsIgnoreCase("00")) && (!currentLine.substring(8,10).equalsIgnoreCase("80"))) {
                                        if (Integer.parseInt(currentLine.substring(8,10), 16) > 128) {
                                            
                                            // For example, record 0x0123A0 writes "012380" and 32
                                            // FF bytes.
                                            segment2Hex += currentLine.substring(4, 8) + "80";
                                            
                                            for (int i = 0; i < Integer.parseInt(currentLine.substring(8,10), 16) - 128; i++) {
                                                segment2Hex += "FF";
                                                segment2Count++;
                                            }
                                        } else if ((Integer.parseInt(currentLine.substring(8,10), 16) > 0) && (Integer.parseInt(currentLine.substring(8,10), 16) < 128) ) {
                                            
                                            // For example, record 0x012334 writes "012300" and 52
                                            // FF bytes.
                                            segment2Hex += currentLine.substring(4, 8) + "00";
                                            
                                            for (int i = 0; i < Integer.parseInt(currentLine.substring(8,10), 16); i++) {
                                                segment2Hex += "FF";
                                                segment2Count++;
                                            }
                                            
                                        }
                                    }
                                }
                                // The next expected address becomes this record's six-digit
                                // address.
                                address2 = Integer.parseInt(currentLine.substring(4, 10), 16);
                                segmentStart = false;
                            }
                            // Data bytes are the byte count minus 3 address bytes and 1 checksum
                            // byte, starting at char 10.
                            for (int i = 0; i < Integer.parseInt(currentLine.substring(2,4), 16) - 4; i++) {
                                // An empty frame gets its start address padded to six hex digits
                                // before its first data byte.
                                if (segment2Count == 0) {
                                    if (Integer.toHexString(address2).length() == 1) {
                                        segment2Hex += "00000" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address2).length() == 2) {
                                        segment2Hex += "0000" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address2).length() == 3) {
                                        segment2Hex += "000" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address2).length() == 4) {
                                        segment2Hex += "00" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address2).length() == 5) {
                                        segment2Hex += "0" + Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    } else if (Integer.toHexString(address2).length() == 6) {
                                        segment2Hex += Integer.toHexString(address2).toUpperCase(Locale.getDefault());
                                    }
                                }
                                segment2Hex += currentLine.substring(10 + 2*i, 10 + 2*i + 2);
                                address2++;
                                
                                segment2Count++;
                                // A full frame is sent as soon as its 128th byte arrives.
                                if (segment2Count == 128) {
                                    
                                    for (int j = 0; j < segment2Hex.length()/2; j++) {
                                        frameBuffer[j] = (byte)(Integer.parseInt(segment2Hex.substring(2*j,  2*j + 2),16)&0xFF);
                                    }
                                    
                                    int sum = 0;
                                    for (int k = 0; k < 134 - 1; k++) {
                                        sum += frameBuffer[k];
                                        if (sum > 127) {
                                            sum -= 256;
                                        } else if (sum < -128) {
                                            sum += 256;
                                        }
                                    }
                                    if (sum != -128) {
                                        sum = sum^255;
                                        sum = sum + 1;
                                    }
                                    frameBuffer[134 -1] = (byte) sum;
                                    
                                    // Same readResponse reply check as the gap path of this pass.
                                    if (!transport.readResponse(frameBuffer, frameBuffer.length, 100, uiHandler).equals("06")) {
                                        segment2Reader.close();
                                        success = false;
                                        return;
                                    } else {
                                        Message message = uiHandler.obtainMessage(2, "");
                                        uiHandler.sendMessage(message);
                                    }
                                    // Starts the next frame with the two-byte prefix.
                                    segment2Hex = "5000";
                                    segment2Count = 0;
                                }
                            }
                        }
                    }
                }
            }


            // Flushes the last partial type-2 frame, or only adds a progress step when it is
            // empty.
            writeSegment2();
            if (!success) {
                segment2Reader.close();
                return;
            }
            segment2Reader.close();
        }
        
        // Third pass, only when the first pass saw type-3 lines; addresses are eight hex digits at
        // chars 4-11, and the prefix is a single byte.
        if (hasSegment3) {
            
            if (!success) return;
            // Reopens the firmware file from the start; the first two readers are already closed
            // by this point.
            FileInputStream segment3InputStream = new FileInputStream(firmwareFile);
            segment3Reader = new BufferedReader(new InputStreamReader(segment3InputStream));
            
            while ((currentLine = segment3Reader.readLine()) != null) {
                // The type filter is part of the line test here, so lines of other types are
                // skipped at once.
                if ((!currentLine.equalsIgnoreCase("")) && 
                        (!currentLine.equalsIgnoreCase(null)) &&
                        currentLine.substring(1, 2).equalsIgnoreCase("3")) {
                    
                    // The starting value 1000000 (decimal) only matters for the first type-3
                    // record, where the frame is empty.
                    if (address3 != Integer.parseInt(currentLine.substring(4, 12),16)) {
                        if (segment3Count == 0) {
                            segmentStart = true;
                        }
                        
                        if (segment3Count == 0) {
                            // do nothing
                        } else {
                            // Same gap and fill rule as the first two passes.
                            int gap = Math.abs(address3 - Integer.parseInt(currentLine.substring(4, 12),16));
                            int fill = 128 - segment3Count;
                            if (gap < fill) {
                                for (int i = 0; i < gap; i++ ) {
                                    segment3Hex += "FF";
                                    segment3Count++;
                                    address3++;
                                }
                            } else {
                                if (gap != fill) {
                                    gapFlag = true;
                                    segmentStart = true;
                                }
                                for (int i = 0 ; i < fill; i++) {
                                    segment3Hex += "FF";
                                    segment3Count++;
                                    address3++;
                                }
                                for (int i = 0; i < segment3Hex.length()/2; i++) {
                                    frameBuffer[i] = (byte)(Integer.parseInt(segment3Hex.substring(2*i,  2*i + 2),16)&0xFF);
                                }
                                int sum = 0;
                                for (int i = 0; i < 134 - 1; i++) {
                                    sum += frameBuffer[i];
                                    if (sum > 127) {
                                        sum -= 256;
                                    } else if (sum < -128) {
                                        sum += 256;
                                    }
                                }
                                if (sum != -128) {
                                    sum = sum^255;
                                    sum = sum + 1;
                                }
                                frameBuffer[134 -1] = (byte) sum;
                                
                                // Like the first pass, the frame counts as accepted only when
                                // sendData reports the "06" reply.
                                transport.readResponse(frameBuffer, frameBuffer.length, 100, uiHandler);
                                if (!transport.sendData(frameBuffer, "06", 100, uiHandler)) {
                                    segment3Reader.close();
                                    success = false;
                                    return;
                                } else {
                                    Message message = uiHandler.obtainMessage(2, "");
                                    uiHandler.sendMessage(message);
                                }
                                // Starts the next frame with the one-byte prefix.
                                segment3Hex = "50";
                                segment3Count = 0;
                            }
                        }
                    } 
                    
                    if (success) {
                    
                        if (segmentStart) {
                            
                            // A status query comes before each new frame address in this pass too.
                            checkStatus();
                            if (!success) {
                                segment3Reader.close();
                                return;
                            }
                            
                            // The low address byte is chars 10-11; the frame address is chars 4-9
                            // plus "80" or "00".
                            if (segment3Count == 0) {
                                if ((!currentLine.substring(10,12).equalsIgnoreCase("00")) && (!currentLine.substring(10,12).equalsIgnoreCase("80"))) {
                                    // For example, record 0x000123A0 writes "00012380" and 32 FF
                                    // bytes.
                                    if (Integer.parseInt(currentLine.substring(10,12), 16) > 128) {
                                        
                                        segment3Hex += currentLine.substring(4, 10) + "80";
                                        
                                        for (int i = 0; i < Integer.parseInt(currentLine.substring(10,12), 16) - 128; i++) {
                                            segment3Hex += "FF";
                                            segment3Count++;
                                        }
                                    } else if ((Integer.parseInt(currentLine.substring(10,12), 16) > 0) && (Integer.parseInt(currentLine.substring(10,12), 16) < 128) ) {
                                        
                                        // For example, record 0x00012334 writes "00012300" and 52
                                        // FF bytes.
                                        segment3Hex += currentLine.substring(4, 10) + "00";
                                        
                                        for (int i = 0; i < Integer.parseInt(currentLine.substring(10,12), 16); i++) {
                                            segment3Hex += "FF";
                                            segment3Count++;
                                        }
                                        
                                    }
                                }
                            }
                            // The next expected address becomes this record's eight-digit address.
                            address3 = Integer.parseInt(currentLine.substring(4, 12), 16);
                            segmentStart = false;
                        }
                        // Data bytes are the byte count minus 4 address bytes and 1 checksum byte,
                        // starting at char 12.
                        for (int i = 0; i < Integer.parseInt(currentLine.substring(2,4), 16) - 5; i++) {
                            // An empty frame gets its start address padded to eight hex digits.
                            if (segment3Count == 0) {
                                if (Integer.toHexString(address3).length() == 1) {
                                    segment3Hex += "0000000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                } else if (Integer.toHexString(address3).length() == 2) {
                                    segment3Hex += "000000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                } else if (Integer.toHexString(address3).length() == 3) {
                                    segment3Hex += "00000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                } else if (Integer.toHexString(address3).length() == 4) {
                                    segment3Hex += "0000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                } else if (Integer.toHexString(address3).length() == 5) {
                                    segment3Hex += "000" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                } else if (Integer.toHexString(address3).length() == 6) {
                                    segment3Hex += "00" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                } else if (Integer.toHexString(address3).length() == 7) {
                                    segment3Hex += "0" + Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                } else if (Integer.toHexString(address3).length() == 8) {
                                    segment3Hex += Integer.toHexString(address3).toUpperCase(Locale.getDefault());
                                }
                            }
                            segment3Hex += currentLine.substring(12 + 2*i, 12 + 2*i + 2);
                            address3++;
                            
                            segment3Count++;
                            // At 128 bytes the frame is checksummed and sent at once.
                            if (segment3Count == 128) {
                                
                                for (int j = 0; j < segment3Hex.length()/2; j++) {
                                    frameBuffer[j] = (byte)(Integer.parseInt(segment3Hex.substring(2*j,  2*j + 2),16)&0xFF);
                                }
                                
                                int sum = 0;
                                for (int k = 0; k < 134 - 1; k++) {
                                    sum += frameBuffer[k];
                                    if (sum > 127) {
                                        sum -= 256;
                                    } else if (sum < -128) {
                                        sum += 256;
                                    }
                                }
                                if (sum != -128) {
                                    sum = sum^255;
                                    sum = sum + 1;
                                }
                                frameBuffer[134 -1] = (byte) sum;
                                
                                // Same send-and-check pair as the gap path of this pass.
                                transport.readResponse(frameBuffer, frameBuffer.length, 100, uiHandler);
                                if (!transport.sendData(frameBuffer, "06", 100, uiHandler)) {
                                    segment3Reader.close();
                                    success = false;
                                    return;
                                } else {
                                    Message message = uiHandler.obtainMessage(2, "");
                                    uiHandler.sendMessage(message);
                                }
                                // Resets the frame to the one-byte prefix.
                                segment3Hex = "50";
                                segment3Count = 0;
                            }
                        }
                    }
                }
            }
            

            // Flushes the last partial type-3 frame; the pass is complete once that succeeds.
            writeSegment3();
            if (!success) {
                segment3Reader.close();
                return;
            }
            segment3Reader.close();
        }
        
    }
    
    // 写入地址空间数据
    private void writeDataSegment() throws Exception {
        
        // An empty frame sends nothing and still posts one progress step, so the bar moves once
        // for each pass either way.
        if (dataCount == 0) {
            Message message = uiHandler.obtainMessage(2, "");
            uiHandler.sendMessage(message);
            return;
        } else {
            // Pads the data area to 128 bytes with FF; dataCount isn't updated because the frame
            // is built and sent right away.
            if (dataCount < 128) {
                for (int i = 0; i < 128 - dataCount; i++) {
                    dataHex += "FF";
                }
            }
            // Same byte conversion and modulo-256 checksum as the full frames.
            for (int i = 0; i < dataHex.length()/2; i++) {
                frameBuffer[i] = (byte)(Integer.parseInt(dataHex.substring(2*i,  2*i + 2),16)&0xFF);
            }
            
            int sum = 0;
            for (int i = 0; i < 134 - 1; i++) {
                sum += frameBuffer[i];
                if (sum > 127) {
                    sum -= 256;
                } else if (sum < -128) {
                    sum += 256;
                }
            }
            // Negation keeps the 134-byte total at 0 modulo 256.
            if (sum != -128) {
                sum = sum^255;
                sum = sum + 1;
            }
            
            frameBuffer[134 -1] = (byte) sum;
            
            // Same two-step exchange as the full first-pass frames.
            transport.readResponse(frameBuffer, frameBuffer.length, 100, uiHandler);
            
            // On a failed reply the flag is cleared here; processHexFile checks it right after
            // this returns.
            if (!transport.sendData(frameBuffer,  "06", 100, uiHandler)) {
                dataReader.close();
                success = false;
                return;
            }
            else {
                Message message = uiHandler.obtainMessage(2, "");
                uiHandler.sendMessage(message);
            }
        }
    }

    // 写入第二个地址空间数据
    private void writeSegment2() throws Exception {
        
        // Same flush logic as writeDataSegment, using the second pass's buffer and count.
        if (segment2Count == 0) {
            Message message = uiHandler.obtainMessage(2, "");
            uiHandler.sendMessage(message);
            return;
        } else {
            // Pads with FF up to 128 data bytes before the checksum.
            if (segment2Count < 128) {
                for (int i = 0; i < 128 - segment2Count; i++) {
                    segment2Hex += "FF";
                }
            }
            for (int i = 0; i < segment2Hex.length()/2; i++) {
                frameBuffer[i] = (byte)(Integer.parseInt(segment2Hex.substring(2*i,  2*i + 2),16)&0xFF);
            }
            
            int sum = 0;
            for (int i = 0; i < 134 - 1; i++) {
                sum += frameBuffer[i];
                if (sum > 127) {
                    sum -= 256;
                } else if (sum < -128) {
                    sum += 256;
                }
            }
            if (sum != -128) {
                sum = sum^255;
                sum = sum + 1;
            }
            
            frameBuffer[134 -1] = (byte) sum;
            
            transport.readResponse(frameBuffer, frameBuffer.length, 100, uiHandler);
            
            // Only sendData's result decides success here.
            if (!transport.sendData(frameBuffer,  "06", 100, uiHandler)) {
                segment2Reader.close();
                success = false;
                return;
            }
            else {
                Message message = uiHandler.obtainMessage(2, "");
                uiHandler.sendMessage(message);
            }
        }
    }
    
    // 写入第三个地址空间数据
    private void writeSegment3() throws Exception {
        
        // Same flush logic for the third pass: an empty frame only posts a progress step.
        if (segment3Count == 0) {
            Message message = uiHandler.obtainMessage(2, "");
            uiHandler.sendMessage(message);
            return;
        } else {
            if (segment3Count < 128) {
                for (int i = 0; i < 128 - segment3Count; i++) {
                    segment3Hex += "FF";
                }
            }
            for (int i = 0; i < segment3Hex.length()/2; i++) {
                frameBuffer[i] = (byte)(Integer.parseInt(segment3Hex.substring(2*i,  2*i + 2),16)&0xFF);
            }
            
            int sum = 0;
            for (int i = 0; i < 134 - 1; i++) {
                sum += frameBuffer[i];
                if (sum > 127) {
                    sum -= 256;
                } else if (sum < -128) {
                    sum += 256;
                }
            }
            if (sum != -128) {
                sum = sum^255;
                sum = sum + 1;
            }
            
            frameBuffer[134 -1] = (byte) sum;
            
            // Unlike the other two flushes, this frame goes straight to sendData without a
            // readResponse call first.
            if (!transport.sendData(frameBuffer,  "06", 100, uiHandler)) {
                segment3Reader.close();
                success = false;
                return;
            }
            else {
                Message message = uiHandler.obtainMessage(2, "");
                uiHandler.sendMessage(message);
            }
        }
    }
    
    // 查询设备状态，应答不符则标记失败
    private void checkStatus() throws IOException {
    	
        // One-byte status query, sent before each new frame address.
        byte[] sendBuff = {(byte)0x4F};
        // The reply comes back as a hex string and is compared as an exact uppercase match.
        String state = transport.readResponse(sendBuff, sendBuff.length, 100, uiHandler);
        // Only these two replies let the pass go on; anything else, including an empty reply,
        // clears success.
        if (state.equals("5F0203009C") || state.equals("5F0204009B")) {
            return;
        } else {
            // A mismatch doesn't throw; callers check success right after the call and close their
            // reader.
            success = false;
            return;
        }
    }
    // 完成更新
    private void finishBurn() throws Exception {
    	
        // Fixed six-byte closing frame with the same checksum rule: 0x50 + 4 × 0xFF + 0xB4 = 1280,
        // which is 0 modulo 256.
        byte[] sendBuff = {(byte)0x50, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xB4};
        // A missing "06" reply clears success, and startBurn turns that into the fdt_failed error.
        if (!transport.sendData(sendBuff,  "06", 100, uiHandler)) {
            success = false;
            return;
        }
        else {
            Message message = uiHandler.obtainMessage(2, "");
            uiHandler.sendMessage(message);
        }
    }
    
    /**
     * Called from the worker at the start of each burn and from message 9 on the main thread. It
     * puts every record-pass field back to its starting value, so the next run's address checks
     * and frames begin fresh.
     */
    private void resetState() {
        
        // Frame buffers go back to their bare prefixes; leftover hex from a failed run would
        // otherwise be sent in the next frame.
        dataHex = "500000";
        segment2Hex = "5000";
        segment3Hex = "50";
        dataCount = 0;
        segment2Count = 0;
        segment3Count = 0;
        dataAddress = 0;
        // Starting addresses are compared with the first record of each pass; with an empty frame,
        // a mismatch only starts a new frame.
        address2 = 10000;
        address3 = 1000000;
        unusedFlag = false;
        segmentStart = false;
        hasSegment2 = false;
        hasSegment3 = false;
        
        // Label visibility goes through runOnUiThread because this method can run on the worker
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                burnText.setVisibility(TextView.INVISIBLE);
                handshakeText.setVisibility(TextView.INVISIBLE);
            }
        });
        gapFlag = false;
        currentLine = null;
        // success starts true, so only a failed check or send can clear it during the passes.
        success = true;
        // The bars are reset directly on the calling thread.
        handshakeBar.setProgress(0);
        burnBar.setProgress(0);
        startButton.setClickable(true);
    }
    /**
     * Stops the version polling when the activity goes away; a burn thread that is still running
     * isn't stopped here.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
        // Setting idle first makes any tick already queued return at once.
        idle = true;
        // cancel drops the scheduled ticks and lets a task that is already running finish; the
        // null check makes a second call harmless.
        if(this.pollTimer != null) {
    		this.pollTimer.cancel();
    		this.pollTimer = null;
    	}
    }
}
