package com.garrilin.yt.activity.firmware;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogWait2;
import com.garrilin.ytsmartopen.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.burn.BurnProtocol;
import app.comm.DeviceCommand;
import app.database.DatabaseHelper;
import app.device.HtmlText;
import app.device.Y15Model;
import app.device.YtUtils;

import util.NativeHandler;

/**
 * This activity burns MPU firmware over the serial link. The reply to 55 picks the path: 0x0F
 * streams the first asset as 128-byte frames, and 0x14 runs a command exchange using rows from the
 * second asset stored in burn_data.
 */
public class BurnMPUActivity extends LocalMainActivity implements View.OnClickListener {
    private boolean secondFileLoaded;
    private String expectedId;
    private String verifyCode;
    private Transport transport;
    private BurnDataStore burnDb;
    private String versionInfo;
    private String idCode;
    private int burnStep;
    private TextView infoView;
    private TextView filePathView;
    private TextView handshakeText;
    private TextView burnText;
    private TextView warnView;
    private ProgressBar handshakeBar;
    private ProgressBar burnBar;
    private Button startButton;
    DialogWait2 waitDialog;
    private boolean burnOk;
    private String hexData;
    private Timer timer;
    private boolean idle = true; 
    private boolean handshakeDone; 

    // Polls the controller version once a burn has finished
    TimerTask pollTask = new TimerTask() {
	@Override
	public void run() {
	    // idle is set false only by message 3. A finished version read, a failure, dismissing the
	    // version dialog or onDestroy set it back to true.
	    if (!idle) {
		LogModel.i("YT**BurnMPUActivity", idle + "," + handshakeDone);
		// Polling takes two ticks. The first resets and reads info, retrying on the next tick if
		// it fails; the second reads the version.
		if (handshakeDone) {
		    try {
			readVersion();
		    } catch (Exception e) {
			idle = true;
			uiHandler.sendMessage(uiHandler.obtainMessage(80, 
				e.toString()));
		    }
		} else {
		    try {
			sendHandshakeReset();
			handshakeDone = true;
		    } catch (Exception e) {
			handshakeDone = false;
		    }
		}
	    }
	}
    };

    Handler uiHandler = new Handler(Looper.getMainLooper()) {
	@Override
	public void handleMessage(Message msg) {
	    // Messages that arrive after finish() touch no views.
	    if (isFinishing()) {
		super.handleMessage(msg);
		return;
	    }
	    try {
		switch (msg.what) {
		case 1:
		    int rate = msg.arg1;
		    handshakeBar.setProgress(rate);
		    handshakeText.setText(String.valueOf(rate) + "%");
		    break;
		case 2:
		    burnBar.incrementProgressBy(1);
		    // The percentage uses integer division: 43 of 215 shows 20%.
		    burnText.setText(String.valueOf(burnBar.getProgress() * 100/ burnBar.getMax()) + "%");
		    break;
		case 3:
		    waitDialog.dismiss();
		    burnText.setText("100%");
		    burnBar.setProgress(burnBar.getMax());
		    // A successful burn arms polling. handshakeDone false makes the next tick send the
		    // reset before reading the version.
		    handshakeDone = false;
		    idle = false;
		    uiHandler.sendMessage(uiHandler.obtainMessage(11));
		    ToastUtils.showLong(activity, getString(R.string.update_ok));
		    break;
		case 6:
		    ToastUtils.showLong(activity, getString(R.string.comm_ok));
		    break;
		case 7:
		    warnView.setText("烧录失败！请关送电后重新烧录！");
		    resetState();
		    break;
		case 8:
		    if (waitDialog != null) {
			waitDialog.cancel();
		    }
		    warnView.setText(LogModel.getMsg(msg));
		    break;
		case 9:
		    if (waitDialog != null) {
			waitDialog.cancel();
		    }
		    warnView.setText(LogModel.getMsg(msg));
		    resetState();
		    break;
		case 10:
		    if (null != waitDialog) {
			waitDialog.dismiss();
			waitDialog = null;
		    }
		    waitDialog = new DialogWait2.DialogWait2Builder(activity)
			    .setMessage(getString(R.string.parse_file_wait))
			    .setTitle(getString(R.string.info_tip)).create();				    	
		    waitDialog.setCancelable(true);
		    waitDialog.show();
		    waitDialog.applyWindowLayout(activity);
		    break;
		case 11:
		    if (null != waitDialog) {
			waitDialog.dismiss();
			waitDialog = null;
		    }
		    waitDialog = new DialogWait2.DialogWait2Builder(activity)
			    .setTitle(getString(R.string.version_checking))
			    .setMessage(versionInfo).create();		
		    // Dismissing this dialog stops version polling.
		    waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			    idle = true;
			}
		    });
		    waitDialog.setCancelable(true);
		    waitDialog.show();
		    waitDialog.applyWindowLayout(activity);
		    break;
		case 19:
		    filePathView.setText("" + msg.obj.toString());
		    break;
		case 21:
		    // obj is the boxed Integer from postHandshakeProgress or postBurnProgress and is read
		    // back through toString.
		    int rate21 = Integer.parseInt(msg.obj.toString());
		    handshakeBar.setProgress(rate21);
		    handshakeText.setText(String.valueOf(rate21) + "%");
		    break;
		case 22:
		    int rate22 = Integer.parseInt(msg.obj.toString());
		    burnBar.setProgress(rate22);
		    burnText.setText(String.valueOf(rate22) + "%");
		    break;
		case 23:
		    if (waitDialog != null) {
			waitDialog.cancel();
		    }
		    Toast.makeText(BurnMPUActivity.this, LogModel.getMsg(msg), Toast.LENGTH_SHORT).show();
		    break;
		case 12:
		case 80:
		    if (waitDialog != null) {
			waitDialog.cancel();
		    }
		    DialogUtils.showDialog(activity, msg);
		    break;	
		case 30:
		    startButton.setEnabled(false);
		    StyleUtils.changeButton(startButton, 0);
		    break;
		case 31:
		    startButton.setEnabled(true);
		    StyleUtils.changeButton(startButton, 1);
		    break;  	
		}
	    } catch (Exception e) {
		LogModel.printLog("YT**BurnMPUActivity", e);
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
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	infoView = (TextView) findViewById(R.id.tv_info);	
	filePathView = (TextView) findViewById(R.id.tv_filepath);
	handshakeText = (TextView) findViewById(R.id.tv_handshake);
	burnText = (TextView) findViewById(R.id.tv_burn);
	warnView = (TextView) findViewById(R.id.tv_warn);
	((TextView) findViewById(R.id.tv_title)).setText("MPU");
	((ImageView) findViewById(R.id.iv_back)).setOnClickListener(
		new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			finish();
		    }
		});
	startButton = (Button) findViewById(R.id.bt_start);
	StyleUtils.changeButton(startButton, 1);
	startButton.setOnClickListener(this);

	handshakeBar = (ProgressBar) findViewById(R.id.pb_handshake);
	burnBar = (ProgressBar) findViewById(R.id.pb_burn);
	burnBar.setProgress(0);	

	try {
	    loadVersionInfo();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
	    final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Request code 1 matches the one used at 285. A cancelled selection starts nothing.
	if (requestCode == 1 && resultCode == RESULT_OK) {
	    startBurn();
	} 
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.bt_start:
	    postHandshakeProgress(0);
	    postBurnProgress(0);
	    warnView.setText("");
	    new Thread() {
		@Override
		public void run() {
		    try {
			SerialModel serialModel = new SerialModel(BurnMPUActivity.this);
			ISerialPort serialPort = MyApplication.getInstance().getSerialPort(); 
			if (serialPort == null || !serialPort.getConnectionStatus()) {
			    uiHandler.post(new Runnable() {
				@Override
				public void run() {
				    Intent intent = new Intent(BurnMPUActivity.this,
					    DeviceListActivity.class);
				    intent.putExtra("eltype", SerialModel.BPS_19200N81);
				    startActivityForResult(intent, 1);

				}
			    });

			    return;
			}    
			serialModel.change(SerialModel.BPS_19200N81);
			startBurn();		
		    }catch (Exception e) {
			LogModel.printLog("YT**BurnMPUActivity", e);
			// Clearing the stored port makes the next tap open the device list.
			MyApplication.getInstance().setSerialPort(null);
			uiHandler.sendMessage(uiHandler.obtainMessage(80, 
				e.toString()));		
		    }	                   
		}
	    }.start();
	    break;
	}
    }

    private volatile boolean burning = false;
    private void startBurn() {
	// burning is cleared in the finally block on any outcome, and messages 30 and 31 disable and
	// re-enable the start button around the run.
	if (burning) {
	    uiHandler.post(new Runnable() {
		@Override
		public void run() {
		    Toast.makeText(BurnMPUActivity.this, getString(R.string.retry), 
			    Toast.LENGTH_SHORT).show();
		}
	    });
	    return;
	}
	burning = true;
	new Thread() {
	    public void run() {
		try {
		    uiHandler.sendMessage(uiHandler.obtainMessage(10));
		    uiHandler.sendMessage(uiHandler.obtainMessage(30));
		    int maxProgress;
		    try {
			String hexs2 = null;
			byte[] model = YtUtils.readAssetBytes("MPASF3R14000.mot", BurnMPUActivity.this);	
			String output = NativeHandler.parseMOT(BurnMPUActivity.this, model);	
			hexData = BurnProtocol.parseFirmwareJson(output, BurnMPUActivity.this);
			Thread.sleep(100);	
			// processCodeRecords only ever clears burnOk and expects empty frame buffers, starting
			// addresses and cleared segment flags. resetState must therefore run before every
			// burn.
			resetState();
			maxProgress = 15;
			// The bar maximum is 15 plus one per 350 characters of S-record text. Each frame sent
			// adds one through message 2. Example: 70,000 characters give a maximum of 215.
			maxProgress += hexData.length() / 350;
			burnDb = new BurnDataStore(BurnMPUActivity.this);
			burnDb.clearDataByFlag("code");
			LogModel.i("YT**BurnMPUActivity", "001");	
			model = YtUtils.readAssetBytes("MPBSF3R28020.mot", BurnMPUActivity.this);	
			output = NativeHandler.parseMOT(BurnMPUActivity.this, model);	
			secondFileLoaded = true;
			hexs2 = BurnProtocol.parseFirmwareJson(output, BurnMPUActivity.this);
			// The returned id is compared with the device id in handshake. getChecksum supplies
			// the value verifyChecksum expects.
			expectedId = burnDb.importHexFile(hexs2);
			verifyCode = burnDb.getChecksum();

			LogModel.i("YT**BurnMPUActivity", "endTime");
			Thread.sleep(100);
			uiHandler.sendMessage(uiHandler.obtainMessage(23, getString(R.string.file_ok)));
		    } catch (Exception e) {
			LogModel.printLog("YT**BurnMPUActivity", e);
			// The suffix marks a failure while reading files; it reaches the outer catch, and
			// message 9 resets state.
			throw new Exception(e.toString() + "\n" + getString(R.string.file_error));
		    }
		    try {	
			postHandshakeProgress(0);

			// Any reply other than E6 or AA returns 1, which matches neither branch below. Nothing
			// is burned, no success message is posted, and the handshake bar stays at 10%.
			int mode = waitForBootloader();
			if (mode == 0x0F) {
			    burnBar.setMax(maxProgress);
			    transport = new FdtSerialChannel();
			    FirmwareBurn.burn(19200, uiHandler, transport, true);	
			    uiHandler.sendMessage(uiHandler.obtainMessage(6, ""));
			    // processCodeRecords and sendBootCheck report failure by clearing burnOk rather
			    // than by throwing, so burnOk is checked after each one.
			    processCodeRecords();
			    if (!burnOk)
				throw new Exception(getString(R.string.fdt_failed));	  	  
			    sendBootCheck();
			    if (!burnOk)
				throw new Exception(getString(R.string.fdt_failed));
			    uiHandler.sendMessage(uiHandler.obtainMessage(3, getString(R.string.update_ok)));
			}else if (mode == 0x14){
			    burnBar.setMax(100);
			    handshake();
			    Thread.sleep(100);
			    uiHandler.sendMessage(uiHandler.obtainMessage(23, getString(R.string.comm_ok)));
			    postBurnProgress(0);		    				
			    // Step 0x10 regenerates data records and writes code rows. Step 0x1A first erases
			    // and writes the stored data rows, then writes code rows. Erase, program and
			    // verify follow in every case.
			    switch (burnStep) {
			    case 0x10:
				burnDb.generateDataRecords();
				writeCodeFromDb();
				break;
			    case 0x1A:
				writeDataFromDb();
				writeCodeFromDb();
				break;
			    }				  					
			    eraseCode();
			    Thread.sleep(100);			
			    programCode();
			    Thread.sleep(100);

			    verifyChecksum();
			    Thread.sleep(100);
			    // This is reached only after the checksum matched; any earlier exception skips it.
			    burnDb.clearDataByFlag("data");	

			    uiHandler.sendMessage(uiHandler.obtainMessage(3, getString(R.string.update_ok)));
			}
		    } catch (Exception e) {
			LogModel.printLog("YT**BurnMPUActivity", e);
			// The suffix marks a failure while talking to the device; message 9 then resets state.
			throw new Exception(e.toString() + "\n" + getString(R.string.reset_try_again));
		    }
		} catch (Exception e) {
		    LogModel.printLog("YT**BurnMPUActivity", e);
		    uiHandler.sendMessage(uiHandler.obtainMessage(9,
			    e.toString()));
		} finally {
		    burning = false;  
		    uiHandler.sendMessage(uiHandler.obtainMessage(31));	
		}
	    }
	}.start();    
    }	

    private void postBurnProgress(int what) {
	uiHandler.sendMessage(uiHandler.obtainMessage(22, what));
    }

    private void postHandshakeProgress(int what) {
	uiHandler.sendMessage(uiHandler.obtainMessage(21, what));
    }

    private void sendHandshakeReset() throws Exception {
	new SerialModel(this).change(SerialModel.BPS_57600E81) ;
	Thread.sleep(100);		
	DeviceCommand.syncAfterReset();
	Thread.sleep(100);
	Y15Model.readH8Info(false);
    }

    private void readVersion() throws Exception{
	// This runs on the Timer's single thread, so the 10 s sleep holds back the next tick.
	// schedule() is fixed-delay, so the next run comes 1 s after this returns.
	Thread.sleep(10000);
	DeviceCommand.syncAfterReset();
	Thread.sleep(10);
	String rt = Y15Model.readH8Info(true).getString("name");
	LogModel.i("YT**BurnMPUActivity", rt);
	Thread.sleep(100);
	idle = true;
	// The first 5 characters are dropped when the name is longer than 5: "ABCDEFG" becomes "FG". A
	// null name is shown as "null".
	if (rt != null && rt.length() > 5) {
	    rt = rt.substring(5);
	}
	uiHandler.sendMessage(uiHandler.obtainMessage(12, "读取版本：" + rt));
    }

    private void writeCodeFromDb() throws Exception {
	BurnProtocol.checkEcho("48", "06");
	BurnProtocol.checkResponseCode((byte) 0x06, BurnProtocol
		.appendChecksum(StringUtils.StringToByteArray("580100")));
	BurnProtocol.checkEcho("5801FFA8", "06");
	BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
		.StringToByteArray("43"));

	SQLiteDatabase db = DatabaseHelper.getInstance(this).openDatabase();
	Cursor cursor = null;
	try {
	    cursor = db.rawQuery(
		    "select * from burn_data where flag=? order by address",
		    new String[] { "code" });
	    // With no code rows the burn aborts with a file error before any frame is written.
	    if (cursor == null || cursor.getCount() == 0) {
		throw new Exception(getString(R.string.file_error));
	    }
	    int indexAddr = cursor.getColumnIndex("address");
	    int indexData = cursor.getColumnIndex("data");
	    while (cursor.moveToNext()) {
		String address = cursor.getString(indexAddr);
		// This is a string comparison. Rows at or above "FFFFF000" are sent here, and programCode
		// sends the rest after the erase, so each code row goes out once per pass pair.
		// Lexicographic order matches numeric order only for 8-digit uppercase hex addresses.
		if ("FFFFF000".compareTo(address) <= 0) {
		    LogModel.i("YT**BurnMPUActivity", "addr:" + address);
		    BurnProtocol.checkResponseCode((byte) 0x06,
			    BurnProtocol.appendChecksum(StringUtils
				    .StringToByteArray("50" + address
					    + cursor.getString(indexData))));
		}
	    }
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	    DatabaseHelper.getInstance(this).closeDatabase();
	}
	// This closing frame follows the same checksum rule: 0x50 + 4 × 0xFF = 0x44C, whose low byte
	// is 0x4C, and 0x4C + 0xB4 = 0x100.
	BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
		.StringToByteArray("50" + "FFFFFFFF" + "B4"));
	BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
		.StringToByteArray("42"));
	BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
		.StringToByteArray("50" + "FFFFFFFF" + "B4"));
    }
    private void writeDataFromDb() throws Exception {
	Cursor cursor = null;
	try {
	    SQLiteDatabase db = DatabaseHelper.getInstance(this).openDatabase();
	    cursor = db.rawQuery(
		    "select * from burn_data where flag = ? order by address",
		    new String[] { "data"});
	    // With no data rows nothing is erased or written, and no error is raised.
	    if (cursor != null && cursor.getCount() > 0) {
		eraseData();
		BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
			.StringToByteArray("43"));

		int indexAddr = cursor.getColumnIndex("address");
		int indexData = cursor.getColumnIndex("data");
		while (cursor.moveToNext()) {
		    String address = cursor.getString(indexAddr);
		    LogModel.i("YT**BurnMPUActivity", "addr:" + address);
		    BurnProtocol.checkResponseCode((byte) 0x06,
			    BurnProtocol.appendChecksum(StringUtils
				    .StringToByteArray("50" + address
					    + cursor.getString(indexData))));
		}
		BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
			.StringToByteArray("50" + "FFFFFFFF" + "B4"));
		BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
			.StringToByteArray("42"));
		BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
			.StringToByteArray("50" + "FFFFFFFF" + "B4"));
	    }
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	    DatabaseHelper.getInstance(this).closeDatabase();
	}
    }
    private int codeCount = 0;
    private int dataCount = 0; 
    private int eraseSteps = 20;
    private int programSteps = 78;
    private void eraseCode() throws Exception {
	LogModel.i("YT**BurnMPUActivity", "erase code");
	BurnProtocol.checkEcho("48", "06");				  
	int rate = 0x01;
	postBurnProgress(rate);
	int index = codeCount;
	// Under 18 blocks (eraseSteps - 2) rate rises at every block. Example: codeCount 36 gives
	// stepLength 2, so rate rises at each even index from 1 to 19, just under the 20 that
	// programCode starts from.
	int stepLength = Math.max(1, index / (eraseSteps - 2));
	for (; index > 0; index--) {
	    BurnProtocol.checkResponseCode((byte) 0x06, BurnProtocol
		    .appendChecksum(StringUtils.StringToByteArray("5801"+String.format("%02x", index))));
	    if (index % stepLength == 0)
		rate++;
	    postBurnProgress(rate);
	}
	BurnProtocol.checkEcho("5801FFA8", "06");
    }
    private void eraseData() throws Exception {
	BurnProtocol.checkEcho("48", "06");
	// This erases the blocks numbered above codeCount up to dataCount, highest first.
	for (int index = dataCount; index > codeCount; index--) {
	    BurnProtocol.checkResponseCode((byte) 0x06, BurnProtocol.appendChecksum(StringUtils.StringToByteArray("5801"+String.format("%02x", index))));
	}
	BurnProtocol.checkEcho("5801FFA8", "06");
    }
    private void programCode() throws Exception {

	BurnProtocol.checkResponseCode((byte) 0x06, StringUtils.StringToByteArray("43"));
	int rate = eraseSteps;
	Cursor cursor = null;
	try {
	    SQLiteDatabase db = DatabaseHelper.getInstance(this).openDatabase();
	    cursor = db.rawQuery("select * from burn_data where flag = ? order by address", new String[] { "code" });
	    if (cursor == null || cursor.getCount() == 0) {
		throw new Exception(getString(R.string.file_error));
	    }
	    int indexAddr = cursor.getColumnIndex("address");
	    int indexData = cursor.getColumnIndex("data");	
	    // stepCounter grows by 1/stepLength per record sent, and rate rises only once it passes 1.
	    // Fewer than 76 increments can happen, so rate stays below 96; 100 is posted by
	    // verifyChecksum.
	    float stepLength = (float) cursor.getCount() / (programSteps - 2);
	    float stepCounter = 0.0f;
	    while (cursor.moveToNext()) {
		String address = cursor.getString(indexAddr);
		if ("FFFFF000".compareTo(address) > 0) {
		    BurnProtocol.checkResponseCode((byte) 0x06, BurnProtocol.appendChecksum(StringUtils.StringToByteArray("50" + address + cursor.getString(indexData))));
		    if ((stepCounter += 1.0f / stepLength) > 1) {
			rate++;
			stepCounter = 0;
		    }
		    postBurnProgress(rate);
		}
	    }
	}
	finally {
	    if (cursor != null) {
		cursor.close();
	    }
	    DatabaseHelper.getInstance(this).closeDatabase();   			    		    
	}
	BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
		.StringToByteArray("50" + "FFFFFFFF" + "B4"));
	BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
		.StringToByteArray("42"));
	BurnProtocol.checkResponseCode((byte) 0x06, StringUtils
		.StringToByteArray("50" + "FFFFFFFF" + "B4"));
    }        

    private void loadVersionInfo() {
	timer = new Timer();					
	// A TimerTask can be scheduled only once, so a second call here throws IllegalStateException.
	// The first tick comes after 1 s.
	timer.schedule(pollTask, 1000, 1000);

	handshakeBar.setMax(100);

	try {
	    idCode = NativeHandler.getIDCode(BurnMPUActivity.this, "MPUB2", 0);	
	    LogModel.i("YT**BurnMPUActivity", "MPUB2:" + idCode);
	} catch (Exception e) {
	    LogModel.printLog("YT**BurnMPUActivity", e);					
	}
	String specValue = YtUtils.getSpecValue(activity, MyApplication.getInstance().getManufacturer());
	String info = FdtTips.getStepGuide(14, specValue);
	versionInfo = FdtTips.getWarningTip(14, specValue); 
	infoView.setText(HtmlText.fromHtml(info));			
    }
    private boolean hasSeg1 = false;
    private boolean gapPending = false; 
    private boolean hasSeg2 = false; 
    private boolean hasSeg3 = false; 
    private boolean gapSeen = false;
    private String currentLine = null;
    BufferedReader codeReader;
    BufferedReader dataReader;
    BufferedReader extReader;
    /**
     * A frame is 134 bytes: the 0x50 byte, a 4-byte big-endian address, 128 data bytes and a
     * checksum. Each string below builds the first 5 bytes: "500000" plus 4 address digits, "5000"
     * plus 6, or "50" plus 8.
     */
    byte [] frame=new byte[134];  
    String codeHex = "500000";
    String dataHex = "5000";
    String extHex = "50";
    int codeFrameLen = 0;
    int dataFrameLen = 0;
    int extFrameLen = 0;
    int codeAddr = 0;
    /**
     * These are the starting running addresses. A first record counts as contiguous only when its
     * address equals this value; any other first record takes the gap path. resetState sets the
     * same values, so the two places must stay in step.
     */
    int dataAddr = 10000;
    int extAddr = 1000000;		

    private int waitForBootloader() throws Exception {
	Thread.sleep(1000);	
	String rcv;
	BurnProtocol.checkEcho("00000000000000000000", "00");
	rcv = BurnProtocol.sendHexCommand("55", 1);	
	if (rcv.equals("E6"))
	    return 0x14;
	else if (rcv.equals("AA"))
	    return 0x0F;
	else {
	    postHandshakeProgress(10);
	    return 1;
	}
    }

    // Sends the S-record file in 128-byte blocks: S1 records first, then S2 and S3
    private void processCodeRecords() throws Exception
    {

	int sum = 0;
	int len = 0;
	byte checksum = 0;    		  			
	InputStreamReader isr =new InputStreamReader(new ByteArrayInputStream(hexData.getBytes()));
	codeReader = new BufferedReader(isr);	
	while ((currentLine = codeReader.readLine()) != null) {	    
	    if (currentLine.equalsIgnoreCase("") || currentLine.equalsIgnoreCase(null))
		continue;
	    // The record type digit is at position 1. S2 and S3 records are only flagged here and sent
	    // by later passes over the same text; other types are skipped.
	    if(currentLine.substring(1,2).equalsIgnoreCase("2")){
		hasSeg2 = true;
		continue;
	    }
	    if(currentLine.substring(1,2).equalsIgnoreCase("3")){
		hasSeg3 = true;
		continue;
	    }		
	    if (!currentLine.substring(1,2).equalsIgnoreCase("1"))
		continue;
	    if (codeAddr == Integer.parseInt(currentLine.substring(4,8), 16)){ 
		codeAddr = Integer.parseInt(currentLine.substring(4,8), 16);
		// The byte count minus 2 address bytes and 1 checksum byte gives the data length. Example:
		// "S113…" has count 0x13 = 19, giving 16 data bytes from character 8.
		len = Integer.parseInt(currentLine.substring(2,4), 16) - 3;
		for(int i=0;i<len;i++){
		    if (codeFrameLen == 0) 
		    {
			// The frame address is padded to 4 hex digits; only addresses of 1 to 4 digits append
			// anything.
			if (Integer.toString(codeAddr, 16).length() == 1)
			    codeHex = codeHex+"000"+Integer.toString(codeAddr, 16).toUpperCase(Locale.getDefault());
			else if (Integer.toString(codeAddr, 16).length() == 2)
			    codeHex = codeHex+"00"+Integer.toString(codeAddr, 16).toUpperCase(Locale.getDefault());
			else if (Integer.toString(codeAddr, 16).length() == 3)
			    codeHex = codeHex+"0"+Integer.toString(codeAddr, 16).toUpperCase(Locale.getDefault());
			else if (Integer.toString(codeAddr, 16).length() == 4)
			    codeHex = codeHex+Integer.toString(codeAddr, 16).toUpperCase(Locale.getDefault());
		    }
		    codeHex = codeHex+currentLine.substring((i*2)+8,(i*2)+10);
		    codeAddr++;
		    codeFrameLen++;
		    if(codeFrameLen == 128){
			for(int m=0; m<codeHex.length()/2; m++){
			    frame[m] = (byte) (Integer.parseInt(codeHex.substring(m*2, (m*2)+2),16)&0xFF);			   
			}
			// two's-complement checksum over the first 133 bytes
			for(int n = 0; n < 133; n++){
			    sum+=frame[n];   
			    if(sum > 127){
				sum = sum-256;
			    }else if( sum < -128){
				sum = sum + 256; 
			    }	    			
			}
			// -128 is left as is because 0x80 is its own negation mod 256. Any other sum becomes
			// 256 - sum, the byte that brings all 134 frame bytes to 0 mod 256. Example: the first
			// 133 bytes wrap to 5, so 251 is stored as 0xFB, and 5 + 0xFB = 0x100.
			if(sum != -128){
			    sum =(256-sum);
			}
			checksum = (byte) (sum);
			frame[133] = checksum;
			sum = 0;
			transport.readResponse(frame, frame.length, 100, uiHandler);
			if(!transport.sendData(frame,"06",100,uiHandler)) {
			    codeReader.close();
			    burnOk=false; 
			    return;
			}else {
			    Message m = uiHandler.obtainMessage(2,"");
			    uiHandler.sendMessage(m);
			    codeHex = "500000";
			    codeFrameLen = 0;
			}
		    }
		}
	    }else{
		// An out-of-order record arriving with an empty frame always needs realignment.
		if(codeFrameLen==0){
		    gapPending = true;
		}
		if(codeFrameLen!=0){
		    int tem = Math.abs(codeAddr - Integer.parseInt(currentLine.substring(4,8), 16));
		    // A hole smaller than the room left in the frame is filled with FF, and the record
		    // continues in the same frame. Example: with 100 bytes held (room 28), a record 10
		    // bytes ahead adds 10 FF bytes. A record 40 ahead instead gets 28 FF bytes, the frame
		    // is sent, and a gap is pending.
		    if(tem < (128 - codeFrameLen)){
			for(int i=0;i< tem;i++){    			    	
			    codeHex = codeHex + "FF";
			    codeFrameLen++;
			    codeAddr++;
			}  				
		    }else{
			// When the hole exactly fills the frame, the next record starts at the next frame's
			// address. No status check or realignment is needed.
			if(tem != (128 - codeFrameLen)){
			    gapPending = true;
			    gapSeen = true;
			}
			for(int i=0;i<128 - codeFrameLen;i++){
			    codeHex = codeHex + "FF";
			    codeFrameLen++;
			    codeAddr++;
			}

			for(int m=0; m<codeHex.length()/2; m++){
			    frame[m] = (byte) (Integer.parseInt(codeHex.substring(m*2, (m*2)+2),16)&0xFF);			      
			}
			for(int n = 0; n < 133; n++){
			    sum+=frame[n];   
			    if(sum > 127){
				sum = sum-256;
			    }else if( sum < -128){
				sum = sum + 256; 
			    }	    			
			}
			if(sum != -128){
			    sum =(256-sum);
			}
			checksum = (byte) (sum);
			frame[133] = checksum;
			transport.readResponse(frame, frame.length, 100, uiHandler);
			if(!transport.sendData(frame,"06",100,uiHandler)) {
			    codeReader.close();
			    burnOk=false; 
			    return;
			}else {
			    Message m = uiHandler.obtainMessage(2,"");
			    uiHandler.sendMessage(m);
			    codeHex = "500000";
			    codeFrameLen = 0;
			    sum = 0;
			}
		    }
		}
		if(!burnOk) continue;

		// Every non-contiguous restart is preceded by checkStatus. Any reply other than the two
		// accepted ones ends this pass with burnOk false.
		if(gapPending){
		    checkStatus();
		    if(!burnOk) {
			codeReader.close();
			return;
		    }
		    if(codeFrameLen==0)
		    {	
			// This starts the new frame on a 128-byte boundary taken from the record's low address
			// byte. Example: a record at 0x1234 has low byte 0x34 = 52, giving header 0x1200, 52
			// FF bytes, and data from offset 52. A record at 0x12A0 has low byte 160, giving
			// header 0x1280 and 32 FF bytes. Low bytes 00 and 80 are already aligned, so the frame
			// stays empty and the loop below writes the header.
			if(!currentLine.substring(6,8).equalsIgnoreCase("00") && !currentLine.substring(6,8).equalsIgnoreCase("80")){
			    if(Integer.parseInt(currentLine.substring(6,8),16) > 128){
				codeHex = codeHex + currentLine.substring(4,6) + "80";	 
				int f = Integer.parseInt(currentLine.substring(6,8),16) - 128;
				for(int k = 0; k < f; k++ ){
				    codeHex = codeHex + "FF";
				    codeFrameLen++;			    	
				}				    						    	   			  
			    }else if((Integer.parseInt(currentLine.substring(6,8),16) > 0) &&
				    Integer.parseInt(currentLine.substring(6,8),16) < 128){
				codeHex = codeHex + currentLine.substring(4,6)+"00";
				int f = Integer.parseInt(currentLine.substring(6,8),16);
				for(int k = 0; k < f; k++ ){		    	
				    codeHex = codeHex + "FF";
				    codeFrameLen++;			    	
				}				    	    	
			    }
			}			    			    			 
		    }	
		    codeAddr = Integer.parseInt(currentLine.substring(4,8), 16);			    	  			 
		}			
		// This is cleared on every non-contiguous record so the next one is judged on its own.
		gapPending = false; 			 				    			    			

		len = Integer.parseInt(currentLine.substring(2,4), 16) - 3;
		for(int i=0;i<len;i++){
		    if (codeFrameLen == 0) 
		    {
			if (Integer.toHexString(codeAddr).length() == 1)
			    codeHex = codeHex+"000"+Integer.toHexString(codeAddr).toUpperCase(Locale.getDefault());
			else if (Integer.toHexString(codeAddr).length() == 2)
			    codeHex = codeHex+"00"+Integer.toHexString(codeAddr).toUpperCase(Locale.getDefault());
			else if (Integer.toHexString(codeAddr).length() == 3)
			    codeHex = codeHex+"0"+Integer.toHexString(codeAddr).toUpperCase(Locale.getDefault());
			else if (Integer.toHexString(codeAddr).length() == 4)
			    codeHex = codeHex+Integer.toHexString(codeAddr).toUpperCase(Locale.getDefault());
		    }
		    codeHex = codeHex+currentLine.substring((i*2)+8,(i*2)+10);
		    codeAddr++;
		    codeFrameLen++;
		    if(codeFrameLen == 128){
			for(int m=0; m<codeHex.length()/2; m++){
			    frame[m] = (byte) (Integer.parseInt(codeHex.substring(m*2, (m*2)+2),16)&0xFF);			   
			}
			for(int n = 0; n < 133; n++){
			    sum+=frame[n];   
			    if(sum > 127){
				sum = sum-256;
			    }else if( sum < -128){
				sum = sum + 256; 
			    }	    			
			}
			if(sum != -128){
			    sum =(256-sum);
			}
			checksum = (byte) (sum);
			frame[133] = checksum;
			sum = 0;
			transport.readResponse(frame, frame.length, 100, uiHandler);
			if(!transport.sendData(frame,"06",100,uiHandler)) {
			    codeReader.close();
			    burnOk=false; 
			    return;
			}else {
			    Message m = uiHandler.obtainMessage(2,"");
			    uiHandler.sendMessage(m);
			    codeHex = "500000";
			    codeFrameLen = 0;
			}
		    }
		}
	    }
	}	    
	// The final partial frame is padded with FF and sent. An empty frame still posts one progress
	// tick.
	flushCodeBlock();
	if(!burnOk) {
	    codeReader.close();
	    return;
	}
	codeReader.close();

	if(hasSeg2){
	    sum = 0; 
	    if(!burnOk) return;	 
	    isr =new InputStreamReader(new ByteArrayInputStream(hexData.getBytes()));
	    dataReader = new BufferedReader(isr);
	    while ((currentLine = dataReader.readLine()) != null){
		if (currentLine.equalsIgnoreCase("") || currentLine.equalsIgnoreCase(null))
		    continue;
		if(!currentLine.substring(1,2).equalsIgnoreCase("2")) 
		    continue;

		if (dataAddr == Integer.parseInt(currentLine.substring(4,10), 16)){ 
		    dataAddr = Integer.parseInt(currentLine.substring(4,10), 16);
		    // For S2 the count minus 3 address bytes and the checksum gives the data length; data
		    // starts at character 10.
		    len = Integer.parseInt(currentLine.substring(2,4), 16) - 4;
		    for(int i=0;i<len;i++){
			if (dataFrameLen == 0) 
			{
			    if (Integer.toHexString(dataAddr).length() == 1)
				dataHex = dataHex+"00000"+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(dataAddr).length() == 2)
				dataHex = dataHex+"0000"+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(dataAddr).length() == 3)
				dataHex = dataHex+"000"+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(dataAddr).length() == 4)
				dataHex = dataHex+"00"+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(dataAddr).length() == 5)
				dataHex = dataHex+"0"+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(dataAddr).length() == 6)
				dataHex = dataHex+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			}
			dataHex =dataHex+currentLine.substring((i*2)+10,(i*2)+12);
			dataAddr++;
			dataFrameLen++;
			if(dataFrameLen == 128){
			    for(int m=0; m<dataHex.length()/2; m++){
				frame[m] = (byte) (Integer.parseInt(dataHex.substring(m*2, (m*2)+2),16)&0xFF);			   
			    }
			    for(int n = 0; n < 133; n++){
				sum+=frame[n];   
				if(sum > 127){
				    sum = sum-256;
				}else if( sum < -128){
				    sum = sum + 256; 
				}	    			
			    }
			    if(sum != -128){
				sum =(256-sum);
			    }
			    checksum = (byte) (sum);
			    frame[133] = checksum;
			    sum = 0;

			    // In the S2 pass the frame is judged on this reply, which must be "06". The S1 and
			    // S3 passes decide on sendData's result instead.
			    String resp = transport.readResponse(frame, frame.length, 100, uiHandler);

			    if(!resp.equals("06")) {
				dataReader.close();
				burnOk=false; 
				return;
			    }else {
				Message m = uiHandler.obtainMessage(2,"");
				uiHandler.sendMessage(m);
				dataHex = "5000";
				dataFrameLen = 0;
			    }
			}
		    }
		}else{
		    if(dataFrameLen==0){
			gapPending = true;
		    }
		    if(dataFrameLen!=0){
			int tem = Math.abs(dataAddr - Integer.parseInt(currentLine.substring(4,10), 16));
			if(tem < (128 - dataFrameLen)){
			    for(int i=0;i< tem;i++){    			    	
				dataHex = dataHex + "FF";
				dataFrameLen++;
				dataAddr++;
			    }  				
			}else{
			    if(tem != (128 - dataFrameLen)){
				gapPending = true;
				gapSeen = true;
			    }
			    for(int i=0;i<128 - dataFrameLen;i++){
				dataHex = dataHex + "FF";
				dataFrameLen++;
				dataAddr++;
			    }
			    for(int m=0; m<dataHex.length()/2; m++){
				frame[m] = (byte) (Integer.parseInt(dataHex.substring(m*2, (m*2)+2),16)&0xFF);			   
			    }
			    for(int n = 0; n < 133; n++){
				sum+=frame[n];   
				if(sum > 127){
				    sum = sum-256;
				}else if( sum < -128){
				    sum = sum + 256; 
				}	    			
			    }
			    if(sum != -128){
				sum =(256-sum);
			    }
			    checksum = (byte) (sum);
			    frame[133] = checksum;

			    String resp = transport.readResponse(frame, frame.length, 100, uiHandler);
			    if(!resp.equals("06")) {
				dataReader.close();
				burnOk=false; 
				return;
			    }else {
				Message m = uiHandler.obtainMessage(2,"");
				uiHandler.sendMessage(m);
				dataHex = "5000";
				dataFrameLen = 0;
				sum = 0;
			    }
			}
		    }

		    if(!burnOk) continue;

		    if(gapPending){
			checkStatus();
			if(!burnOk) {
			    dataReader.close();
			    return;
			}
			if(dataFrameLen==0)
			{
			    if(!currentLine.substring(8,10).equalsIgnoreCase("00") 
				    && !currentLine.substring(8,10).equalsIgnoreCase("80")){
				if(Integer.parseInt(currentLine.substring(8,10),16) > 128){
				    dataHex = dataHex + currentLine.substring(4,8) + "80";	 
				    int f = Integer.parseInt(currentLine.substring(8,10),16) - 128;
				    for(int k = 0; k < f; k++ ){
					dataHex = dataHex + "FF";
					dataFrameLen++;			    	
				    }				    						    	   			  
				}else if((Integer.parseInt(currentLine.substring(8,10),16) > 0) &&
					Integer.parseInt(currentLine.substring(8,10),16) < 128){
				    dataHex = dataHex + currentLine.substring(4,8)+"00";
				    int f = Integer.parseInt(currentLine.substring(8,10),16);
				    for(int k = 0; k < f; k++ ){		    	
					dataHex = dataHex + "FF";
					dataFrameLen++;			    	
				    }				    	    	
				}
			    }			    			    			 
			}		 
			dataAddr = Integer.parseInt(currentLine.substring(4,10), 16);			     
		    }

		    gapPending = false;				 				    			    			

		    len = Integer.parseInt(currentLine.substring(2,4), 16) - 4;
		    for(int i=0;i<len;i++){
			if (dataFrameLen == 0) 
			{
			    if (Integer.toHexString(dataAddr).length() == 1)
				dataHex = dataHex+"00000"+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(dataAddr).length() == 2)
				dataHex = dataHex+"0000"+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(dataAddr).length() == 3)
				dataHex = dataHex+"000"+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(dataAddr).length() == 4)
				dataHex = dataHex+"00"+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(dataAddr).length() == 5)
				dataHex = dataHex+"0"+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(dataAddr).length() == 6)
				dataHex = dataHex+Integer.toHexString(dataAddr).toUpperCase(Locale.getDefault());
			}
			dataHex = dataHex+currentLine.substring((i*2)+10,(i*2)+12);
			dataAddr++;
			dataFrameLen++;
			if(dataFrameLen == 128){
			    for(int m=0; m<dataHex.length()/2; m++){
				frame[m] = (byte) (Integer.parseInt(dataHex.substring(m*2, (m*2)+2),16)&0xFF);			   
			    }
			    for(int n = 0; n < 133; n++){
				sum+=frame[n];   
				if(sum > 127){
				    sum = sum-256;
				}else if( sum < -128){
				    sum = sum + 256; 
				}	    			
			    }
			    if(sum != -128){
				sum =(256-sum);
			    }
			    checksum = (byte) (sum);
			    frame[133] = checksum;
			    sum = 0;
			    String resp = transport.readResponse(frame, frame.length, 100, uiHandler);
			    if(!resp.equals("06")) {
				dataReader.close();
				burnOk=false; 
				return;
			    }else {
				Message m = uiHandler.obtainMessage(2,"");
				uiHandler.sendMessage(m);
				dataHex = "5000";
				dataFrameLen = 0;
			    }
			}
		    }
		}	     	
	    }
	    flushDataBlock();
	    if(!burnOk) {
		dataReader.close();
		return;
	    }
	    dataReader.close();	   
	}
	if(hasSeg3){
	    sum = 0;
	    if(!burnOk) return;
	    isr =new InputStreamReader(new ByteArrayInputStream(hexData.getBytes()));
	    extReader = new BufferedReader(isr);	
	    while ((currentLine = extReader.readLine()) != null){
		if (currentLine.equalsIgnoreCase("") || currentLine.equalsIgnoreCase(null))
		    continue;
		if(!currentLine.substring(1,2).equalsIgnoreCase("3")) 
		    continue;

		if (extAddr == Integer.parseInt(currentLine.substring(4,12), 16)){ 
		    extAddr = Integer.parseInt(currentLine.substring(4,12), 16);
		    // For S3 the count minus 4 address bytes and the checksum gives the data length; data
		    // starts at character 12.
		    len = Integer.parseInt(currentLine.substring(2,4), 16) - 5;
		    for(int i=0;i<len;i++){
			if (extFrameLen == 0) 
			{
			    if (Integer.toHexString(extAddr).length() == 1)
				extHex = extHex+"0000000"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 2)
				extHex = extHex+"000000"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 3)
				extHex = extHex+"00000"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 4)
				extHex = extHex+"0000"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 5)
				extHex = extHex+"000"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 6)
				extHex = extHex+"00"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 7)
				extHex = extHex+"0"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 8)
				extHex = extHex+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			}
			extHex = extHex+currentLine.substring((i*2)+12,(i*2)+14);
			extAddr++;
			extFrameLen++;
			if(extFrameLen == 128){
			    for(int m=0; m<extHex.length()/2; m++){
				frame[m] = (byte) (Integer.parseInt(extHex.substring(m*2, (m*2)+2),16)&0xFF);			   
			    }
			    for(int n = 0; n < 133; n++){
				sum+=frame[n];   
				if(sum > 127){
				    sum = sum-256;
				}else if( sum < -128){
				    sum = sum + 256; 
				}	    			
			    }
			    if(sum != -128){
				sum =(256-sum);
			    }
			    checksum = (byte) (sum);
			    frame[133] = checksum;
			    sum = 0;
			    transport.readResponse(frame, frame.length, 100, uiHandler);
			    if(!transport.sendData(frame,"06",100,uiHandler)) {
				extReader.close();
				burnOk=false; 
				return;
			    }else {
				Message m = uiHandler.obtainMessage(2,"");
				uiHandler.sendMessage(m);
				extHex = "50";
				extFrameLen = 0;
			    }
			}
		    }
		}else{
		    if(extFrameLen==0){
			gapPending = true;
		    }
		    if(extFrameLen!=0){
			int tem = Math.abs(extAddr - Integer.parseInt(currentLine.substring(4,12), 16));
			if(tem < (128 - extFrameLen)){
			    for(int i=0;i< tem;i++){    			    	
				extHex = extHex + "FF";
				extFrameLen++;
				extAddr++;
			    }  				
			}else{
			    if(tem != (128 - extFrameLen)){
				gapPending = true;
				gapSeen = true;
			    }
			    for(int i=0;i<128 - extFrameLen;i++){
				extHex = extHex + "FF";
				extFrameLen++;
				extAddr++;
			    }
			    for(int m=0; m<extHex.length()/2; m++){
				frame[m] = (byte) (Integer.parseInt(extHex.substring(m*2, (m*2)+2),16)&0xFF);			   
			    }
			    for(int n = 0; n < 133; n++){
				sum+=frame[n];   
				if(sum > 127){
				    sum = sum-256;
				}else if( sum < -128){
				    sum = sum + 256; 
				}	    			
			    }
			    if(sum != -128){
				sum =(256-sum);
			    }
			    checksum = (byte) (sum);
			    frame[133] = checksum;
			    transport.readResponse(frame, frame.length, 100, uiHandler);
			    if(!transport.sendData(frame,"06",100,uiHandler)) {
				extReader.close();
				burnOk=false; 
				return;
			    }else {
				Message m = uiHandler.obtainMessage(2,"");
				uiHandler.sendMessage(m);
				extHex = "50";
				extFrameLen = 0;
				sum = 0;
			    }
			}
		    }
		    if(!burnOk) continue;

		    if(gapPending){
			checkStatus();
			if(!burnOk) {
			    extReader.close();
			    return;
			}
			if(extFrameLen==0)
			{
			    if(!currentLine.substring(10,12).equalsIgnoreCase("00") 
				    && !currentLine.substring(10,12).equalsIgnoreCase("80")){
				if(Integer.parseInt(currentLine.substring(10,12),16) > 128){
				    extHex = extHex + currentLine.substring(4,10) + "80";	 
				    int f = Integer.parseInt(currentLine.substring(10,12),16) - 128;
				    for(int k = 0; k < f; k++ ){
					extHex = extHex + "FF";
					extFrameLen++;			    	
				    }				    						    	   			  
				}else if((Integer.parseInt(currentLine.substring(10,12),16) > 0) &&
					Integer.parseInt(currentLine.substring(10,12),16) < 128){
				    extHex = extHex + currentLine.substring(4,10)+"00";
				    int f = Integer.parseInt(currentLine.substring(10,12),16);
				    for(int k = 0; k < f; k++ ){		    	
					extHex = extHex + "FF";
					extFrameLen++;			    	
				    }				    	    	
				}
			    }			    			    			 
			}		 
			extAddr = Integer.parseInt(currentLine.substring(4,12), 16);			     
		    }

		    gapPending = false;				 				    			    			

		    len = Integer.parseInt(currentLine.substring(2,4), 16) - 5;
		    for(int i=0;i<len;i++){
			if(extFrameLen == 0) 
			{
			    if (Integer.toHexString(extAddr).length() == 1)
				extHex = extHex+"0000000"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 2)
				extHex = extHex+"000000"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 3)
				extHex = extHex+"00000"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 4)
				extHex = extHex+"0000"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 5)
				extHex = extHex+"000"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 6)
				extHex = extHex+"00"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 7)
				extHex = extHex+"0"+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			    else if (Integer.toHexString(extAddr).length() == 8)
				extHex = extHex+Integer.toHexString(extAddr).toUpperCase(Locale.getDefault());
			}
			extHex = extHex+currentLine.substring((i*2)+12,(i*2)+14);
			extAddr++;
			extFrameLen++;
			if(extFrameLen == 128){
			    for(int m=0; m<extHex.length()/2; m++){
				frame[m] = (byte) (Integer.parseInt(extHex.substring(m*2, (m*2)+2),16)&0xFF);			   
			    }
			    for(int n = 0; n < 133; n++){
				sum+=frame[n];   
				if(sum > 127){
				    sum = sum-256;
				}else if( sum < -128){
				    sum = sum + 256; 
				}	    			
			    }
			    if(sum != -128){
				sum =(256-sum);
			    }
			    checksum = (byte) (sum);
			    frame[133] = checksum;
			    sum = 0;
			    transport.readResponse(frame, frame.length, 100, uiHandler);
			    if(!transport.sendData(frame,"06",100,uiHandler)) {
				extReader.close();
				burnOk=false; 
				return;
			    }else {
				Message m = uiHandler.obtainMessage(2,"");
				uiHandler.sendMessage(m);
				extHex = "50";
				extFrameLen = 0;
			    }
			}
		    }
		}	     	
	    }
	    flushExtBlock();
	    if(!burnOk) {
		extReader.close();
		return;
	    }
	    extReader.close();			    	   
	}
    }

    private void sendBootCheck() throws Exception {
	// These are the same six bytes as the "50" + "FFFFFFFF" + "B4" closing frame used elsewhere:
	// 80 is 0x50, -1 is 0xFF and -76 is 0xB4.
	byte[] command = {80, -1, -1, -1, -1, -76};
	if (!transport.sendData(command, "06", 100, uiHandler)) {
	    burnOk = false;
	    return;
	}
	uiHandler.sendMessage(uiHandler.obtainMessage(2, ""));
    }

    private void flushCodeBlock() throws Exception
    {
	int sum = 0; 
	byte checksum = 0;  

	if(codeFrameLen==0){	 		    		   
	    Message m = uiHandler.obtainMessage(2,"");
	    uiHandler.sendMessage(m);	 		    		    
	}		
	else{			
	    if(codeFrameLen<128){
		for(int i=0;i<128-codeFrameLen;i++){
		    codeHex = codeHex + "FF";
		}
	    }
	    for(int m=0; m<codeHex.length()/2; m++){
		frame[m] = (byte) (Integer.parseInt(codeHex.substring(m*2, (m*2)+2),16)&0xFF);			      
	    }
	    for(int n = 0; n < 133; n++){
		sum+=frame[n];    
		if(sum > 127){
		    sum = sum-256;
		}else if( sum < -128){
		    sum = sum + 256; 
		}	    			
	    }
	    if(sum != -128){
		sum =(256-sum);
	    }
	    checksum = (byte) (sum);
	    frame[133] = checksum;
	    transport.readResponse(frame, frame.length, 100, uiHandler);		    		    
	    if(transport.sendData(frame,"06",100,uiHandler)){		    		  		    		    
		Message m = uiHandler.obtainMessage(2,"");
		uiHandler.sendMessage(m);
	    }		    		 		    		  		    		    
	    else{
		codeReader.close();
		burnOk=false; 
		return;
	    }		    		  		    		    		    		    		   		    	
	}		 	
    }

    /**
     * This is also called from messages 7 and 9, so a failed run leaves no partial frame or
     * segment flag behind.
     */
    private void resetState() {		 	
	burnOk = true;
	codeHex = "500000";
	dataHex = "5000";
	extHex = "50";
	codeFrameLen = 0;
	dataFrameLen = 0;
	extFrameLen = 0;
	codeAddr = 0;
	dataAddr = 10000;
	extAddr = 1000000;
	hasSeg1 = false;
	gapPending = false; 
	hasSeg2 = false; 
	hasSeg3 = false; 
	gapSeen = false;
	currentLine = null;
	handshakeBar.setProgress(0);
	burnBar.setProgress(0);
    }

    private void flushDataBlock() throws Exception
    {	
	int sum = 0; 
	byte checksum = 0;  

	if(dataFrameLen==0){	 		    		   
	    Message m = uiHandler.obtainMessage(2,"");
	    uiHandler.sendMessage(m);	 		    		    
	}		
	else{			
	    if(dataFrameLen<128){
		for(int i=0;i<128-dataFrameLen;i++){
		    dataHex = dataHex + "FF";
		}
	    }
	    for(int m=0; m<dataHex.length()/2; m++){
		frame[m] = (byte) (Integer.parseInt(dataHex.substring(m*2, (m*2)+2),16)&0xFF);			      
	    }
	    for(int n = 0; n < 133; n++){
		sum+=frame[n];    
		if(sum > 127){
		    sum = sum-256;
		}else if( sum < -128){
		    sum = sum + 256; 
		}	    			
	    }
	    if(sum != -128){
		sum =(256-sum);
	    }
	    checksum = (byte) (sum);
	    frame[133] = checksum;
	    transport.readResponse(frame, frame.length, 100, uiHandler);
	    
	    if(transport.sendData(frame,"06",100,uiHandler)){		    		  		    		    
		Message m = uiHandler.obtainMessage(2,"");
		uiHandler.sendMessage(m);
	    }		    		 		    		  		    		    
	    else{
		dataReader.close();
		burnOk=false; 
		return;
	    }		    		  		    		    		    		    		   		    	
	}		 	
    }

    private void flushExtBlock() throws Exception
    {

	int sum = 0; 
	byte checksum = 0;  

	if(extFrameLen==0){	 		    		   
	    Message m = uiHandler.obtainMessage(2,"");
	    uiHandler.sendMessage(m);	 		    		    
	}		
	else{			
	    if(extFrameLen<128){
		for(int i=0;i<128-extFrameLen;i++){
		    extHex = extHex + "FF";
		}
	    }
	    for(int m=0; m<extHex.length()/2; m++){
		frame[m] = (byte) (Integer.parseInt(extHex.substring(m*2, (m*2)+2),16)&0xFF);			      
	    }
	    for(int n = 0; n < 133; n++){
		sum+=frame[n];    
		if(sum > 127){
		    sum = sum-256;
		}else if( sum < -128){
		    sum = sum + 256; 
		}	    			
	    }
	    if(sum != -128){
		sum =(256-sum);
	    }
	    checksum = (byte) (sum);
	    frame[133] = checksum;
	    if(transport.sendData(frame,"06",100,uiHandler)){		    		  		    		    
		Message m = uiHandler.obtainMessage(2,"");
		uiHandler.sendMessage(m);
	    }		    		 		    		  		    		    
	    else{
		extReader.close();
		burnOk=false; 
		return;
	    }		    		  		    		    		    		    		   		    	
	}		 	
    }

    /**
     * Only the two replies listed keep burnOk set; anything else, including a timeout string,
     * clears it.
     */
    private void checkStatus() throws IOException{
	byte[] stata = new byte[1];
	stata[0] = 0x4F;
	String rcv = transport.readResponse(stata,1,100,uiHandler);	
	if (!(rcv.equals("5F0203009C")) && !(rcv.equals("5F0204009B")))
	    burnOk = false;     		
    }

    /**
     * This fills codeCount, dataCount, idCode and burnStep, and moves the handshake bar from 20 to
     * 100.
     */
    private void handshake() throws Exception {
	postHandshakeProgress(20);
	byte[] rcv = BurnProtocol.sendCommand("20", 1);
	byte[] data = new byte[4];
	ByteUtils.copyBytes(rcv, data, 4,4);
	String idCode1 = StringUtils.ByteArrayToString(data);
	ByteUtils.copyBytes(rcv, data, 36,4);
	String idCode2 = StringUtils.ByteArrayToString(data);		
	if (secondFileLoaded)
	    BurnProtocol.checkEcho(StringUtils.ByteArrayToString(BurnProtocol.appendChecksum(StringUtils.StringToByteArray("1004" + idCode2))), "06");
	else
	    BurnProtocol.checkEcho(StringUtils.ByteArrayToString(BurnProtocol.appendChecksum(StringUtils.StringToByteArray("1004" + idCode1))), "06");

	postHandshakeProgress(30);
	BurnProtocol.sendCommand("21", 1);
	BurnProtocol.checkEcho("11 01 00 EE", "06");

	postHandshakeProgress(40);
	byte[] codeRange = BurnProtocol.sendCommand("25", 1);
	byte[] code = new byte[4];
	ByteUtils.copyBytes(codeRange, code, 3,4);
	// The code range bounds are read big-endian from reply bytes 3 to 6 and 7 to 10. The counting
	// loop treats both bounds as inclusive.
	long codeStartAddr = ByteUtils.readBigEndianUint32(code);
	ByteUtils.copyBytes(codeRange, code, 7,4);
	long codeEndAddr = ByteUtils.readBigEndianUint32(code);
	postHandshakeProgress(50);
	byte[] dataRange = BurnProtocol.sendCommand("2B", 1);
	byte[] data1 = new byte[4];
	ByteUtils.copyBytes(dataRange, data1, 3,4);
	long startAddr = ByteUtils.readBigEndianUint32(data1);
	ByteUtils.copyBytes(dataRange, data1, 7,4);
	long endAddr = ByteUtils.readBigEndianUint32(data1);
	postHandshakeProgress(60);
	byte[] startAddr1;
	codeCount = 0;
	dataCount = 0;
	rcv = BurnProtocol.sendCommand("26", 2);
	// count the erase blocks that fall in the code and data areas
	for (int i = 4; i < rcv.length - 1; i += 8) {					
	    startAddr1 = new byte[4];
	    // Entries are 8 bytes apart starting at offset 4, and each holds its block start in the
	    // first 4 bytes. The loop stops before the final reply byte. A block inside both ranges is
	    // counted in both.
	    ByteUtils.copyBytes(rcv, startAddr1, i, 4);
	    long address = ByteUtils.readBigEndianUint32(startAddr1);
	    if (codeStartAddr <= address && address <= codeEndAddr) {
		codeCount++;					
	    }
	    if (startAddr <= address && address <= endAddr) {
		dataCount++;
	    }
	}
	// codeCount is decremented before the sum. Example: 10 blocks in the code range and 2 in the
	// data range give codeCount 9 and dataCount 11. eraseCode then sends indices 9 down to 1, and
	// eraseData sends 11 down to 10.
	dataCount = --codeCount + dataCount;
	postHandshakeProgress(70);
	BurnProtocol.checkEcho("3F 07 02 40 04 B0 02 08 04 B6", "06");
	Thread.sleep(100);
	SerialModel sc = new SerialModel(this);
	sc.change(SerialModel.BPS_57600N81);  
	Thread.sleep(100);
	postHandshakeProgress(80);
	Thread.sleep(200);
	postHandshakeProgress(90);
	BurnProtocol.checkEcho("06", "06");					 
	String rcvS = BurnProtocol.sendHexCommand("40", 1);
	LogModel.i("YT**BurnMPUActivity", "rcvS:" + rcvS);                

	if (rcvS.equals("16")) {
	    // Id versions are tried in the order 1, 2, 0. A "26" reply accepts the current id, and
	    // "E5" from the native call aborts at once. Failing all three throws.
	    for (int ver: new int[] {1, 2, 0}) {
		LogModel.i("YT**BurnMPUActivity", "ver:" + ver);
		idCode = NativeHandler.getIDCode(activity, "MPUB2", ver);	
		if("E5".equals(idCode)) {
		    throw new Exception("烧录参数异常（id ver）");
		}
		LogModel.i("YT**BurnMPUActivity", "MPUB2:" + idCode);
		if("26".equals(BurnProtocol.sendHexCommand(StringUtils.ByteArrayToString(
			BurnProtocol.appendChecksum(StringUtils.StringToByteArray("6010" + idCode))), 1))) {
		    break;
		}
		if(ver == 0) {
		    throw new Exception("请关送电后重试");
		}
	    }
	    // burnStep becomes 0x10 only when the device id differs from expectedId. Otherwise it
	    // keeps its earlier value, and a value other than 0x10 or 0x1A makes the switch in
	    // startBurn write nothing before erasing.
	    if (!idCode.equalsIgnoreCase(expectedId))
		burnStep = 0x10;
	} else if (rcvS.equals("26")) {
	    burnStep = 0x1A;
	} else
	    throw new Exception(getString(R.string.comm_error));

	LogModel.i("YT**BurnMPUActivity", "step:" + burnStep);
	postHandshakeProgress(100);
    }

    private void verifyChecksum() throws Exception{					
	String rcv = BurnProtocol.sendHexCommand("4B", 7);
	LogModel.i("YT**BurnMPUActivity", "4B:" + rcv);                
	// Hex characters 4 to 11 are bytes 2 to 5 of the 7-byte reply. They are compared
	// case-sensitively with verifyCode, and an empty reply also fails.
	if (TextUtils.isEmpty(rcv) || !rcv.substring(4, 12).equals(verifyCode))
	    throw new Exception("验证失败");
	Thread.sleep(100);
	postBurnProgress(100);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	idle = true;
	if (timer != null) {
	    timer.cancel();
	    timer = null;
	}
    }               
}
