/*
 * Shows the end screen for a finished interval program. onCreate stops the program through
 * TimerEndNotifier and starts sound, voice and vibration through AlarmNotifier. It then counts up
 * the time since the screen opened on the main looper and lists the program's steps parsed from
 * stored JSON. Either button goes through dismiss, which stops the ticker and alarm, cancels
 * notification 1221 and restarts MainActivity with a restart or cancel marker. onDestroy stops the
 * ticker and alarm as well.
 */
package co.cyrovio.flattimer.running_endalarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.program.ProgramAdapter;
import co.cyrovio.flattimer.program.ProgramItem;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AlramProgramActivity extends Activity {

//Variables
//TextViews
	TextView timeText;
    TextView nameText;
//Button
	Button cancelButton;
    Button restartButton;
	//RelativeLayout
	RelativeLayout bodyLayout;
//SharedPreferences
	SharedPreferences prefs;
//Program
	boolean debugEnabled = SettingsPrefs.Companion.isDebugLogging();
    String startAction = "ACTION_START_FOREGROUND_SERVICE";
    String stopAction = "ACTION_STOP_FOREGROUND_PROGRAM_SERVICE";

	/**
	 * setKeepScreenOn changes FLAG_KEEP_SCREEN_ON only while this is true, and this class never
	 * sets it.
	 */
	boolean windowFlagsEnabled = false;
	AlarmNotifier alarm;
	boolean finished = false;
	int themeColor;

//시스템 시간을 처리하기 위한 보조 변수. 스탑워치가 시작한 시간을 저장한다
	long startTime = 0;
	/**
	 * Static, so it is shared by every instance and keeps the last tick's text after this screen
	 * closes.
	 */
	static String elapsedText = "0";
	//핸들러를 사용하면 일정시간마다 특정 작업을 실행할 수 있다
	// 핸들러 객체를 생성
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Same self-reposting tick as in AlramActivity. Only dismiss() or onDestroy() stops it.
	 */
	Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			//현재 시간을 읽어와서 millis 변수에 대입한다
			long millis = System.currentTimeMillis();

			// 시간차 조사하기. formatElapsed 함수에 보낸다
			elapsedText = formatElapsed(millis - startTime);
			// timeText must already be bound when the first tick runs; onCreate finds it before
			// calling startTicking.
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
			if (view.getId() == R.id.button_alram_cancle) {
				dismiss(false);
			}

			if (view.getId() == R.id.button_alram_restart) {
				dismiss(true);
			}
		}
	};

	//Notification
	int notificationId = 1221;
//Program List
//프로그램 목록
	RecyclerView recyclerView;
	/**
	 * Static fields shared across instances; each onCreate replaces both through loadPrograms.
	 */
	static ProgramAdapter adapter;
	static List<ProgramItem> programs;

	/**
	 * 0 clears and 1 adds FLAG_KEEP_SCREEN_ON; any other value does nothing.
	 */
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
	 * Splits milliseconds into hours, minutes and seconds: 3,725,000 ms is 1 h, 2 min, 5 s, giving
	 * "01:02:05". Hours do not wrap, so 100 hours shows "100:00:00".
	 */
	public String formatElapsed(Long elapsed) {
		long seconds, minutes, hour;
		seconds = (elapsed / 1000) % 60;
		minutes = ((elapsed / 60000) % 60);
		hour = ((elapsed / 3600000));
		String result = String.format("%02d:%02d:%02d", hour , minutes, seconds);
		return result;
	}

	//Program List
	public void loadPrograms()
	{
		String jsonPrograms = SettingsPrefs.Companion.getPreviousProgramData(this);
		Gson gson = new Gson();
		// An anonymous TypeToken subclass keeps the generic element type that erasure would drop,
		// so Gson builds ProgramItem objects rather than maps.
		Type listType = new TypeToken<ArrayList<ProgramItem>>() {}.getType();
		programs = gson.fromJson(jsonPrograms, listType);

		recyclerView = findViewById(R.id.recyclerview_timer_program);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mLayoutManager);
		adapter = new ProgramAdapter(this, false, programs);
		adapter.setTopPaddingEnabled(true);
		// Runs before setAdapter and needs programs already parsed, since it iterates the list.
		showTotalTime();
		recyclerView.setAdapter(adapter);
	}
	//알람액티비티, UI
	public void setupRestartButton()
		{
			restartButton = findViewById(R.id.button_alram_restart);
			restartButton.setOnClickListener(clickListener);
			// 테마 색상
			if(ThemePreferences.themePrefs.isDarkColor(themeColor)) {
				restartButton.setTextColor(getResources().getColor(R.color.color_status_text_white));
				nameText.setTextColor(getResources().getColor(R.color.color_status_text_white));
				}
			else {
					restartButton.setTextColor(getResources().getColor(R.color.color_status_text_gray));
					nameText.setTextColor(getResources().getColor(R.color.color_status_text_gray));
				}
		}

		public void showTotalTime()
		{
			ArrayList<Integer> program_time = new ArrayList<>();
			for (int i = 0; i < programs.size(); i++) {
				// Each item's getCount is read as milliseconds by the conversion below.
				program_time.add(programs.get(i).getCount());
			}

			int program_time_total = 0;
			for (int time : program_time) {
				// An int sum, so totals past Integer.MAX_VALUE ms (about 24.8 days) wrap negative.
				program_time_total += time;
			}
			String timeNow = "00:00:00";
			//3600000(1h) 60000(1m), 1000(1s)
		//시간, 분, 초 변환하는 공식임 ↓
			long seconds, minutes, hour;
			// Example: two items of 30000 and 90000 total 120000, which formats as "00:02:00".
			seconds = (program_time_total / 1000) % 60 ;
			minutes = (program_time_total / 60000) % 60 ;
			hour    = (program_time_total / 3600000);
			timeNow = String.format("%02d:%02d:%02d", hour , minutes, seconds);
		//String.format() 으로 시:분:초 형식의 문자열을 만든다
		}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		ThemeUtils.applyThemeStyle(this);
		// Color.parseColor throws IllegalArgumentException if the stored color string is not in a
		// recognized format.
		themeColor = Color.parseColor(ThemePreferences.themePrefs.getThemeColor(this));
		
//설정에서 상태바 숨김 설정을 읽어온다
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean stateHideStatusbar = prefs.getBoolean("stateHideStatusbar", false);
		
//사용할 xml 리소스를 지정
		setContentView(R.layout.activity_alram_program);
		bodyLayout = findViewById(R.id.body_alarm);
		bodyLayout.setBackgroundColor(themeColor);

		if(!stateHideStatusbar)
		{
			ThemeUtils.applyStatusBarColor(this,themeColor);
		}else{
			//상태바 숨김
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
// 프로그램 액티비티, 타이머 종료
	//알람, 노티
		TimerEndNotifier.stopProgram(AlramProgramActivity.this);

// 경고음,진동,음성
		alarm = new AlarmNotifier(AlramProgramActivity.this);
		// Starts sound, voice and vibration as settings and ringer mode allow, then the light
		// sensor; all of it is released only through stopAll.
		alarm.triggerAlarm();

		
//잠금화면 위 표시, 화면 켜기
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setKeepScreenOn(1);
		
		//알람액티비티, 뷰
		timeText = findViewById(R.id.text_time_alram);
		// nameText is bound here because setupRestartButton recolors it, so this must precede that
		// call.
		nameText = findViewById(R.id.text_name_alram);
		timeText.setText("00:00:00");
		nameText.setText(R.string.timer_end);
		cancelButton = findViewById(R.id.button_alram_cancle);
		cancelButton.setOnClickListener(clickListener);
// 리스너 붙이기 click 이벤트 발생시 CLickListener 인터페이스의 onClick() 메소드를 호출한다
		setupRestartButton();
		startTicking();
		// Needs the content view set, since it looks up the RecyclerView in this layout.
		loadPrograms();
	}

//Buttons
	public void dismiss(Boolean sendRestartMessage)
	{
		// The ticker is removed first so no update reaches timeText while the screen closes.
		handler.removeCallbacks(tickRunnable);
		alarm.stopAll();
		setKeepScreenOn(0);
		
		//Notification 삭제
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
		
//메인액티비티로의 intent 설정
		Intent mainIntent = new Intent(this, MainActivity.class);
		// Restart sends "ProgramRestart" and cancel sends "TimerProgram"; MainActivity receives
		// exactly one of them.
		if(sendRestartMessage){
			mainIntent.putExtra("MainActivity", "ProgramRestart");
		}
		if(!sendRestartMessage){
			mainIntent.putExtra("MainActivity", "TimerProgram");
		}
		//다른 액티비티가 있으면 모두 제거함
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// NEW_TASK with CLEAR_TASK finishes any activities already in MainActivity's task before
		// it starts.
		startActivity(mainIntent);
	}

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
		// Stops the ticker and alarm when the activity is destroyed without a button press.
		alarm.stopAll();
	}

}
