/*
 * Runs the countdown screen for a timer whose counting is done by the separate TimerService. The
 * activity sends start, pause, stop and silent commands to the service by starting threads that
 * run DelayedMessageRunnable with the service's main handler, a command code, a 50 ms delay and 0
 * as the command source. Views and timer values sit in static fields so the static update methods
 * can be reached without an instance. MainActivity.timerState is the state shared with the rest of
 * the app, and SettingsPrefs persists it. The screen closes itself when a "timer_end" broadcast
 * arrives.
 */
package co.cyrovio.flattimer.running_timer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.ads.AdController;
import co.cyrovio.flattimer.custom_object.ConfirmDialog;
import co.cyrovio.flattimer.prefs.AppFlags;
import co.cyrovio.flattimer.prefs.DelayedMessageRunnable;
import co.cyrovio.flattimer.prefs.Logger;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.prefs.TimerState;
import co.cyrovio.flattimer.service.TimerService;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Calendar;
import java.util.TimeZone;

public class TimerActivity extends Activity {

    /**
     * Set to the most recently created instance in onCreate.
     */
    public static Activity currentActivity;
    /**
     * These button fields are filled by bindViews; the static methods that touch them throw a
     * NullPointerException if bindViews has not run yet.
     */
    public static Button startButton;
    public static Button resumeButton;
    public static Button pauseButton;
    public static Button cancelButton;
    public static AppCompatImageView silentButton;
    static Calendar calendar;
    /**
     * Screen size in dp, computed in initViews as pixels divided by display density;
     * updateCountdownTextSize uses screenWidth.
     */
    static int screenHeight;
    static int screenWidth;
    static ProgressBar progressBar;
    static TextView countdownText;
    static TextView timerNameText;
    /** 최대 시간값 */
    static Long maxSeconds;
    static String timerName;
    static boolean soundOn;
    /**
     * Defaults to true and is overwritten from the "stateScreenOn" preference in loadPreferences;
     * when false, setKeepScreenOn changes nothing.
     */
    static boolean keepScreenOn = true;

    /** 일시 정지 후 재시작 시 남은 시간 */
    static Long secondsRemaining;
    /**
     * Filled by updateCountdownDisplay; updateCountdownTextSize unboxes hours, so it must run
     * after at least one display update.
     */
    static Integer hours, minutes, seconds;
    /**
     * The start, resume and pause branches change the visible buttons at once; cancel only opens a
     * dialog and changes nothing until OK is pressed.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.log("clickListener onClick");

            if (v.getId() == R.id.button_timer_start) {

                //저장된 초를 서비스에 전달
                TimerService.Companion.setRemainingSeconds(secondsRemaining);
                // startTimer already sets and saves the Running state; the assignment below keeps
                // the in-memory value the same.
                startTimer();
                MainActivity.timerState = TimerState.Running;
                updateButtonVisibility();
            }

            // Unlike start, this does not hand secondsRemaining to the service, so the service's
            // remaining value is left as it was.
            if (v.getId() == R.id.button_timer_resume) {
                startTimer();
                MainActivity.timerState = TimerState.Running;
                updateButtonVisibility();
            }

            // Only the in-memory state becomes Paused; pauseTimer does not write it to
            // SettingsPrefs the way startTimer writes Running.
            if (v.getId() == R.id.button_timer_pause) {
                pauseTimer();
                MainActivity.timerState = TimerState.Paused;
                updateButtonVisibility();
            }

            if (v.getId() == R.id.button_timer_cancle) {
                showCancelDialog();
            }

            if (v.getId() == R.id.button_silent) {
                toggleSilent();
            }
        }
    };
    Animation fabOpenAnimation;
    Animation screenEnterAnimation;
    /**
     * Command codes handed to DelayedMessageRunnable together with the service's handler.
     */
    Integer commandPrepare = 2;
    Integer commandStart = 3;
    Integer commandPause = 4;
    Integer commandResume = 5;
    Integer commandStop = 6;
    Integer commandSilent = 20;
    /**
     * Display density saved by initViews, the same value used to convert screen pixels to dp.
     */
    float density;
    /**
     * True when SettingsPrefs reports the timer service state as set; onCreate then skips starting
     * the service and the timer.
     */
    boolean restored;
    SharedPreferences prefs;
    TimeZone timeZone;
    /**
     * Read once when the activity object is constructed, so changing the setting takes effect only
     * for a new instance.
     */
    Boolean debugLog = SettingsPrefs.Companion.isDebugLogging();
    // 타이머 종료 브로드캐스트 리시버
    private BroadcastReceiver timerEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver is registered with a "timer_end" filter only, so this check matches
            // every broadcast it gets.
            if (action.equals("timer_end")) {
                Logger.log("액티비티 브로드캐스트 리시버");
                // Closes the countdown screen when the timer ends without a user action.
                finish();
            }
        }
    };

    /**
     * true gives white digits and false gives black ones.
     */
    public static void applyCountdownTextColor(Context context, Boolean darkCode) {
        if (darkCode) {
            countdownText.setTextColor(context.getResources().getColor(R.color.color_text_white));
        } else {
            countdownText.setTextColor(context.getResources().getColor(R.color.color_text_black));
        }
    }

    /**
     * With screenWidth 360 dp, a time with hours uses 360 / 4.3 ≈ 83.7 sp and a time without hours
     * uses 360 / 2.8 ≈ 128.6 sp, so the shorter MM:SS text is drawn larger.
     */
    public static void updateCountdownTextSize() {
        if (hours != 0) {
            countdownText.setTextSize((float) (screenWidth / 4.3));
        } else {
            countdownText.setTextSize((float) (screenWidth / 2.8));
        }
    }

    /**
     * Switches the digit color once the countdown is past half: theme background 0 with the
     * dark-color setting gives black, theme 2 with the light setting gives white, and any other
     * combination leaves the color as it is.
     */
    public static void refreshTextColor(Context context) {
        int curTheme = ThemePreferences.themePrefs.getThemeBackground(context);
        boolean colorCode = SettingsPrefs.Companion.isDarkColor(context);
        switch (curTheme) {
            case 0:
                if (colorCode) {
                    applyCountdownTextColor(context, false);
                }
                break;
            case 2:
                if (!colorCode) {
                    applyCountdownTextColor(context, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty timerName means the plain timer and anything else a custom timer; a null name
     * throws a NullPointerException here.
     */
    public static String getTimerType() {
        String curTimerType;

        if (timerName.equals("")) {
            curTimerType = "Timer";
        } else {
            curTimerType = "CustomTimer";
        }
        return curTimerType;
    }

    /** 프로그레스바 설정 초기화 */
    private void initProgressBar() {
        // Replaces whatever maxSeconds held, including the length read from the intent in
        // onCreate, with the saved previous length.
        maxSeconds = SettingsPrefs.Companion.getPreviousTimerLengthSeconds(this);
        final int maxProgressBarValue = (int) maxSeconds.longValue();
        // The bar counts in whole seconds and starts full; updateCountdownDisplay lowers it to the
        // remaining seconds.
        progressBar.setMax(maxProgressBarValue);
        progressBar.setProgress(maxProgressBarValue);
        if (debugLog) {
            Log.d("로그프로그래스바맥스 ", String.valueOf(maxProgressBarValue));
        }
    }

    public static void applyTextColorFromSettings(Context context) {
        boolean colorCode = SettingsPrefs.Companion.isDarkColor(context);
        if (colorCode) {
            countdownText.setTextColor(context.getResources().getColor(R.color.color_text_white));
        } else {
            countdownText.setTextColor(context.getResources().getColor(R.color.color_text_black));
        }
    }

    private void startTimerService() {

        // The intent is limited to this app's package and carries the foreground-start action the
        // service checks for.
        Intent startIntent = new Intent("co.cyrovio.flatTimer.util.TimerService").setPackage("co.cyrovio.flattimer");
        startIntent.setAction("ACTION_START_FOREGROUND_SERVICE");

        // From Android O on, starting a service from the app requires startForegroundService, and
        // the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }

        if (debugLog) {
            Log.d("로그 메인 startTimerService", "스타트서비스");
        }
    }

    /** 타이머 상태에 따라 버튼 표시를 바꿉니다 */
    public static void updateButtonVisibility() {
        // Cancel is visible in the three named states; exactly one of start, pause or resume is
        // shown beside it.
        switch (MainActivity.timerState) {
            case Stopped:
                startButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            case Running:
                resumeButton.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            case Paused:
                startButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /** 카운트다운 화면을 표시합니다 */
    public static void updateCountdownDisplay(Context context, Long remainingSeconds) {

        String hoursString, minutesString, secondsString, currentFullTime, currentMiniTime;
        // For 3725 seconds this gives seconds 5, minutes 2 and hours 1, shown as "01:02:05"; for
        // 125 seconds hours is 0 and only "02:05" is shown.
        seconds = (int) (remainingSeconds / 1 % 60);
        minutes = (int) (remainingSeconds / 60 % 60);
        hours = (int) (remainingSeconds / 3600);
        currentFullTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        currentMiniTime = String.format("%02d:%02d", minutes, seconds);

        if (hours == 0) {
            countdownText.setText(currentMiniTime);
        } else {
            countdownText.setText(currentFullTime);
        }

        updateCountdownTextSize();

        // 절반 이후 글자색 변경
        if (remainingSeconds < maxSeconds / 2) {
            refreshTextColor(context);
        }

        // 10초 전 문자는 빨강색
        if (remainingSeconds < 10) {
            countdownText.setTextColor(context.getResources().getColor(R.color.color_text_red));
        }
        // Progress is in seconds, matching the max set in initProgressBar.
        progressBar.setProgress((int) remainingSeconds.longValue());
    }

    /** 사운드 아이콘 업데이트 */
    public static void updateSoundIcon(boolean curSoundOn) {
        if (curSoundOn) {
            silentButton.setImageResource(R.drawable.ic_sound_on);
        } else {
            silentButton.setImageResource(R.drawable.ic_sound_off);
        }
    }

    /** 화면 켜짐 유지 설정 */
    public void setKeepScreenOn(Integer command) {
        // 0 clears and 1 sets the keep-screen-on flag; other values are ignored, and while
        // keepScreenOn is false a flag set earlier stays in place.
        if (keepScreenOn) {
            if (command == 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (command == 1) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /** 타이머 취소 대화상자 */
    public void showCancelDialog() {
        // Only OK stops the timer; the cancel button just closes the dialog with the timer
        // untouched.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(getString(R.string.timer_cancel));
        dialog.setMessage(getString(R.string.timer_cancel_body));

        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                stopTimer();
            }

            @Override
            public void onCancelClick() {
            }
        });
        dialog.show();
    }

    /** 타이머 중지 */
    public void stopTimer() {

        // The Stopped state is saved before the service is told to stop.
        MainActivity.timerState = TimerState.Stopped;
        SettingsPrefs.Companion.saveTimerState(MainActivity.timerState, this);
        int commandFromActivity = 0;
        setKeepScreenOn(commandFromActivity);

        Thread stopThread = new Thread(new DelayedMessageRunnable(TimerService.Companion.getMainHandler(), commandStop, 50, commandFromActivity));
        stopThread.start();

        // Besides the stop message, the service is sent the stop-foreground action through an
        // explicit intent.
        Intent intent = new Intent(this, TimerService.class);
        intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        startService(intent);

        // An empty name returns to the plain MainActivity; a custom timer adds the "CustomTimer"
        // extra. The flags clear the task, so this screen does not stay in the back stack.
        if (timerName.equals("")) {
            final Intent timerStopIntent = new Intent(this, MainActivity.class);
            timerStopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(timerStopIntent);
        } else {
            final Intent timerStopIntent = new Intent(this, MainActivity.class);
            timerStopIntent.putExtra("MainActivity", "CustomTimer");
            timerStopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(timerStopIntent);
        }
    }

    /** 디스플레이 크기를 구합니다 */
    public Point getDisplaySize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize reports pixels; initViews divides by density to get dp.
        display.getSize(size);
        return size;
    }

    public void loadPreferences() {
        // Reads the default shared preferences for the sound and keep-screen-on values.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        soundOn = SettingsPrefs.Companion.isTimerSound(this);
        keepScreenOn = prefs.getBoolean("stateScreenOn", true);
    }

    /** 화면을 비우고 잠시 후 타이머를 시작합니다 */
    public void initTimer() {
        // Blanks the digits and empties the bar, then starts the timer 400 ms later on this
        // thread's looper, because the no-argument Handler binds to the calling thread.
        countdownText.setText("");
        progressBar.setProgress(0);

        Handler startHandler = new Handler();
        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //저장된 초를 서비스에 전달
                TimerService.Companion.setRemainingSeconds(secondsRemaining);
                startTimer();
                MainActivity.timerState = TimerState.Running;
                updateButtonVisibility();
            }

        }, 400);

        if (debugLog) {
            Log.d("로그 Time액티", "initTimer");
        }
    }

    public void loadAnimations() {
        fabOpenAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open_full);
        screenEnterAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.screen_enter_from_bottom);
    }

    public void bindViews() {
        startButton = findViewById(R.id.button_timer_start);
        resumeButton = findViewById(R.id.button_timer_resume);
        pauseButton = findViewById(R.id.button_timer_pause);
        cancelButton = findViewById(R.id.button_timer_cancle);
        silentButton = findViewById(R.id.button_silent);

        startButton.setOnClickListener(clickListener);
        resumeButton.setOnClickListener(clickListener);
        pauseButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        silentButton.setOnClickListener(clickListener);
        updateSoundIcon(soundOn);
    }

    public void initViews() {
        String colorCode = SettingsPrefs.Companion.getColorCode(this);

        progressBar = findViewById(R.id.progress_countdown);
        // The saved color code string sets the bar tint; Color.parseColor throws
        // IllegalArgumentException if the string cannot be parsed.
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(colorCode)));
        countdownText = findViewById(R.id.textView_countdown);
        timerNameText = findViewById(R.id.textView_timername);
        applyTextColorFromSettings(this);
        Point size = getDisplaySize(this);

        final float scale = getResources().getDisplayMetrics().density;
        density = scale;
        // Screen size in dp: a 1080 px wide screen at density 3.0 gives 360.
        screenWidth = (int) (size.x / scale);
        screenHeight = (int) (size.y / scale);
    }

    public void restoreTimerState() {
        if (debugLog) {
            Log.d("로그 Time액티 onCreTimer", MainActivity.timerState.toString());
        }
        // Replaces the in-memory state with the saved one before the buttons are updated below.
        MainActivity.timerState = SettingsPrefs.Companion.getTimerState(this);
        int commandFromActivity = 1;
        setKeepScreenOn(commandFromActivity);

        if (MainActivity.timerState != TimerState.Stopped) {
            // Any non-Stopped state saves maxSeconds as the previous timer length.
            saveTimerState();
        }

        if (MainActivity.timerState == TimerState.Running || MainActivity.timerState == TimerState.Paused) {
            if (debugLog) {
                Log.d("로그 onCreTimer secondsRe", secondsRemaining.toString());
            }
        } else {
            // A stopped timer restarts from full length; initTimer then hands this value to the
            // service. In the Running or Paused branch, secondsRemaining is kept, and the debug
            // log throws if it is null.
            secondsRemaining = maxSeconds;
        }
        updateButtonVisibility();

        if (debugLog) {
            Log.d("로그 Time액티 onCreTimer", "onCreTimer");
        }
    }

    public void pauseTimer() {
        int commandFromActivity = 0;
        Thread pauseThread = new Thread(new DelayedMessageRunnable(TimerService.Companion.getMainHandler(), commandPause, 50L, commandFromActivity));
        pauseThread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        ThemeUtils.applyThemeStyle(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hideStatusbarPref = prefs.getBoolean("stateHideStatusbar", false);
        boolean adRemovePref = prefs.getBoolean("State_removeAD", false);
        SettingsPrefs.Companion settingsPrefs = SettingsPrefs.Companion;
        soundOn = settingsPrefs.isTimerSound(this);

        // Without the ad-removal flag, the ad layout is used and a banner AdView is added to its
        // container and loaded; otherwise the plain layout is used.
        if (!adRemovePref) {
            setContentView(R.layout.activity_timer_ad);
            FrameLayout adContainerView = findViewById(R.id.ad_view_container);
            AdView adView = new AdView(this);
            AdController adController = new AdController(this);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            adView.setAdUnitId(getString(R.string.banner_ad_unit_id_timer));
            adContainerView.addView(adView);
            adController.loadAd(adView);
        } else {
            setContentView(R.layout.activity_timer);
        }

        // hideStatusbar
        if (!hideStatusbarPref) {
            // A translucent status bar by default, or fullscreen when the user chose to hide the
            // status bar.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        currentActivity = this;
        Intent timerIntent = getIntent();

        timerName = timerIntent.getStringExtra("timerName");
        // The extra holds milliseconds, so 90000 becomes 90 seconds. The result is autoboxed from
        // a primitive and never null, so the saved name and length are used only when the
        // timerName extra is absent.
        maxSeconds = timerIntent.getIntExtra("timerLength", 0) / 1000L;
        if (timerName == null || maxSeconds == null) {
            timerName = settingsPrefs.getTimerName(this);
            maxSeconds = settingsPrefs.getPreviousTimerLengthSeconds(this);
        }

        timeZone = TimeZone.getDefault();
        calendar = Calendar.getInstance(timeZone);
        loadAnimations();
        // bindViews must run before initViews and initProgressBar use the static fields, and
        // initProgressBar then replaces maxSeconds with the saved length.
        bindViews();
        initViews();
        initProgressBar();
        timerNameText.setText(timerName);

        if (debugLog) {
            Log.d("로그 타이머 액티비티 MaxSec", maxSeconds.toString());
        }
        if (debugLog) {
            Log.d("로그 타이머 액티비티 timerName", timerName);
        }

        // Runs after bindViews, so bindViews uses the sound setting read earlier in onCreate for
        // its icon.
        loadPreferences();
        setKeepScreenOn(1);

        // Shows the full length before the service sends any update.
        updateCountdownDisplay(this, maxSeconds);

        restored = settingsPrefs.isStateTimerService(this);
        if (!restored) {
            startTimerService();
            // Order matters: the service is started, the saved state decides secondsRemaining, and
            // initTimer passes that value on 400 ms later.
            restoreTimerState();
            initTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 리시버 등록해제
        if (timerEndReceiver != null) {
            unregisterReceiver(timerEndReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 포그라운드에서 벗어날 때
        setViewsVisibility(0);
        AppFlags.Companion.setEnabled(false);
        Logger.log("AlarmActivityAppConstants.Companion.setAppstateResume(false)");
    }

    @Override
    public void onResume() {
        super.onResume();
        // 리시버 등록
        IntentFilter filter = new IntentFilter("timer_end");
        // Registered on every resume with a filter for the "timer_end" action only.
        registerReceiver(timerEndReceiver, filter);

        loadPreferences();
        // Button state is refreshed because the timer may have changed while the screen was away.
        updateButtonVisibility();
        // While paused, the digits and the bar are reloaded from the saved paused time.
        if (MainActivity.timerState == TimerState.Paused) {
            refreshPausedProgress();
        }
        setViewsVisibility(1);
        AppFlags.Companion.setEnabled(true);
        Logger.log("AlarmActivityAppConstants.Companion.setAppstateResume(true)");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /** 화면 복귀시 일시정지 시간 표시 */
    public void refreshPausedProgress() {
        // Reads the paused remaining time saved in SettingsPrefs, not the static secondsRemaining.
        Long remainingSeconds = SettingsPrefs.Companion.getPausedTime(this);
        updateCountdownDisplay(this, remainingSeconds);
    }

    /** 최대 시간값을 저장합니다 */
    public void saveTimerState() {
        // Stores maxSeconds as the previous timer length, the value initProgressBar reads on the
        // next creation.
        SettingsPrefs.Companion.savePreviousTimerLengthSeconds(maxSeconds, this);
        if (debugLog) {
            Log.d("로그 Time액티 프로그레스바", maxSeconds.toString());
        }
    }

    /** 사운드 설정 버튼 */
    public void toggleSilent() {
        Logger.log("soundSilent clickListener");
        // Sends only the silent command; this method does not change soundOn or the icon.
        int commandFromActivity = 0;
        Thread silentThread = new Thread(new DelayedMessageRunnable(TimerService.Companion.getMainHandler(), commandSilent, 50, commandFromActivity));
        silentThread.start();
    }

    /** 타이머 시작 */
    public void startTimer() {
        // The Running state is saved before the start message is sent.
        MainActivity.timerState = TimerState.Running;
        SettingsPrefs.Companion.saveTimerState(MainActivity.timerState, this);
        int commandFromActivity = 0;

        Thread timerStartThread = new Thread(
                new DelayedMessageRunnable(TimerService.Companion.getMainHandler(), commandStart, 50, commandFromActivity));
        timerStartThread.start();
        if (debugLog) {
            Log.d("로그 Time액티", "startTimer");
        }
    }

    /** 화면 상태에따른 위젯 설정 상태 값 0 : Off state, 1 : On state */
    public void setViewsVisibility(int state) {
        // 0 hides the bar and digits while they keep their layout space and removes the name; 1
        // shows them with the enter animation and shows the name only when it is non-empty; other
        // values do nothing.
        if (state == 0) {
            progressBar.setVisibility(View.INVISIBLE);
            countdownText.setVisibility(View.INVISIBLE);
            timerNameText.setVisibility(View.GONE);
        } else if (state == 1) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setAnimation(screenEnterAnimation);

            countdownText.setVisibility(View.VISIBLE);
            countdownText.setAnimation(screenEnterAnimation);
            if (timerName != null) {
                if (!timerName.equals("")) {
                    timerNameText.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
