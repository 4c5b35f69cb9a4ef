/*
 * Drives the login screen: it restores remembered credentials, checks the input, and then hands
 * the rest of the login to a worker thread. That thread fetches the remote config and stops if the
 * server reports a newer app version. It then compares the encoded password with the remote value,
 * counts failed tries, saves settings and runs the startup syncs before opening PrimaryActivity.
 * The worker thread never changes widgets itself: it posts numbered messages to a main-looper
 * Handler, which shows toasts, dialogs and the loading view. findTitleViews must run initView
 * first, because setListeners and restoreSavedState use the view fields it fills.
 */
package com.garrilin.yt.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garrilin.smart.app.LocalMainActivity;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.service.TimerService;
import com.garrilin.smart.utils.AppUtils;
import com.garrilin.smart.utils.DESUtils;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.SharedUtils;
import com.garrilin.smart.utils.StyleUtils;
import com.garrilin.smart.utils.ToastUtils;
import com.garrilin.ytsmartopen.R;

import java.util.Map;

import app.config.AppConfig;
import app.database.DatabaseHelper;
import app.database.ModifyParamLogger;
import app.database.UniversalDataStore;
import device.PasswordEncoder;
import app.device.SignatureUtil;
import app.device.YtUtils;
import app.sync.DbUploader;
import app.sync.RemedyContentSync;
import app.sync.RemoteApi;

import dialog.AlertDialogs;
import dialog.AlertDialogs.DialogCallback;

public class LoginActivity extends LocalMainActivity {

	private static final String TAG = "YT**LoginA";

	/**
	 * Message codes for the handler below; each value picks one branch of its switch.
	 */
	private static final int HANDLE_MESSAGE_NEW_UPDATE = 2;
	private static final int HANDLE_MESSAGE_SHOW_LOADING = 3;
	private static final int HANDLE_MESSAGE_FINISH = 4;
	private static final int HANDLE_MESSAGE_HIDE_LOADING = 5;
	private static final int HANDLE_MESSAGE_ERROR = 80;
	private static final int HANDLE_MESSAGE_SHOW_LONG_TOAST = 90;
	private static final int HANDLE_MESSAGE_SHOW_SHORT_TOAST = 91;
	/**
	 * Used as a permission request code, matched in onRequestPermissionsResult, not as a handler
	 * message.
	 */
	private static final int HANDLE_MESSAGE_CHECK_PERMISSION = 16;

	private AutoCompleteTextView accountInput;
	private EditText passwordInput;
	private CheckBox showPasswordCheckBox;
	private ViewSwitcher viewSwitcher;
	private AnimationDrawable loadingAnimation;
	private CheckBox rememberCheckBox;
	private Button loginButton;
	private TextView versionText;

	/**
	 * versionName and downloadUrl are written by the login worker thread and later read on the
	 * main thread by the NEW_UPDATE branch and its upgrade dialog.
	 */
	private String versionName;
	private SharedPreferences preferences;
	private String downloadUrl;
	
	/**
	 * Runs on the login worker thread after a successful password check, so the syncs and sleeps
	 * here block that thread, not the UI.
	 */
	private void startServices(){
		handler.sendMessage(handler.obtainMessage(HANDLE_MESSAGE_SHOW_LOADING));
		try{
			// The log, upload, server-check and content-sync calls run in this fixed order; an
			// exception from any of them skips the rest, including starting TimerService.
			ModifyParamLogger.logModifyParams(activity);
			
			DbUploader.uploadAll(activity);  
			Thread.sleep(100);
			RemoteApi.checkServer(activity);
			Thread.sleep(100);
			RemedyContentSync.syncRemedyContent(activity);
		
			preferences = SharedUtils.getUtils(this);
			SharedPreferences.Editor editor=preferences.edit();
			// START_TIME is stored before TimerService is started.
			editor.putLong(SharedUtils.START_TIME, System.currentTimeMillis());
			editor.apply();
			
			Intent service = new Intent(this, TimerService.class);
			startService(service);

			// FINISH is queued before the HIDE_LOADING from finally, so the handler opens
			// PrimaryActivity first; once finish() has run, isFinishing() makes it drop the HIDE
			// message.
			handler.sendMessage(handler.obtainMessage(HANDLE_MESSAGE_FINISH));

		}catch (Exception e) {
			LogModel.printLog(TAG, e);
			handler.sendMessage(handler.obtainMessage(HANDLE_MESSAGE_ERROR, e.toString()));
		} finally {
			// Pairs with the SHOW_LOADING at the top, so every path flips the switcher back,
			// including the error path.
			handler.sendMessage(handler.obtainMessage(HANDLE_MESSAGE_HIDE_LOADING));
		}
	}
	

	/**
	 * Bound to the main looper so the worker thread can post UI work here; messages that arrive
	 * after the activity starts finishing are ignored.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				super.handleMessage(msg);
				return;
			}
			try {
				switch (msg.what) {
				case HANDLE_MESSAGE_NEW_UPDATE:{
					// Reached only when compareVersions found the installed version older than the
					// remote one; downloadUrl was set by the same worker run.
					versionText.setText("YTSmart V" + versionName);
					AlertDialogs.show(LoginActivity.this
							, "有新版本，请升级新版本后继续使用"
							, LoginActivity.this.getString(R.string.confirm)
							,getString(R.string.cancel)
							,new DialogCallback() {
								@Override
								public void clickPositive() {
									Intent musicPlayIntent = new Intent(
											LoginActivity.this, UpgradeActivity.class);
									musicPlayIntent.putExtra("flag", 1);
									musicPlayIntent.putExtra("download_url", downloadUrl);

									startActivity(musicPlayIntent);
								}

								@Override
								public void clickNegative() {
									// Declining the upgrade closes the login screen, so an
									// outdated version cannot go past this dialog.
									finish();
								}
							});
					break;}
				case HANDLE_MESSAGE_SHOW_LOADING:{
					// SHOW_LOADING and HIDE_LOADING step the switcher forward and back, so they
					// must stay paired or the wrong child stays visible.
					viewSwitcher.showNext();
					loadingAnimation.start();
					break;}
				case HANDLE_MESSAGE_HIDE_LOADING:{
					loadingAnimation.stop();
					viewSwitcher.showPrevious();
					break;}
				case HANDLE_MESSAGE_SHOW_LONG_TOAST:{
					ToastUtils.showLong(activity, YtUtils.getMessageText(msg));
					break;}
				case HANDLE_MESSAGE_SHOW_SHORT_TOAST:{
					ToastUtils.showShort(activity, YtUtils.getMessageText(msg));
					break;}
				case HANDLE_MESSAGE_ERROR:{
					// Passes 1, the same value initView uses, undoing the 0 set when the login
					// button is clicked.
					StyleUtils.changeButton(loginButton, 1);
					String msgInfo = YtUtils.getMessageText(msg);
					AlertDialogs.show(LoginActivity.this, msgInfo,
							getString(R.string.confirm), null, new DialogCallback() {
								@Override
								public void clickPositive() {
									return;
								}
								@Override
								public void clickNegative() {
									return;
								}
							});
					break;}
				case HANDLE_MESSAGE_FINISH:{
					try {
						Intent intent = new Intent(LoginActivity.this,
								PrimaryActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
						finish();
					} catch (Exception e) {
						// A failure opening PrimaryActivity is reported as a toast rather than a
						// dialog.
						handler.sendMessage(handler.obtainMessage(
								HANDLE_MESSAGE_SHOW_LONG_TOAST
								, e.toString()));
					}
					break;}
				default:{
					break;
				}
				}
			} catch (Exception e) {
				LogModel.printLog(TAG, e);
			}

		}
	};

	private void restoreSavedState() {
		try{
			// On API 31 and above, opens the system screen for exact alarms when the app may not
			// schedule them; any failure here is only logged and the rest of the restore still
			// runs.
			if (Build.VERSION.SDK_INT >= 31) {
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				if (!am.canScheduleExactAlarms()) {
					LogModel.i(TAG, "ALARM_SERVICE");
					Intent enableIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
					startActivity(enableIntent);
				}
			}  
		} catch (Exception e) {
			LogModel.printLog(TAG, e);
		}
		
		preferences = SharedUtils.getUtils(this);
		boolean rememberPassword = preferences.getBoolean(
				SharedUtils.REMEMBER_PWD_SP, false);
		// Account and password are always saved on a successful login, but they are only put back
		// into the fields when the remember flag is set.
		if (rememberPassword) {
			final String account = preferences.getString(SharedUtils.ACCOUNT_SP, "");
			accountInput.setText(account);
			final String password = preferences.getString(SharedUtils.PASSWORD_SP, "");
			// Reverses the DESUtils.encrypt call in login, which uses the same AppConfig.appId
			// key.
			passwordInput.setText(DESUtils.decrypt(AppConfig.appId, password));
			rememberCheckBox.setChecked(true);
		}
		
		// Stays false until the version check in login succeeds.
		MyApplication.getInstance().setConnected(false);
		try {
			DatabaseHelper.getInstance(activity).open();
			DatabaseHelper.getInstance(activity).initTables();
			LogModel.i(TAG,"DB OK");
		} catch (Exception e) {
			LogModel.printLog(TAG, e);
		} 
		// Shown as name-code, for example name 1.2 with code 7 gives "V 1.2-7".
		String version = AppUtils.getVerName(activity) + "-" + AppUtils.getVersionCode(activity) ;
		versionText.setText("V " + version);
	}

	private void setListeners() {
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes 0 here; the ERROR branch later passes 1 back.
				StyleUtils.changeButton(loginButton, 0);

				YtUtils.logScreenSize(LoginActivity.this);
				SignatureUtil.getSignatureSha1(activity);
				try {
					login();
				} catch (Exception e) {
					LogModel.d(TAG, e.toString());
					handler.sendMessage(handler.obtainMessage(
							HANDLE_MESSAGE_ERROR
							, e.toString()));
				}
			}
		});

		showPasswordCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						if (isChecked) {
							passwordInput
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							passwordInput
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}
					}
				});

		// Unchecking clears the saved flag and credentials at once; checking writes nothing until
		// the next successful login.
		rememberCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						LogModel.i(TAG,"isChecked:" + isChecked);
						if (!isChecked) {
							SharedPreferences.Editor editor = SharedUtils
									.getUtils(LoginActivity.this).edit();
							editor.putBoolean(SharedUtils.REMEMBER_PWD_SP, false);
							editor.putString(SharedUtils.ACCOUNT_SP, "");
							editor.putString(SharedUtils.PASSWORD_SP, "");
							editor.apply();
						}
					}
				});
	}

	/**
	 * Compares dot-separated versions field by field as numbers, keeping only each field's leading
	 * digits and counting missing or non-numeric fields as 0. Example: "2.10.1" against "2.9"
	 * gives 2=2, then 10>9, so it returns a positive value; "1.0" against "1" returns 0;
	 * "1.2-beta" reads its second field as 2.
	 */
	private static int compareVersions(String current, String latest) {
		String[] a = current.trim().split("\\.");
		String[] b = latest.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String p = i < a.length ? a[i].trim().replaceAll("^(\\d*).*$", "$1") : "";
			String q = i < b.length ? b[i].trim().replaceAll("^(\\d*).*$", "$1") : "";
			int ret = Long.compare(p.isEmpty() ? 0 : Long.parseLong(p), q.isEmpty() ? 0 : Long.parseLong(q));
			if (ret != 0) {
				return ret;
			}
		}
		return 0;
	}

	/**
	 * Runs on the UI thread up to the network check; everything after that runs on a new worker
	 * thread.
	 */
	private void login() {
		String account = accountInput.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			accountInput.requestFocus();
			accountInput.setError("用户名无效");
			return;
		}
		// The account is saved before the password is checked, so it is stored even when the
		// password field is empty.
		YtUtils.saveAccount(activity, account);

		final String password = passwordInput.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			passwordInput.requestFocus();
			passwordInput.setError("密码无效");
			return;
		}

		boolean connected = YtUtils.isNetworkAvailable(getApplicationContext());

		if (connected) {
			handler.sendMessage(handler.obtainMessage(
					HANDLE_MESSAGE_SHOW_LONG_TOAST
					, "正在登陆，请稍后"));
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						preferences = SharedUtils.getUtils(LoginActivity.this);
						SharedPreferences.Editor editor = preferences.edit();

						versionName = AppUtils.getVerName(activity);
						LogModel.i(TAG,"version:" + versionName);

						String appCodeNo = "3000";
						// Logs the app code, the version and the button text plus TAG before the
						// remote config is fetched.
						UniversalDataStore.saveUniversalData(appCodeNo
								, versionName
								, loginButton.getText().toString() + TAG);

						// The remote map supplies the latest version, the download URL, the
						// encoded password to match and the sync limit in hours.
						Map<String, String> data = RemoteApi.fetchRemoteConfig(activity);

						String newVersion = data.get("version_name");
						downloadUrl = data.get("download_url");
						String password_des = data.get("password_des");
						String limit_hour = data.get("limit_hour");

						LogModel.i(TAG,"version_name:" + newVersion);

						// A newer remote version stops the login here, before the password check,
						// so no failure is counted.
						int ret = compareVersions(versionName, newVersion);
						if (ret < 0) {
							MyApplication.getInstance().setConnected(false);
							handler.sendMessage(handler.obtainMessage(HANDLE_MESSAGE_NEW_UPDATE));
							return;
						} else {
							MyApplication.getInstance().setConnected(true);
						}

						PasswordEncoder encoder = new PasswordEncoder(AppConfig.appId);
						String password_des_input = encoder.encode(password);

						// Both an empty encoding and a mismatch count as one failed try.
						if (TextUtils.isEmpty(password_des_input) || !password_des_input.equals(password_des)) {
							int pwd_errors = preferences.getInt(SharedUtils.PASSWORD_ERRORS, 0) + 1;
							// The counter is the stored value plus one, so the sixth failure in a
							// row (stored 5) shows the limit toast, resets the counter, clears the
							// remembered credentials and closes the screen; earlier failures only
							// store the new count.
							if (pwd_errors >= 6){
								handler.sendMessage(handler.obtainMessage(
										HANDLE_MESSAGE_SHOW_SHORT_TOAST
										, "账号或密码错误次数超限"));
								Thread.sleep(100);
								editor.putInt(SharedUtils.PASSWORD_ERRORS, 0);
								editor.putBoolean(SharedUtils.REMEMBER_PWD_SP, false);
								editor.putString(SharedUtils.ACCOUNT_SP, "");
								editor.putString(SharedUtils.PASSWORD_SP, "");
								editor.apply();
								Thread.sleep(100);
								finish();
							} else {
								editor.putInt(SharedUtils.PASSWORD_ERRORS, pwd_errors);
								editor.apply();
								handler.sendMessage(handler.obtainMessage(
										HANDLE_MESSAGE_SHOW_LONG_TOAST
										, "账号或密码错误"));
							}
							return;
						}


						// A successful login resets the failure counter.
						editor.putInt(SharedUtils.PASSWORD_ERRORS, 0);
						editor.putString(SharedUtils.VERSION_SP, versionName);
						// A missing or non-numeric limit_hour throws here; the outer catch turns
						// it into an error dialog, and none of these edits is applied.
						editor.putInt(SharedUtils.SYNC_TIME, Integer.parseInt(limit_hour));

						// Account and encrypted password are written whether or not remember is
						// checked; only the flag below decides whether restoreSavedState loads
						// them.
						editor.putString(SharedUtils.ACCOUNT_SP, account);
						final String encryptedPWD = DESUtils.encrypt(AppConfig.appId, password);
						editor.putString(SharedUtils.PASSWORD_SP,encryptedPWD);

						CheckBox checkedCheckboRememberPwd = rememberCheckBox;
						if (checkedCheckboRememberPwd.isChecked()) {
							editor.putBoolean(SharedUtils.REMEMBER_PWD_SP, true);
						}else{
							editor.putBoolean(SharedUtils.REMEMBER_PWD_SP, false);
						}
						editor.apply();

						handler.sendMessage(handler.obtainMessage(
								HANDLE_MESSAGE_SHOW_LONG_TOAST
								, "登录成功"));
						// Runs the syncs on this same worker thread; it posts its own loading,
						// finish and error messages.
						startServices();
					} catch (Exception e) {
						LogModel.printLog(TAG, e);
						handler.sendMessage(handler.obtainMessage(
								HANDLE_MESSAGE_ERROR
								, e.toString()));
					} 
				}
			}).start();
		} else {
			// With no network, an error dialog is shown and no thread is started.
			handler.sendMessage(handler.obtainMessage(
					HANDLE_MESSAGE_ERROR
					, "网络暂不可用"));
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	protected void findTitleViews() {
		// The order below matters: initView fills the fields that setListeners and
		// restoreSavedState read. One exception skips the steps after it.
		super.findTitleViews();

		try {
			initView();
			setListeners();
			restoreSavedState();
		} catch (Exception e) {
			LogModel.printLog(TAG, e);
		} 
	}
	
	private void initView() {
		accountInput = findViewById(R.id.login_account);
		passwordInput = findViewById(R.id.login_password);
		showPasswordCheckBox = findViewById(R.id.cb_show);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.vs_login_viewSwitcher);
		// The loading view's background must be an AnimationDrawable, or this cast fails and
		// findTitleViews only logs it.
		loadingAnimation = (AnimationDrawable) (findViewById(R.id.view_login_loading)).getBackground();
		rememberCheckBox = findViewById(R.id.cb_remember);
		loginButton = findViewById(R.id.bt_login);
		versionText = findViewById(R.id.tv_version);
		
        StyleUtils.changeButton(loginButton, 1);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
		// For this request code, the first denied result starts login() once and returns; if every
		// result is granted, nothing runs.
		if(requestCode == HANDLE_MESSAGE_CHECK_PERMISSION) {
		    for (int result : grantResults) {
		        if (PackageManager.PERMISSION_DENIED == result) {
		        	try {
        				login();
        				return;
        			} catch (Exception e) {
        				LogModel.printLog(TAG, e);
        				handler.sendMessage(handler.obtainMessage(
        						HANDLE_MESSAGE_ERROR
        						, e.toString()));
        				return;
        			}

		        }
		    }
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
