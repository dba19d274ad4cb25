package co.cyrovio.flattimer.running_endalarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

/**
 * Full-screen alarm for a finished single timer. It plays the alarm, counts up from the moment it
 * opened, and returns to MainActivity on cancel or restart.
 */
public class AlramActivity extends Activity {

//TextViews
	TextView timeText;
	TextView nameText;
	TextView endNameText;
	TextView endTimeText;
//Button
	Button cancelButton;
	Button restartButton;
	//RelativeLayout
	RelativeLayout bodyLayout;
//SharedPreferences
	SharedPreferences prefs;

//끝난 타이머 정보
String endName;
	/**
	 * Length of the finished timer in seconds. It is multiplied by 1000 before formatting.
	 */
	Long durationSeconds;

	/**
	 * Static, so every instance of this activity shares the last displayed text.
	 */
	static String elapsedText = "0";
	/**
	 * setKeepScreenOn acts only when this is true. onCreate adds FLAG_KEEP_SCREEN_ON to the window
	 * directly.
	 */
	boolean windowFlagsEnabled = false;
	AlarmNotifier alarm;
	int themeColor;

//시스템 시간을 처리하기 위한 보조 변수. 스탑워치가 시작한 시간을 저장한다
	long startTime = 0;

	//핸들러를 사용하면 일정시간마다 특정 작업을 실행할 수 있다
	// 핸들러 객체를 생성
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Runs on the main looper, so it may touch timeText. It reposts itself and stops only when
	 * dismiss() or onDestroy() removes it.
	 */
	Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			//현재 시간을 읽어와서 millis 변수에 대입한다
			long millis = System.currentTimeMillis();

			// 시간차 조사하기. formatElapsed 함수에 보낸다
			elapsedText = formatElapsed(millis - startTime);
			timeText.setText(elapsedText);

			//핸들러 객체의 postDelayed()로 runnable 객체를 지연 없이 다시 실행하도록 요청한다
				handler.postDelayed(this, 0);

		}
	};
	//Listener

	public View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// The two ids differ, so at most one branch runs per click.
			if (view.getId() == R.id.button_alram_cancle)	{
				dismiss(false);
			}

			if (view.getId() == R.id.button_alram_restart)	{
				dismiss(true);
				}
		}
	};
	//Intent
	Intent intent;
	/**
	 * Extra from the launching intent, passed back to MainActivity when the alarm is cancelled.
	 */
	String mainExtra;
	//Notification
	int notificationId = 1221;

	//UI
	public void setKeepScreenOn(Integer state) {
		if(windowFlagsEnabled) {
			if(state == 0) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else if(state == 1) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Formats milliseconds as hours:minutes:seconds. Hours do not wrap, e.g. 3,725,000 ms gives
	 * "01:02:05" and 90,000,000 ms gives "25:00:00". The argument must be non-null because it is
	 * unboxed.
	 */
	public String formatElapsed(Long elapsed) {
	long seconds, minutes, hour;
	seconds = (elapsed / 1000) % 60;
	minutes = ((elapsed / 60000) % 60);
	hour = ((elapsed / 3600000));
	String result = String.format("%02d:%02d:%02d", hour , minutes, seconds);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.applyThemeStyle(this);
		// Color.parseColor throws IllegalArgumentException if the stored theme color string is not
		// a valid color.
		themeColor = Color.parseColor(ThemePreferences.themePrefs.getThemeColor(this));

//설정에서 상태바 숨김 설정을 읽어온다
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean stateHideStatusbar = prefs.getBoolean("stateHideStatusbar", false);

		//사용할 xml 리소스를 지정
		setContentView(R.layout.activity_alram);
		bodyLayout = findViewById(R.id.body_alarm);
		bodyLayout.setBackgroundColor(themeColor);

		//화면 잠금 위에서 보여주기
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			keyguardManager.requestDismissKeyguard(this, null);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		if(!stateHideStatusbar)
		{
			ThemeUtils.applyStatusBarColor(this,themeColor);
		}else{
			//상태바 숨김
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

//연결된 intent 를 받아온다

		intent = getIntent();
		if (getIntent() != null) {
//	액티비티가 요청된 정보를 추출한다
			mainExtra = intent.getStringExtra("MainActivity");
		}
//알람액티비티, 알람실행부
		TimerEndNotifier.stopTimer(AlramActivity.this);

		//신규 noti set up
		alarm = new AlarmNotifier(AlramActivity.this);

		//경고음,진동,음성
		alarm.triggerAlarm();

//화면 켜짐, 잠금화면 위 표시
		int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		// Added on every version, on top of the version-specific calls above.
		getWindow().addFlags(flags);

		setKeepScreenOn(1);

		//알람액티비티, 뷰
		//TextViews
		timeText = findViewById(R.id.text_time_alram);
		nameText = findViewById(R.id.text_name_alram);
		//텍스트 변경
		timeText.setText("00:00:00");
		nameText.setText(R.string.timer_end);
		//Buttons
		cancelButton = findViewById(R.id.button_alram_cancle);
		cancelButton.setOnClickListener(clickListener);
// 리스너 붙이기 click 이벤트 발생시 CLickListener 인터페이스의 onClick() 메소드를 호출한다
		setupRestartButton();

// 끝난 타이머 정보 보여주기
		endNameText = findViewById(R.id.text_name_end);
		endTimeText = findViewById(R.id.text_time_end);

		SettingsPrefs.Companion companion = SettingsPrefs.Companion;
		durationSeconds = companion.getPreviousTimerLengthSeconds(this);
		endName = companion.getTimerName(this);

		endNameText.setText(endName);
		// An empty name hides the line. endName must be non-null because length() is called on it.
		if(endName.length() == 0){
			endNameText.setVisibility(View.GONE);
		}

		// show bottom-counter text
		String durationFormatted = formatElapsed(durationSeconds * 1000);
		endTimeText.setText(durationFormatted);
		// Started last, so timeText is already set when the first tick runs.
		startTicking();
	}

	// Buttons
	public void dismiss(Boolean sendRestartMessage)
	{//보류 중인 핸들러 정보를 제거한다
		handler.removeCallbacks(tickRunnable);

		alarm.stopAll();
		setKeepScreenOn(0);
		//Notification 삭제
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);

//		메인액티비티 동작 확인
		Intent mainIntent = new Intent(this, MainActivity.class);
		// Both comparisons unbox the argument, so it must not be null.
		if(sendRestartMessage == true){
			mainIntent.putExtra("MainActivity", "TimerRestart");
		}

		if(sendRestartMessage != true){
			mainIntent.putExtra("MainActivity", mainExtra);
		}

		//다른 액티비티가 있으면 모두 제거함
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mainIntent);
	}

	/**
	 * Also colors nameText, so nameText must be assigned before this call, as onCreate does.
	 */
	public void setupRestartButton()
	{
		restartButton = findViewById(R.id.button_alram_restart);
		restartButton.setOnClickListener(clickListener);

// 테마 색상 초기화
		if(ThemePreferences.themePrefs.isDarkColor(themeColor)) {
			restartButton.setTextColor(getResources().getColor(R.color.color_status_text_white));
			nameText.setTextColor(getResources().getColor(R.color.color_status_text_white));
		}
		else{
			restartButton.setTextColor(getResources().getColor(R.color.color_status_text_gray));
			nameText.setTextColor(getResources().getColor(R.color.color_status_text_gray));
		}
	}

	/**
	 * The counter shows the time since the alarm screen opened, not since the timer ended.
	 */
	public void startTicking()
	{
		//시스템(언제나)의 시간(ms)를 읽어와서 startTime 변수에 대입한다.
		startTime = System.currentTimeMillis();
		handler.postDelayed(tickRunnable, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(tickRunnable);
		alarm.stopAll();
	}
}
