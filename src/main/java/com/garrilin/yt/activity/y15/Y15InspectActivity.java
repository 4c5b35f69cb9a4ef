/*
 * Runs the test-function screen for a Y15 device: a grid of test names either opens another test
 * activity (finishing this one) or posts work to a background HandlerThread that reads and writes
 * device registers through DeviceCommand. A one-second Timer task reads a status frame while
 * polling is set and posts it to the main-thread handler, which renders over-speed status or input
 * errors depending on overSpeedTesting and inputChecking. Those three flags are plain fields
 * shared by the timer thread, the worker thread and the main thread. On init, the worker first
 * runs finishTest, whose finally block turns polling on.
 */
package com.garrilin.yt.activity.y15;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrilin.smart.utils.DialogUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.adapter.GridTextAdapter;

import app.model.ServiceItem;

import app.comm.DeviceCommand;

import dialog.MessageDialog;

public class Y15InspectActivity extends LocalY15Activity {

	private TextView infoText;
	private GridView gridView;
	private long lastClickTime;
	private HandlerThread workerThread;
	private Handler workerHandler;
	private Timer pollTimer;
	private AlertDialog waitingDialog;
	private boolean polling;
	private boolean overSpeedTesting;
	private boolean inputChecking;

	/**
	 * Runs on the Timer's own thread, so it does no UI work and hands the frame to uiHandler as
	 * message 0.
	 */
	final TimerTask pollTask = new TimerTask() {
		@Override
		public void run() {
			try {
				if (polling) {
					String incomingFrame = DeviceCommand.readData(4223632L, 14);
					Handler handler = uiHandler;
					handler.sendMessage(handler.obtainMessage(0, incomingFrame));
				}
			} catch (Exception exception) {
				// A failed read stops polling; only finishTest or checkTestCondition set the flag
				// again.
				polling = false;
				Handler handler = uiHandler;
				handler.sendMessage(handler.obtainMessage(90, exception.toString()));
			}
		}
	};

	final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (Y15InspectActivity.this.isFinishing()) {
				return;
			}
			try {
				// Message codes: 51 and 52 open and close the waiting dialog, 0 carries a polled
				// frame, 1 sets the info text, 80 shows an error dialog, 90 and 91 show long and
				// short toasts.
				switch (msg.what) {
					case 51:
						waitingDialog = MessageDialog.show(Y15InspectActivity.this, 
							getString(R.string.waiting),
							new MessageDialog.CancelListener() {
								@Override
								public void clickNegative() {
								}
							});
						break;
					case 0:
						String frame = msg.obj.toString();
						try {
							// Both flags start false, so polled frames change nothing until the
							// over-speed test is clicked; checkTestCondition then sets exactly one
							// of them.
							if (overSpeedTesting) {
								showOverSpeedStatus(frame);
							}
							if (inputChecking) {
								showInputErrors(frame);
							}
						} catch (Exception exception) {
							Handler handler = uiHandler;
							handler.sendMessage(handler.obtainMessage(90, exception.toString()));
						}
						break;
					case 1:
						infoText.setText(msg.obj.toString() + "");
						break;
					case 80:
						DialogUtils dialogUtils = new DialogUtils(Y15InspectActivity.this);
						Dialog dialog = dialogUtils.createDialog(msg);
						dialog.show();
						break;
					case 52:
						if (waitingDialog != null) {
							waitingDialog.cancel();
						}
						break;
					case 90:
						ToastUtils.showLong(Y15InspectActivity.this, LogModel.getMsg(msg));
						break;
					case 91:
						ToastUtils.showShort(Y15InspectActivity.this, LogModel.getMsg(msg));
						break;
				}
			} catch (Exception exception) {
				LogModel.printLog("YT**TestFunction", exception);
			}
		}
	};

	// Toggles the over-load bypass value depending on the current register state
	private void setOverSpeedBypass() {
		String statusData;
		try {
			statusData = DeviceCommand.readData(4223632L, 2);
			// Looks at the four characters starting at index 6 of the read data and writes one of
			// two values, so repeated clicks alternate between them.
			DeviceCommand.writeFrame(4223648L, 4, statusData.startsWith("FFFF", 6) ? "80000000" : "8000FFFF");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void checkTestCondition() {
		try {
			// Re-enables polling in case an earlier read failure stopped it.
			polling = true;
			String data = DeviceCommand.readData(4223632L, 14);
			// Characters 14 to 18 of the frame are two 2-character fields, each turned into a bit
			// string that the code indexes from 0 to 7.
			String statusBits = StringUtils.resultToBinary(data.substring(14, 16));
			String inputBits = StringUtils.resultToBinary(data.substring(16, 18));

			// All five input conditions met and the test not yet requested: start the over-speed test
			if (inputBits.startsWith("11111", 3) && statusBits.charAt(3) == '0') {
				DeviceCommand.writeFrame(4223648L, 6, "8002FFFFA5A5");
				overSpeedTesting = true;
				// Exactly one of the two display modes stays on after this check, so uiHandler
				// renders either the test progress or the list of unmet inputs.
				inputChecking = false;
			} else {
				overSpeedTesting = false;
				inputChecking = true;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void initToolbar() {
		setBackClickListener(new LocalY15Activity.IconClickListener() {
			@Override
			public void onIconClick(View element) {
				Y15MainActivity.jump(activityContext);
				Y15InspectActivity.this.finish();
			}
		});
		// Passing uiHandler lets the base class post results back to the main thread.
		showMfgText(null, uiHandler);
		setTitleText(getString(R.string.test_function));
	}

	private void initTestList() {
		List<ServiceItem> items = new ArrayList<>();
		ServiceItem item = new ServiceItem();
		item.setName(getString(R.string.over_load_test));
		items.add(item);
		item = new ServiceItem();
		item.setName(getString(R.string.over_speed_test));
		items.add(item);
		item = new ServiceItem();
		item.setName(getString(R.string.empty_cage_test));
		items.add(item);
		item = new ServiceItem();
		item.setName(getString(R.string.speed_governor));
		items.add(item);
		item = new ServiceItem();
		item.setName(getString(R.string.overload_operation_test));
		items.add(item);
		// When publicPcbType is 32, the two brake and seal entries are left out, so the grid shows
		// five items instead of seven.
		if (DeviceCommand.publicPcbType != 32) {
			item = new ServiceItem();
			item.setName(getString(R.string.brake_alone_test));
			items.add(item);
			item = new ServiceItem();
			item.setName(getString(R.string.seal_star));
			items.add(item);
		}
		GridTextAdapter adapter = new GridTextAdapter(activityContext, items);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				long clickTime;
				String color = ((TextView) view.findViewById(R.id.tv)).getText().toString();
				// Cells with empty text are ignored and do not update lastClickTime.
				if (color.length() != 0) {
					clickTime = System.currentTimeMillis();
					// Debounces taps: with a previous click at 10000 ms, a tap at 11500 ms is only
					// 1500 ms later and gets the retry toast. The 0 passed to makeText is
					// Toast.LENGTH_SHORT.
					if (clickTime - lastClickTime < 2000L) {
						Toast.makeText(activityContext, getString(R.string.retry_later), 0).show();
						return;
					} else {
						try {
							// Items are matched by comparing the cell text with the same string
							// resources used in initTestList, so both places must use the same
							// names.
							if (color.equals(getString(R.string.over_load_test))) {
								workerHandler.sendMessage(workerHandler.obtainMessage(11));
							} else {
								if (color.equals(getString(R.string.over_speed_test))) {
									if (DeviceCommand.publicPcbType == 32) {
										OverSpeedGDActivity.jump(activityContext);
										Y15InspectActivity.this.finish();
									} else {
										workerHandler.sendMessage(workerHandler.obtainMessage(12));
									}
								} else if (color.equals(getString(R.string.empty_cage_test))) {
									if (DeviceCommand.publicPcbType == 32) {
										EmptyCageGDActivity.jump(activityContext);
										Y15InspectActivity.this.finish();
									} else {
										TestEmptyActivity.jump(activityContext);
										Y15InspectActivity.this.finish();
									}
								} else if (color.equals(getString(R.string.speed_governor))) {
									if (DeviceCommand.publicPcbType == 32) {
										SCSTestCageLowSpdGDActivity.jump(activityContext);
										Y15InspectActivity.this.finish();
									} else {
										TestGovernorActivity.jump(activityContext);
										Y15InspectActivity.this.finish();
									}
								} else if (color.equals(getString(R.string.brake_alone_test))) {
									if (DeviceCommand.publicPcbType != 32) {
										Y15SingleBrakeActivity.jump(activityContext);
										Y15InspectActivity.this.finish();
									}
								} else if (color.equals(getString(R.string.seal_star))) {
									if (DeviceCommand.publicPcbType != 32) {
										Y15SealStarActivity.jump(activityContext);
										Y15InspectActivity.this.finish();
									}
								} else if (color.equals(getString(R.string.overload_operation_test))) {
									OverloadOperateActivity.jump(activityContext);
									Y15InspectActivity.this.finish();
								}
							}
						} catch (Exception exception) {
							LogModel.printLog("YT**TestFunction", exception);
							Handler handler = uiHandler;
							handler.sendMessage(handler.obtainMessage(80, exception.toString()));
						} finally {
							// Runs even when the action threw, so a failed attempt still starts
							// the 2-second wait.
							lastClickTime = clickTime;
						}
					}
				}
			}
		});
	}

	private void startWorkerThread() {
		// A single looper runs device commands one at a time, off the main thread, in the order
		// they were posted.
		workerThread = new HandlerThread("thread");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					// Worker codes: 1 finishes or resets the test, 11 toggles the bypass value, 12
					// checks the over-speed start conditions.
					switch (msg.what) {
						case 1:
							finishTest();
							break;
						case 11:
							setOverSpeedBypass();
							break;
						case 12:
							checkTestCondition();
							break;
					}
				} catch (Exception exception) {
					LogModel.printLog("YT**TestFunction", exception);
					Handler handler = uiHandler;
					handler.sendMessage(handler.obtainMessage(90, exception.toString()));
				}
				// Returning false also passes the message to the Handler's own handleMessage,
				// which this anonymous Handler does not override.
				return false;
			}
		});
	}

	private void finishTest() {
		// Clears polling so the timer task skips its read while this method talks to the device.
		polling = false;
		try {
			loadDeviceInfo(uiHandler);
			DeviceCommand.sendHandshake();
			DeviceCommand.writeFrame(4223648L, 4, "CCCC0000");
		} catch (Exception exception) {
			Handler handler = uiHandler;
			handler.sendMessage(handler.obtainMessage(90, exception.toString()));
		} finally {
			// Runs whether or not the calls failed, so polling always resumes afterwards; this is
			// what starts polling after onInit.
			polling = true;
		}
	}

	private void showOverSpeedStatus(String frame) {
		StringBuilder builder = new StringBuilder();
		String statusBinary = StringUtils.resultToBinary(frame.substring(14, 16));
		String inputBinary = StringUtils.resultToBinary(frame.substring(16, 18));

		// Bit 0 of the status field decides the branch. Bits 2 and 3 pick one of three prompts
		// (00, 01, 11); the combination 10 adds none. Bit 1 adds a further message while the test
		// runs.
		if (statusBinary.charAt(0) == '1') {
			if (statusBinary.charAt(2) == '0' && statusBinary.charAt(3) == '0') {
				builder.append("请按下上超测试开关!");
			} else if (statusBinary.charAt(2) == '0' && statusBinary.charAt(3) == '1') {
				builder.append("请保持按下状态至少5s,然后松开再次按下!");
			} else if (statusBinary.charAt(2) == '1' && statusBinary.charAt(3) == '1') {
				builder.append("上超测试许可，请等待...");
			}

			if (statusBinary.charAt(1) == '1') {
				builder.append("上超测试中，抱闸打开！");
			}
		} else {
			// Turning off overSpeedTesting leaves both display flags false, so the info text stops
			// updating until the test is clicked again.
			overSpeedTesting = false;
			builder.append("上超测速模式禁止，请确认！");

			// Checks input bits 7 down to 3, adding one line for each that is 0; these are the
			// same checks showInputErrors makes.
			if (inputBinary.charAt(7) == '0') {
				builder.append("X50B入力错误！\n");
			}
			if (inputBinary.charAt(6) == '0') {
				builder.append("X40D或者X40G入力错误！\n");
			}
			if (inputBinary.charAt(5) == '0') {
				builder.append("CLS入力错误！\n");
			}
			if (inputBinary.charAt(4) == '0') {
				builder.append("载重小于20%！\n");
			}
			if (inputBinary.charAt(3) == '0') {
				builder.append("电梯不在1楼！\n");
			}
		}

		Handler handler = uiHandler;
		handler.sendMessage(handler.obtainMessage(1, builder.toString()));
	}

	private void showInputErrors(String frame) {
		StringBuilder builder = new StringBuilder();
		String inputBinary = StringUtils.resultToBinary(frame.substring(16, 18));

		if (inputBinary.charAt(7) == '0') {
			builder.append("X50B入力错误！\n");
		}
		if (inputBinary.charAt(6) == '0') {
			builder.append("X40D或者X40G入力错误！\n");
		}
		if (inputBinary.charAt(5) == '0') {
			builder.append("CLS入力错误！\n");
		}
		if (inputBinary.charAt(4) == '0') {
			builder.append("载重小于20%！\n");
		}
		if (inputBinary.charAt(3) == '0') {
			builder.append("电梯不在1楼！\n");
		}
		// For an eight-character result such as 00011111, positions 3 to 7 are all 1, so the final
		// prompt is added. This matches the start condition in checkTestCondition, so clicking the
		// over-speed test again will start it.
		if (inputBinary.startsWith("11111", 3)) {
			builder.append("条件确认完毕，请重新点击上超测试按钮！");
		}

		Handler handler = uiHandler;
		handler.sendMessage(handler.obtainMessage(1, builder.toString()));
	}

	private void initView() {
		infoText = (TextView) findViewById(R.id.tv_info);
		gridView = (GridView) findViewById(R.id.gv_show);
	}

	public static void jump(Context context) {
		Intent intent = new Intent(context, Y15InspectActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_test_fuction;
	}

	@Override
	protected void onInit() {
		super.onInit();
		pollTimer = new Timer();
		// First read comes after one second, then repeats every second on the Timer's thread until
		// onDestroy cancels it.
		pollTimer.schedule(pollTask, 1000L, 1000L);
		startWorkerThread();
		Handler handler = workerHandler;
		// Message 1 makes finishTest the first worker job, so device info and the handshake come
		// before polling is enabled.
		handler.sendMessage(handler.obtainMessage(1));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared before cancelling so a timer task that is already running skips its read.
		polling = false;
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
		if (workerThread != null) {
			// Quitting the looper drops any device commands still queued.
			workerThread.quit();
		}
	}

	@Override
	protected void bindViews() {
		super.bindViews();
		// initView must run before initTestList, which sets the adapter on gridView.
		initView();
		initToolbar();
		initTestList();
	}
}
