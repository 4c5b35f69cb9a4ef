/*
 * Runs a fire-control setup screen for a Y15 device. Clicks and pull-to-refresh on the main thread
 * queue numbered jobs onto one background HandlerThread. That thread reads device state, fetches
 * parameters through ParamSyncer, writes them back and resets the device. Outcomes return as
 * numbered messages to uiHandler, which updates the text, buttons, progress dialog, toasts and
 * info dialog. requestBundle, msgContent and syncFailed carry state between jobs, and since one
 * looper serves them all, jobs run one at a time in the order queued.
 */
package com.garrilin.yt.activity.y15;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.smart.widget.DialogInfo;
import com.garrilin.smart.widget.DialogList;
import com.garrilin.ytsmartopen.R;

import app.database.UniversalDataStore;

import app.device.ParamSyncer;
import app.device.Y15Model;

import app.comm.DeviceCommand;

import app.device2.Y15MenuHelper;

public class Y15FireActivity extends LocalY15Activity implements View.OnClickListener {

	private static final String TAG = "YT**Y15FireA";

	private TextView infoText;
	private Button startButton;
	private Button syncButton;
	private Button setButton;

	private CheckBox fireCheckBox;

	private DialogInfo infoDialog;
	private DialogList listDialog;

	/**
	 * Mirrors the checkbox; the start dialog reads it when its confirm button is clicked, not when
	 * the dialog opens.
	 */
	private boolean fireChecked;
	/**
	 * Set only when the fetch in activateFireControl fails; while true, each successful getData
	 * also tells the user to press the set button.
	 */
	private boolean syncFailed;
	/**
	 * Parameter payload from the last successful getData; restartFireControl refuses to run while
	 * it is null or empty.
	 */
	private String msgContent;

	private HandlerThread handlerThread;
	private Handler workHandler;
	/**
	 * Built only by activateFireControl, so the sync job reuses the request from the last start
	 * run.
	 */
	private Bundle requestBundle;

	private boolean busy = false;

	/**
	 * Codes: 11 and 12 put text in infoText and reveal the sync or set button, 61 and 62 show and
	 * hide progress, 90 is a long toast, 80 a modal dialog. Messages arriving after finish() are
	 * dropped, and exceptions are logged rather than thrown on the main thread.
	 */
	final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishing()) {
				return;
			}
			try {
				switch (msg.what) {
					case 11:
						infoText.setText(LogModel.getMsg(msg));
						syncButton.setVisibility(View.VISIBLE);
						break;
					case 12:
						infoText.setText(LogModel.getMsg(msg));
						setButton.setVisibility(View.VISIBLE);
						break;
					case 61:
						showProgressDialog(LogModel.getMsg(msg));
						break;
					case 62:
						hideProgressDialog();
						break;
					case 90:
						ToastUtils.showLong(activityContext, LogModel.getMsg(msg));
						break;
					case 80:
						if (infoDialog != null) {
							infoDialog.cancel();
						}
						// The previous dialog is cancelled first so at most one is open; both
						// buttons do nothing, so the dialog only informs.
						infoDialog = new DialogInfo.DialogInfoBuilder(activityContext)
								.setMessage(LogModel.getMsg(msg))
								.setPositiveButton(getString(R.string.confirm))
								.setNegativeButton(null)
								.setListener(new DialogInfo.OnButtonClickListener() {
									@Override
									public void clickPositive(View view) {

									}

									@Override
									public void clickNegative(View view) {

									}
								}).create();
						infoDialog.show();
						infoDialog.applyWindowLayout(activityContext);
				}
			} catch (Exception e) {
				LogModel.printLog(TAG, e);
			}
		}
	};

	/**
	 * Characters 6–8 of the special read become xx and 8–10 become yy, so a string shorter than 10
	 * throws and the worker shows it in a dialog. If xx is "00" or the firmware name is null,
	 * nothing is written and dialog (01) appears. Example: xx "81", yy "03" and a name sorting
	 * before the version string gives remark "0080055903" and a write.
	 */
	private void activateFireControl() throws Exception {
		syncFailed = false;
		String mfg = Y15Model.readMfgCode();
		requestBundle = new Bundle();
		requestBundle.putString("mfg", mfg);

		String l9 = DeviceCommand.readSpecial(0x800558L);
		String xx = l9.substring(6, 8);
		String yy = l9.substring(8, 10);

		boolean flag = false;
		if (!"00".equals(xx)) {
			String h8 = Y15Model.readH8Info(false).getString("name");
			if (h8 != null) {
				requestBundle.putString("mpu_version", h8);
				// Case-insensitive lexicographic comparison; a positive result means h8 sorts
				// before the constant.
				if ("MPBSF3R16.00.0".compareToIgnoreCase(h8) > 0) {
					requestBundle.putString("remark", "008005" + "59" + yy);
					if ("81".equals(xx) && !"00".equals(yy)) {
						flag = true;
					}
				} else {
					requestBundle.putString("remark", "");
					flag = !"82".equals(xx);
				}
			}
		}

		// This first fetch's result is discarded; only its failure matters, which sets syncFailed,
		// reveals the sync button and rethrows. On success getData fetches again and
		// restartFireControl writes the result.
		if (flag) {
			requestBundle.putString("func", "F001");
			LogModel.i(TAG, xx + "," + yy);
			try {
				ParamSyncer.fetchParams(activityContext, requestBundle);
			} catch (Exception e) {
				syncFailed = true;
				String msg = "请至网络好的地方,点击 " + syncButton.getText().toString() + " 按钮";
				uiHandler.sendMessage(uiHandler.obtainMessage(11, msg));
				throw new Exception(msg);
			}
			getData();
			restartFireControl();
		} else {
			// Suffixes (01), (10) and (11) tell apart no action, written and reset, and write
			// refused.
			uiHandler.sendMessage(uiHandler.obtainMessage(80, getString(R.string.fire_control_on) + "(01)"));
		}
	}

	/**
	 * Called from a plain thread, so the dialog is built inside a Runnable posted to the main
	 * looper. Choosing an item records it, opens that menu target and finishes this screen.
	 */
	private void showAnnouncement() {
		try {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listDialog != null) {
						listDialog.cancel();
					}
					Y15MenuHelper helper = new Y15MenuHelper(activityContext);
					listDialog = new DialogList.DialogListBuilder(activityContext)
							.setTitle(getString(R.string.ann))
							.setItems(helper.getMenuItems())
							.setListener(new DialogList.OnItemSelectListener() {
								@Override
								public void onItemSelected(String item) {
									UniversalDataStore.saveUniversalData("1000", deviceInfo, item + TAG);
									helper.jumpToMenuItem(item);
									if (listDialog != null) {
										listDialog.cancel();
									}
									finish();
								}
							}).create();
					listDialog.show();
					listDialog.applyWindowLayout(activityContext);
				}
			});
		} catch (Exception e) {
			LogModel.printLog(TAG, e);
		}
	}

	private void initToolbar() {
		// Same behavior as the hardware back key in onKeyDown.
		setBackClickListener(new IconClickListener() {
			@Override
			public void onIconClick(View view) {
				Y15MainActivity.jump(activityContext);
				finish();
			}
		});
		setMoreClickListener(new IconClickListener() {
			@Override
			public void onIconClick(View view) {
				new Thread() {
					@Override
					public void run() {
						super.run();
						showAnnouncement();
					}
				}.start();
			}
		});
		setTitleText(getString(R.string.fire_state));
		showMfgText(null, uiHandler);
	}

	private void initCheckListener() {
		fireCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Only checking is recorded; unchecking just clears the flag.
					UniversalDataStore.saveUniversalData("1000", deviceInfo, "fire" + TAG);
					fireChecked = true;
				} else {
					fireChecked = false;
				}
			}
		});
	}

	private void initSwipeRefresh() {
		// 获取 SwipeRefreshLayout 实例
		final SwipeRefreshLayout refreshLayout = findViewById(R.id.srl);
		// 设置下拉进度的主题颜色
		refreshLayout.setColorSchemeResources(R.color.colorAccent);
		// 设置下拉进度的样式
		refreshLayout.setSize(SwipeRefreshLayout.LARGE);
		// Scaled spinner whose end offset is 400 pixels.
		refreshLayout.setProgressViewEndTarget(true, 400);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The refresh runs on the worker, queued behind any running job.
				workHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshData();
						// Views are touched only on the main thread, so the spinner is stopped
						// there 100 ms after refreshData returns.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// 取消显示刷新进度
								refreshLayout.setRefreshing(false);
							}
						}, 100);
					}
				});
			}
		});
	}

	/**
	 * Job codes: 0 refresh, 1 start, 2 sync, 3 set. Any exception becomes an info dialog and the
	 * finally always hides progress, so a failing job never leaves the progress dialog up.
	 */
	private void initWorker() {
		handlerThread = new HandlerThread("thread");
		handlerThread.start();
		workHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				try {
					switch (msg.what) {
						case 0:
							refreshData();
							break;
						case 1:
							uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.please_wait)));
							busy = true;
							activateFireControl();
							break;
						case 2:
							uiHandler.sendMessage(uiHandler.obtainMessage(61, "G" + getString(R.string.please_wait)));
							busy = true;
							getData();
							break;
						case 3:
							uiHandler.sendMessage(uiHandler.obtainMessage(61, "S" + getString(R.string.please_wait)));
							busy = true;
							restartFireControl();
							break;
					}
				} catch (Exception e) {
					LogModel.printLog(TAG, e);
					uiHandler.sendMessage(uiHandler.obtainMessage(80, e.toString()));
				} finally {
					busy = false;
					uiHandler.sendMessage(uiHandler.obtainMessage(62));
				}

				return false;
			}
		});
	}

	/**
	 * Errors here end up as a toast, unlike worker jobs 1–3, which use a dialog.
	 */
	private void refreshData() {
		busy = true;
		try {
			uiHandler.sendMessage(uiHandler.obtainMessage(61, getString(R.string.please_wait)));
			loadDeviceInfo(uiHandler);
		} catch (Exception e) {
			LogModel.printLog(TAG, e);
			uiHandler.sendMessage(uiHandler.obtainMessage(90, e.toString()));
		} finally {
			busy = false;
			uiHandler.sendMessage(uiHandler.obtainMessage(62));
		}
	}

	/**
	 * Device info is reloaded before writing. After a successful write the device is reset, and
	 * the thread waits 100 ms before dialog (10).
	 */
	private void restartFireControl() throws Exception {
		if (msgContent == null || msgContent.length() == 0) {
			throw new Exception("请点击 " + syncButton.getText().toString() + " 按钮");
		}
		loadDeviceInfo(uiHandler);
		if (ParamSyncer.writeParams(activityContext, msgContent)) {
			uiHandler.sendMessage(uiHandler.obtainMessage(90, "电梯重启中"));
			Y15Model.resetDevice();
			Thread.sleep(100);
			uiHandler.sendMessage(uiHandler.obtainMessage(80, getString(R.string.fire_control_on) + "(10)"));
		} else {
			uiHandler.sendMessage(uiHandler.obtainMessage(80, getString(R.string.fire_control_on) + "(11)"));
		}
	}

	/**
	 * Bundle.getInt yields 0 for a missing key, so a response without "code" counts as success. A
	 * nonzero code throws with code and message.
	 */
	private void getData() throws Exception {
		BaseBundle respBundle = ParamSyncer.fetchParams(activityContext, requestBundle);
		int code = respBundle.getInt("code");
		if (code != 0) {
			String message = respBundle.getString("message");
			throw new Exception("数据异常，" + code + "，" + message);
		}
		msgContent = respBundle.getString("msg_content");
		// syncFailed is never cleared here, only at the next start run.
		if (syncFailed) {
			String msg = "请点击 " + setButton.getText().toString() + " 按钮";
			uiHandler.sendMessage(uiHandler.obtainMessage(12, msg));
			uiHandler.sendMessage(uiHandler.obtainMessage(80, msg));
		}
	}

	private void initView() {
		infoText = findViewById(R.id.tv_info);
		startButton = findViewById(R.id.bt_start);
		syncButton = findViewById(R.id.bt_sync);
		setButton = findViewById(R.id.bt_set);
		fireCheckBox = findViewById(R.id.cb_fire);

		// All three buttons route through onClick below.
		startButton.setOnClickListener(this);
		syncButton.setOnClickListener(this);
		setButton.setOnClickListener(this);
	}

	public static void jump(Context context) {
		Intent intent = new Intent(context, Y15FireActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_y15_fire;
	}

	@Override
	protected void bindViews() {
		super.bindViews();
		try {
			initView();
			initCheckListener();
			initSwipeRefresh();
		} catch (Exception e) {
			LogModel.printLog(TAG, e);
		}
	}

	@Override
	protected void onInit() {
		super.onInit();
		initToolbar();
		initWorker();
		// The worker exists only from here on; the first refresh is queued at once.
		workHandler.sendMessage(workHandler.obtainMessage(0));
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_start:
				// Each button logs its own label plus TAG under key "1000" before acting.
				UniversalDataStore.saveUniversalData("1000", deviceInfo, startButton.getText().toString() + TAG);
				// Both buttons stay hidden until a later job reveals one through message 11 or 12.
				setButton.setVisibility(View.GONE);
				syncButton.setVisibility(View.GONE);

				String message = fireChecked ? "已选择消防控制室" : "未选择消防控制室,参数无需调整";
				infoDialog = new DialogInfo.DialogInfoBuilder(activityContext)
						.setMessage(message)
						.setPositiveButton(getString(R.string.confirm))
						.setNegativeButton(null)
						.setListener(new DialogInfo.OnButtonClickListener() {

							@Override
							public void clickNegative(View view) {

							}

							@Override
							public void clickPositive(View view) {
								if (fireChecked) {
									workHandler.sendMessage(workHandler.obtainMessage(1));
								}
							}
						}).create();
				infoDialog.show();
				infoDialog.applyWindowLayout(activityContext);
				break;
			case R.id.bt_sync:
				UniversalDataStore.saveUniversalData("1000", deviceInfo, syncButton.getText().toString() + TAG);
				infoText.setText("");
				// Text is cleared before queuing so any new message replaces old output.
				workHandler.sendMessage(workHandler.obtainMessage(2));
				break;
			case R.id.bt_set:
				UniversalDataStore.saveUniversalData("1000", deviceInfo, setButton.getText().toString() + TAG);
				infoText.setText("");
				workHandler.sendMessage(workHandler.obtainMessage(3));
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		busy = true;
		if (handlerThread != null) {
			// quit() drops queued jobs; a running job still finishes, and uiHandler ignores its
			// messages once the activity is finishing.
			handlerThread.quit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns to the main Y15 screen and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Y15MainActivity.jump(activityContext);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		busy = true;
	}
}
