/*
 * Drives login by phone number and verification code. Button clicks start worker threads that call
 * the server, and those threads report back through a Handler on the main thread, whose message
 * codes update the code mode, the countdown flag and the screen flow. On a successful login the
 * user profile is saved first, then the current reservation is fetched and picked, then the main
 * screen opens. Shared state includes account, password, vcodeType, isWaitToRefreshVCode and time.
 * When the server sends the code by SMS instead of returning it, a once-per-second timer counts
 * down before another request is allowed.
 */
package com.pelrovo.tutu;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.pelrovo.tutu.defs.ReservationStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import receiver.AlertAccessReceiver;
import receiver.AlertLeaveReceiver;

import util.InitView;
import util.SpfManager;
import util.Tools;
import util.ViewInject;
import util.getInfoAsyncTask;

public class LoginActivity extends Activity implements View.OnClickListener, Handler.Callback {
	@InitView(R.id.clear_account)
	ImageButton clearAccount;
	@InitView(R.id.edit_password)
	EditText edit_password;
	@InitView(R.id.text_signup)
	TextView textSignUp;
	@InitView(R.id.btn_login)
	Button btnLogin;
	@InitView(R.id.edit_user)
	EditText edit_user;
	@InitView(R.id.text_code)
	TextView text_code;
	@InitView(R.id.text_inform)
	TextView text_inform;

	/**
	 * Copied from the input fields on the UI thread just before a worker thread starts; the
	 * threads read these fields, not the views.
	 */
	private String account, password;

	private static final int REFRESH_INTERVAL_SECONDS = 30;

	/**
	 * True while an SMS request or countdown is running, which blocks further SMS requests in
	 * refreshCheckCode and keeps the timer ticking. It is cleared by GET_VCODE_OK, GET_VCODE_FAIL,
	 * the end of the countdown, or onDestroy.
	 */
	private boolean isWaitToRefreshVCode;
	private Handler handler;
	/**
	 * Handler message codes. USE_REMOTE_VCODE and USE_SMS_VCODE also serve as the values stored in
	 * vcodeType.
	 */
	private static final int LOGIN_FAIL = 10;
	private static final int LOGIN_OK = 11;
	private static final int GET_VCODE_FAIL = 20;
	private static final int GET_VCODE_OK = 21;
	private static final int USE_REMOTE_VCODE = 30;
	private static final int USE_SMS_VCODE = 31;
	/**
	 * 30s时间的计数器
	 */
	private int time;
	/**
	 * Sent once per second by the timer started in WaitToRefreshTask.
	 */
	private static final int COUNTDOWN_TICK = 40;
	/**
	 * USE_REMOTE_VCODE 表示使用服务器之间传输的验证码，USE_SMS_VCODE 使用短信的验证码
	 */
	private int vcodeType;

	/**
	 * Kept so onDestroy can cancel it; set to null when the countdown reaches zero.
	 */
	private WaitToRefreshTask waitToRefreshTask;

	SpfManager spfManager;
	SharedPreferences reservedSPF;
	/**
	 * Snapshot of the reservation preferences; setNotification reads from it, so it is reloaded
	 * after new data is saved.
	 */
	HashMap<String, String> reservedInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// The @InitView fields are used by the listener calls right after this, so it must run
		// first.
		ViewInject.processAnnotation(this);
		isWaitToRefreshVCode = false;
		// Starts in remote mode, where the server returns the code, it is shown in text_code, and
		// LoginThread compares the typed code against it.
		vcodeType = USE_REMOTE_VCODE;

		btnLogin.setOnClickListener(this);
		textSignUp.setOnClickListener(this);
		clearAccount.setOnClickListener(this);
		text_code.setOnClickListener(this);

		// 初始化handler
		handler = new Handler(this);
		// Needs the injected edit_user view, since it prefills the account field.
		initSharedReferences();
		initVCode();
	}

	/**
	 * Loads the stored user info and reservation info, and puts the stored "account" into the
	 * account field. onResume calls it again, so the field and reservedInfo are reloaded each time
	 * the screen returns.
	 */
	private void initSharedReferences() {
		spfManager = new SpfManager(getApplicationContext());
		SharedPreferences spf = spfManager.getPref(spfManager.USERINFO);
		// Unchecked cast: it assumes every stored preference value is a String.
		Map<String, String> map = (Map<String, String>) spf.getAll();
		reservedSPF = spfManager.getPref(spfManager.RESERVEDINFO);
		reservedInfo = (HashMap<String, String>) reservedSPF.getAll();

		edit_user.setText(map.get("account"));
	}

	private void initVCode() {
		text_code.setText(R.string.click_to_refresh);
	}

	public void clause(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.useClause));
		LayoutInflater inflater = LayoutInflater.from(this);
		builder.setView(inflater.inflate(R.layout.clause_layout, null));
		builder.setPositiveButton(R.string.textview_agree,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	/**
	 * In SMS mode, a new request is sent only when no wait is running, and time is reset to 30
	 * before the thread starts. In remote mode, every click sends a request.
	 */
	private void refreshCheckCode() {
		edit_password.requestFocus();
		account = edit_user.getText().toString();
		if (!isWaitToRefreshVCode && vcodeType == USE_SMS_VCODE) {
			isWaitToRefreshVCode = true;
			time = REFRESH_INTERVAL_SECONDS;
			new Thread(new GetVCodeThread()).start();
		} else if (vcodeType == USE_REMOTE_VCODE) {
			new Thread(new GetVCodeThread()).start();
		}
	}

	/**
	 * 返回界面禁止销毁
	 */
	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// Moves the whole task to the background instead of finishing, so this activity and its
		// state stay alive. The back key then reports false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 此处不销毁立即屏蔽返回按钮
			moveTaskToBack(true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_account: {
			clearAccountText();
		}
			break;
		case R.id.text_code: {
			refreshCheckCode();
		}
			break;
		case R.id.btn_login: {
			login();
		}
			break;
		case R.id.text_signup: {
			signup();
		}
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case LOGIN_FAIL:
			break;
		case LOGIN_OK:
			// pickReservation only starts an asynchronous request, so the main screen opens
			// without waiting for the reservation to be picked.
			pickReservation();
			startMainActivity();
			break;
		case GET_VCODE_FAIL:
			// 没有发出短信就没有倒计时，允许再次刷新
			isWaitToRefreshVCode = false;
			break;
		case GET_VCODE_OK:
			isWaitToRefreshVCode = false;
			break;
		case USE_REMOTE_VCODE:
			vcodeType = USE_REMOTE_VCODE;
			break;
		case USE_SMS_VCODE:
			vcodeType = USE_SMS_VCODE;
			// Runs on the main thread and starts the 30-second countdown.
			useSMSVCode();
			break;
		case COUNTDOWN_TICK:
			changeVCodeSum();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Builds the reservation URL from a format string and the stored user "id", so saveUserInfo
	 * must have run first.
	 */
	private void pickReservation() {
		String url = getResources().getString(R.string.getReserveInfoByUid);
		url = String.format(url,
				spfManager.getPref(spfManager.USERINFO).getAll().get("id"));
		// 请求在后台线程进行，返回后在主线程挑选预约；失败时结果为null，什么也不保存
		new getInfoAsyncTask() {
			@Override
			protected void onPostExecute(JSONObject response) {
				try {
					// 解析服务器数据，将数据存入到本机存储
					JSONArray jsonlist = response.getJSONArray("list");

					// 判断现在的时间和预定的时间
					Calendar c = Calendar.getInstance();
					int mHour = c.get(Calendar.HOUR_OF_DAY);
					int mMinute = c.get(Calendar.MINUTE);
					int temp_hour_start, temp_hour_end;
					int temp_minute_start, temp_minute_end;
					// minHour 24 makes the first eligible start hour always smaller. minIndex -1
					// means nothing was picked.
					int minIndex = -1, minHour = 24, minMinute = 30;
					for (int i = 0; i < jsonlist.length(); i++) {
						JSONObject obj = jsonlist.getJSONObject(i);
						JSONObject reserve = obj.getJSONObject("reservation");
						// reservedTime is split as "HH:MM-HH:MM". For example, "09:30-11:00" gives
						// start 9:30 and end 11:00.
						temp_hour_start = Integer.parseInt(reserve
								.getString("reservedTime").split("[:]")[0]);
						temp_minute_start = Integer.parseInt(reserve
								.getString("reservedTime").split("[:]")[1].split("[-]")[0]);
						temp_hour_end = Integer.parseInt(reserve
								.getString("reservedTime").split("[-]")[1].split("[:]")[0]);
						temp_minute_end = Integer.parseInt(reserve
								.getString("reservedTime").split("[-]")[1].split("[:]")[1]);

						// A reservation with status IN sets the index directly. Entries are
						// checked in list order, so a later matching entry can still replace it.
						if (reserve.getInt("status") == ReservationStatus.IN.getValue()) {
							minIndex = i;
						} else if (reserve.getInt("payStatus") == 2
								&& reserve.getInt("status") < ReservationStatus.OUT.getValue()) {
							// Only paid reservations (payStatus 2) with status below OUT whose end
							// is after the current minute compete. At 10:15, "09:30-11:00"
							// qualifies because 11 > 10, and is picked because 9 < 24.
							if (temp_hour_end > mHour
									|| (temp_hour_end == mHour && temp_minute_end > mMinute)) {
								if (temp_hour_start < minHour) {
									minHour = temp_hour_start;
									minMinute = temp_minute_start;
									minIndex = i;
								} else if (temp_hour_start == minHour) {
									// Uses <= so that among equal start times the later entry
									// wins.
									if (temp_minute_start <= minMinute) {
										minMinute = temp_minute_start;
										minIndex = i;
									}
								}
							}
						}
					}
					// optJSONObject returns null for index -1, so when nothing matched, nothing is
					// saved and no alarm is set.
					JSONObject obj = jsonlist.optJSONObject(minIndex);
					if (obj != null) {
						Tools.saveReserveInfo(obj, spfManager);
						// Reloaded before setNotification, which reads the values just saved.
						reservedInfo = (HashMap<String, String>) reservedSPF.getAll();
						setNotification();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute(url);
	}

	/**
	 * Only paid reservations (payStatus 2) get an alarm: status NONE gets an arrival alarm from
	 * startTime, status IN gets a leave alarm from endTime, and any other status gets none.
	 */
	private void setNotification() {
		int payStatus = Integer.parseInt(reservedInfo.get("payStatus"));
		int status = Integer.parseInt(reservedInfo.get("status"));
		if (payStatus == 2) {
			if (status == ReservationStatus.NONE.getValue()) {
				setAccessNotification(reservedInfo.get("startTime"));
			} else if (status == ReservationStatus.IN.getValue()) {
				setLeaveNotification(reservedInfo.get("endTime"));
			}
		}
	}

	/**
	 * Sets an alarm 30 minutes before start on today's date, treating any minute other than 30 as
	 * :00. For example, "10:30" gives 10:00 and "10:00" gives 9:30. The same receiver and request
	 * code 0 reuse one PendingIntent, so a new alarm replaces the old one.
	 */
	public void setAccessNotification(String start) {
		String[] startTime = start.split("[:]");
		int hourOfDay = Integer.parseInt(startTime[0]);
		int minute;
		if (Integer.parseInt(startTime[1]) == 30) {
			minute = 0;
		} else {
			minute = 30;
			hourOfDay--;
		}
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);

		Intent intent1 = new Intent(this, AlertAccessReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent1,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), sender);
	}

	/**
	 * Sets an alarm 30 minutes before end. For example, "11:40" gives 11:10 and "11:15" gives
	 * 10:45.
	 */
	private void setLeaveNotification(String end) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		int hour = Integer.parseInt(end.split("[:]")[0]);
		int minute = Integer.parseInt(end.split("[:]")[1]);
		if (minute >= 30) {
			minute -= 30;
		} else {
			minute += 30;
			hour--;
		}
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		Intent intent1 = new Intent(this, AlertLeaveReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent1,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), sender);
	}

	/**
	 * Each tick lowers time and then shows it, so from 30 the label reads 29 down to 0. The next
	 * tick restores the label and clears the flag, which makes the timer stop on its following
	 * run.
	 */
	private void changeVCodeSum() {
		if (time > 0) {
			time--;
			setVCode(getResources().getString(R.string.refresh_vcode) + "("
					+ time + ")");
		} else {
			setVCode(getResources().getString(R.string.click_to_refresh));
			waitToRefreshTask = null;
			isWaitToRefreshVCode = false;
		}
	}

	/**
	 * 启动主界面
	 */
	private void startMainActivity() {
		// The "where" extra tells MainActivity to skip its splash. finish() takes the login screen
		// off the back stack.
		startActivity(new Intent(LoginActivity.this, MainActivity.class)
				.putExtra("where", "login"));
		finish();
	}

	/**
	 * 注册按钮响应函数
	 */
	public void signup() {
		startActivity(new Intent(LoginActivity.this, SignupActivity.class));
	}

	public void clearAccountText() {
		edit_user.setText("");
	}

	/**
	 * 切换为短信验证码并开始刷新倒计时
	 */
	void useSMSVCode() {
		// Set on the main thread before the task starts, so the timer's first check already sees
		// true.
		isWaitToRefreshVCode = true;
		time = REFRESH_INTERVAL_SECONDS;
		waitToRefreshTask = new WaitToRefreshTask();
		waitToRefreshTask.execute();
	}

	/**
	 * 子线程修改TextView时使用，避免子线程修改时异常
	 * 
	 * @param content
	 */
	void setMessage(final String content) {
		// 先回到ui主线程才能执行修改界面的代码
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				text_inform.setText(content);
			}
		});
	}

	void setVCode(final String VCode) {
		// 回到ui主线程再修改text_code的值
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				text_code.setText(VCode);
			}
		});
	}

	/*
	 * 登录事件
	 */
	void login() {
		// Read here on the UI thread, because LoginThread runs on another thread.
		account = edit_user.getText().toString();
		password = edit_password.getText().toString();
		new Thread(new LoginThread()).start();
	}

	/**
	 * 登录线程
	 * 
	 */
	class LoginThread implements Runnable {
		public void run() {
			// Validation happens before any network call. A code must be non-empty, and in remote
			// mode it must also equal the code shown in text_code. In SMS mode, any non-empty code
			// is sent.
			if (!Tools.isPhoneNumber(account)) {
				setMessage(getResources().getString(R.string.phone_error));
				return;
			} else if (password.equals("")
					|| (vcodeType == USE_REMOTE_VCODE && !text_code.getText()
							.toString().equals(password))) {
				setMessage(getResources().getString(R.string.code_error));
				return;
			}
			setMessage(getResources().getString(R.string.login_message_login));
			// Response lines are joined without newlines before JSON parsing.
			String result = "";
			try {
				String login_url = getResources().getString(R.string.loginByVCode);
				login_url = String.format(login_url, account, password);
				URL login = new URL(login_url);

				HttpURLConnection loginConnection = (HttpURLConnection) login
						.openConnection();
				// A timeout throws, ending in the catch below, which sends LOGIN_FAIL and shows
				// the network error.
				loginConnection.setConnectTimeout(5000);
				loginConnection.setReadTimeout(10000);
				JSONObject uObject = null;
				if (HttpURLConnection.HTTP_OK == loginConnection
						.getResponseCode()) {
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(
									loginConnection.getInputStream()));
					String temp;
					while ((temp = bufferedReader.readLine()) != null) {
						result += temp;
					}
					bufferedReader.close();
					uObject = new JSONObject(result);
				} else {
					setMessage(getResources().getString(
							R.string.login_message_server_error));
				}

				if (uObject != null) {
					if (uObject.getBoolean("success")) {
						// Saved before LOGIN_OK is sent, so pickReservation finds the new user id.
						saveUserInfo(uObject);
						handler.sendEmptyMessage(LOGIN_OK);
					} else {
						setMessage(uObject.getString("message"));
					}
				} else {
					setMessage(getResources().getString(R.string.net_error));
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(LOGIN_FAIL);
				setMessage(getResources().getString(R.string.net_error));
			}
		}
	}

	/**
	 * Every field is read before anything is stored. If the server omits a field, getString throws
	 * and nothing is saved; LoginThread's catch then reports a network error.
	 */
	private void saveUserInfo(JSONObject uObject) throws JSONException {
		HashMap<String, String> map = new HashMap<>();
		map.put("id", uObject.getString("id"));
		map.put("account", account);
		map.put("firstName", uObject.getString("firstName"));
		map.put("lastName", uObject.getString("lastName"));
		map.put("password", password);
		map.put("roles", uObject.getString("roles"));
		map.put("beans", uObject.getString("beans"));
		map.put("email", uObject.getString("email"));
		map.put("phone", uObject.getString("phone"));
		// 将用户信息存入本地存储
		SharedPreferences spf = spfManager.getPref(spfManager.USERINFO);
		// 日志中不输出密码
		HashMap<String, String> logMap = new HashMap<>(map);
		logMap.remove("password");
		Log.v("userInfo-->", logMap.toString());
		spfManager.setPref(spf, map);
	}

	/**
	 * 获取手机验证码线程
	 */
	class GetVCodeThread implements Runnable {
		/**
		 * The response decides the code mode. A JSON reply with success true puts the returned
		 * code into text_code for remote comparison. A JSONException, whether from a body that
		 * isn't JSON or a missing field, is treated as an SMS having been sent and switches to SMS
		 * mode.
		 */
		public void run() {
			if (!Tools.isPhoneNumber(account)) {
				handler.sendEmptyMessage(GET_VCODE_FAIL);
				setMessage(getResources().getString(R.string.phone_error));
			} else {
				setMessage(getResources().getString(
						R.string.login_message_get_vcode));
				try {
					// 调用获取短信验证码的接口
					URL getVCode = new URL(String.format(getResources().getString(R.string.loginGetVCode), account));

					HttpURLConnection getVCodeConnection = (HttpURLConnection) getVCode
							.openConnection();
					getVCodeConnection.setConnectTimeout(5000);
					getVCodeConnection.setReadTimeout(10000);

					JSONObject uObject = null;
					if (HttpURLConnection.HTTP_OK == getVCodeConnection
							.getResponseCode()) {
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(
										getVCodeConnection.getInputStream()));
						String result = "";
						String temp;
						while ((temp = bufferedReader.readLine()) != null) {
							result += temp;
						}
						bufferedReader.close();
						uObject = new JSONObject(result);
					} else {
						setMessage(getResources().getString(
								R.string.login_message_server_error));
					}
					
					if (uObject != null) {
						if (uObject.getBoolean("success")) {
							setVCode(uObject.getString("code"));
							setMessage(getResources().getString(
									R.string.get_vcode_ok));
							handler.sendEmptyMessage(GET_VCODE_OK);
						} else {
							handler.sendEmptyMessage(GET_VCODE_FAIL);
						}
					} else {
						handler.sendEmptyMessage(GET_VCODE_FAIL);
						setMessage(getResources().getString(R.string.net_error));
					}
				} catch (JSONException e) {
					setMessage(getResources().getString(R.string.sms_has_sent));
					handler.sendEmptyMessage(USE_SMS_VCODE);
				} catch (Exception e) {
					handler.sendEmptyMessage(GET_VCODE_FAIL);
					setMessage(getResources().getString(R.string.net_error));
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initSharedReferences();
		// Opens and closes the analytics session together with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag is what stops the timer: the task's background work has already
		// returned, and the timer cancels itself on its next run.
		if (waitToRefreshTask != null) {
			waitToRefreshTask.cancel(true);
			isWaitToRefreshVCode = false;
		}
		super.onDestroy();
	}

	/**
	 * doInBackground only schedules a Timer and returns. The timer thread then posts
	 * COUNTDOWN_TICK every second, starting after one second, until it sees the flag cleared.
	 */
	class WaitToRefreshTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (isWaitToRefreshVCode) {
						handler.sendEmptyMessage(COUNTDOWN_TICK);
					} else {
						timer.cancel();
						cancel();
					}
				}
			};
			// 设置启动定时器后每隔1秒执行计时器任务
			timer.schedule(task, 1000, 1000);
			return null;
		}
	}
}
