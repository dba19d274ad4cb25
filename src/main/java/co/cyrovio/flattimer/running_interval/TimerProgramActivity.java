/*
 * Runs a program of timed steps and shows its progress on screen. The steps are a JSON list of
 * ProgramItem, taken from the launching intent or, failing that, from SettingsPrefs. The activity
 * shows the program's total length, a countdown with a progress bar for the current step, the time
 * left in the whole program and a list that slides in and out. Buttons do not change the timer
 * here: they post integer codes to the handler of TimerProgramService.controller from short-lived
 * threads and save the state through SettingsPrefs. Views and state are held in static fields, so
 * the public static display methods work without an instance, but only after onCreate has bound
 * the views and set maxSeconds.
 */
package co.cyrovio.flattimer.running_interval;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.custom_object.ConfirmDialog;
import co.cyrovio.flattimer.ads.AdController;
import co.cyrovio.flattimer.prefs.AppFlags;
import co.cyrovio.flattimer.prefs.DelayedMessageRunnable;
import co.cyrovio.flattimer.prefs.Logger;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.prefs.TimerState;
import co.cyrovio.flattimer.program.ProgramItem;
import co.cyrovio.flattimer.service.TimerProgramService;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class TimerProgramActivity extends Activity {
    /**
     * Set by checkOrientation and read by updateTextSizes to choose the digit size divisor.
     */
    static Boolean landscape = false;
    static String programTitle;
    static String programData;
    /**
     * Width and height in density-independent units (pixels divided by density), set in
     * bindTextViews.
     */
    static int screenWidth;
    static int screenHeight;
    static FrameLayout programListFrame;
    static RecyclerView recyclerView;
    /**
     * Count of each program item in milliseconds, in list order, filled by buildDurationList; its
     * first entry seeds maxSeconds in onCreate.
     */
    static ArrayList<Integer> durations;
    static int totalMillis;
    static List<ProgramItem> programs;
    public static Button startButton;
    public static Button resumeButton;
    public static Button pauseButton;
    public static Button cancelButton;
    public static ImageView silentButton;
    static Button nextButton;
    static Button beforeButton;
    static ProgramListAdapter adapter;
    /**
     * Tracks the slide state so showProgramList and hideProgramList only animate when the state
     * actually changes.
     */
    static boolean listShown = false;
    static boolean soundOn = false;
    /**
     * Read from the "stateScreenOn" preference (default true); when false, setKeepScreenOn leaves
     * the window flag alone.
     */
    static boolean screenOn = true;
    static Animation slideInAnimation;
    static Animation slideOutAnimation;
    static Animation fabOpenAnimation;
    static Animation fabCloseAnimation;
    static Calendar calendar;
    static LinearLayout timerTextLayout;
    static Long startTime;
    static TextView hourText, minuteText, secondText, titleText, remainText;
    static ProgressBar progressBar;
    static View progressMargin;
    public static Activity currentActivity;
    /**
     * Seconds handed to controller.setAndGetTimeLeft on start; restoreTimerState resets it to
     * maxSeconds unless the saved state is Running or Paused.
     */
    static Long remainSeconds = 0L;
    static String hourStr = "0", minuteStr = "0", secondStr = "0";
    /**
     * Length of the current step in seconds, used as the progress bar maximum and, halved, as the
     * threshold for the theme text color in displayTime. Being static, it survives a new activity
     * instance in the same process, and onCreate uses its being null as a sign to reload from
     * preferences.
     */
    static Long maxSeconds;
    /**
     * Written by displayTime and read by updateTextSizes, which hides the hour view when hours is
     * 0.
     */
    static Integer hours = 0, minutes = 0, seconds = 0;

    SharedPreferences sharedPreferences;
    FrameLayout hideAccentLayout;
    float density;
    RelativeLayout hideButton;
    Button showButton;
    TimeZone timeZone;
    Animation screenEnterAnimation;
    /**
     * Whether the timer service is marked as running; when false onCreate starts the service and
     * schedules the start.
     */
    boolean isStarted;
    LinearLayout buttonLayout;
    String themeColor;

    TextView totalText;

    /**
     * Finishes this activity when a "timer_end" broadcast arrives; registered in onResume and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver timerEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("timer_end")) {
                Logger.log("액티비티 브로드캐스트 리시버 프로그램");
                finish();
            }
        }
    };

    /**
     * Puts the time into the title instead of the digit views, which are cleared. For example,
     * 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "title / 01:02:05".
     */
    public static void showTitleWithTime(String title, Integer timeInSeconds) {
        int sec = timeInSeconds % 60;
        int min = (timeInSeconds / 60) % 60;
        int hour = timeInSeconds / 3600;

        String timeString = String.format("%02d:%02d:%02d", hour, min, sec);
        String titleWithTime = title + " / " + timeString;

        titleText.setText(titleWithTime);

        hourText.setText("");
        minuteText.setText("");
        secondText.setText("");
    }

    /**
     * Sets both max and progress, so the bar starts full; the Long is narrowed to int, so values
     * above Integer.MAX_VALUE would wrap.
     */
    public static void updateMaxSeconds(Long seconds) {
        int sec = (int) seconds.longValue();
        maxSeconds = seconds;
        progressBar.setMax(sec);
        progressBar.setProgress(sec);
        Logger.log("로그프로그래스바맥스 " + String.valueOf(sec));
    }

    /**
     * Replaces the maxSeconds computed from the first step with the length last saved by
     * saveMaxSeconds, and only changes the bar's max, not its progress.
     */
    private void loadMaxSeconds() {
        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        Long seconds = prefs.getPreviousTimerLengthSeconds(this);
        maxSeconds = seconds;
        int sec = (int) seconds.longValue();
        progressBar.setMax(sec);
        Logger.log("로그프로그래스바맥스 " + String.valueOf(sec));
    }

    /**
     * Remaining program time is the counts of the items from index getNowTimer() to the end, plus
     * the seconds left in the current step. The counts are in milliseconds, so their sum is
     * divided by 1000. For example, counts
     * 30000 and 60000 with 15 seconds left give 90 + 15 = 105, shown as 00:01:45.
     */
    public static void updateRemainText(Long seconds) {
        List<Integer> counts = new ArrayList<>();
        for (int i = TimerProgramService.controller.getNowTimer(); i < programs.size(); i++) {
            counts.add(programs.get(i).getCount());
        }

        int sum = 0;
        for (int n : counts) {
            sum += n;
        }

        // The milliseconds are summed first and divided once, so counts of 1500 and 1500 add up to
        // 3 seconds rather than 1 + 1.
        int remainingSeconds = (sum / 1000) + seconds.intValue();

        int sec = (int) ((remainingSeconds / 1) % 60);
        long min = (remainingSeconds / 60) % 60;
        long hour = (remainingSeconds / 3600);

        String remainString = String.format("%02d:%02d:%02d", hour, min, sec);

        remainText.setText(remainString);
    }

    /**
     * Base digit color: white when the settings color is dark, black otherwise; displayTime calls
     * it first and may then override it.
     */
    public static void updateTextColorByTheme(Context context) {
        SettingsPrefs.Companion settingsPrefs = SettingsPrefs.Companion;
        Boolean isDarkColor = settingsPrefs.isDarkColor(context);

        if (isDarkColor) {
            hourText.setTextColor(context.getResources().getColor(R.color.color_text_white));
            minuteText.setTextColor(context.getResources().getColor(R.color.color_text_white));
            secondText.setTextColor(context.getResources().getColor(R.color.color_text_white));
        } else {
            hourText.setTextColor(context.getResources().getColor(R.color.color_text_black));
            minuteText.setTextColor(context.getResources().getColor(R.color.color_text_black));
            secondText.setTextColor(context.getResources().getColor(R.color.color_text_black));
        }
    }

    /**
     * State 0 hides the title and digits with INVISIBLE, so they keep their layout space; 1 shows
     * them; any other value changes nothing.
     */
    public static void setTimerTextVisibility(int state) {
        if (state == 0) {
            titleText.setVisibility(View.INVISIBLE);
            hourText.setVisibility(View.INVISIBLE);
            minuteText.setVisibility(View.INVISIBLE);
            secondText.setVisibility(View.INVISIBLE);
        } else if (state == 1) {
            titleText.setVisibility(View.VISIBLE);
            hourText.setVisibility(View.VISIBLE);
            minuteText.setVisibility(View.VISIBLE);
            secondText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The animation starts at once, but the frame only becomes VISIBLE after 300 ms; listShown is
     * set right away, so a second tap in that window is ignored.
     */
    public static void showProgramList() {
        if (!listShown) {
            programListFrame.startAnimation(slideInAnimation);
            listShown = true;
            new Handler().postDelayed(new Runnable() {
                @SuppressLint("RestrictedApi")
                @Override
                public void run() {
                    programListFrame.setVisibility(View.VISIBLE);
                }
            },
                    300);
        }
    }

    /**
     * Mirror of showProgramList: the slide-out animation starts at once and the frame becomes GONE
     * after 300 ms.
     */
    public static void hideProgramList() {
        if (listShown) {
            programListFrame.startAnimation(slideOutAnimation);
            listShown = false;

            new Handler().postDelayed(new Runnable() {
                @SuppressLint("RestrictedApi")
                @Override
                public void run() {
                    programListFrame.setVisibility(View.GONE);
                }
            },
                    300);
        }
    }


    /**
     * Starts the service by package and action. From API 26 on it uses startForegroundService,
     * which requires the service to call startForeground soon after it starts.
     */
    private void startTimerService() {
        Intent startIntent = new Intent(".util.TimerProgramService");
        startIntent.setPackage("co.cyrovio.flattimer");
        startIntent.setAction("ACTION_START_FOREGROUND_PROGRAM_SERVICE");
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(startIntent);
        else startService(startIntent);
        Logger.log("로그 메인 serviceProgram 스타트서비스");
    }

    /**
     * Maps the shared timer state to the control buttons: Interval_Program shows only cancel.
     * States not listed leave the buttons as they were.
     */
    public static void updateButtons() {
        switch (MainActivity.timerState) {
            case Running_Program:
                startButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            case Interval_Program:
                startButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            case Stopped_Program:
                startButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            case Paused_Program:
                startButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Splits timeLeft seconds into three views; 3725 gives "01:", "02:" and "05". Colors are
     * applied in order, each able to override the last: the theme base color, then the theme-mode
     * color once timeLeft is below half of maxSeconds, then red below 10. With maxSeconds 60, 29
     * gets the theme-mode color and 9 gets red. maxSeconds must already be set, because it is
     * unboxed for the comparison.
     */
    public static void displayTime(Context context, String title, Long timeLeft) {
        seconds = (int) ((timeLeft / 1) % 60);
        minutes = (int) ((timeLeft / 60) % 60);
        hours = (int) (timeLeft / 3600);

        hourStr = String.format("%02d:", hours);
        minuteStr = String.format("%02d:", minutes);
        secondStr = String.format("%02d", seconds);

        titleText.setText(title);
        hourText.setText(hourStr);
        minuteText.setText(minuteStr);
        secondText.setText(secondStr);

        updateTextColorByTheme(context);
        updateTextSizes();

        // Long division: with maxSeconds 61 the threshold is 30.
        if (timeLeft < maxSeconds / 2) updateThemeTextColor(context);
        if (timeLeft < 10) {
            hourText.setTextColor(context.getResources().getColor(R.color.color_text_red));
            minuteText.setTextColor(context.getResources().getColor(R.color.color_text_red));
            secondText.setTextColor(context.getResources().getColor(R.color.color_text_red));
        }

        progressBar.setProgress(timeLeft.intValue());
        updateRemainText(timeLeft);
    }

    /**
     * Like displayTime without hours or progress: 3725 shows "02:" and "05", with the hour view
     * GONE.
     */
    public static void displayMinutesSeconds(Context context, Long timeLeft) {
        Integer seconds;
        seconds = (int) ((timeLeft / 1) % 60);
        Integer minutes;
        minutes = (int) ((timeLeft / 60) % 60);

        String minuteStr = String.format("%02d:", minutes);
        String secondStr = String.format("%02d", seconds);

        hourText.setVisibility(View.GONE);
        minuteText.setText(minuteStr);
        secondText.setText(secondStr);
        updateTextColorByTheme(context);
        if (timeLeft < 10) {
            minuteText.setTextColor(context.getResources().getColor(R.color.color_text_red));
            secondText.setTextColor(context.getResources().getColor(R.color.color_text_red));
        }
    }

    public static void setSoundIcon(boolean sound) {
        if (sound) {
            silentButton.setImageResource(R.drawable.ic_sound_on);
        } else {
            silentButton.setImageResource(R.drawable.ic_sound_off);
        }
    }

    /**
     * true applies white and false applies black to the three digit views.
     */
    public static void applyTextColor(Context context, Boolean theme) {
        if (theme) {
            hourText.setTextColor(context.getResources().getColor(R.color.color_text_white));
            minuteText.setTextColor(context.getResources().getColor(R.color.color_text_white));
            secondText.setTextColor(context.getResources().getColor(R.color.color_text_white));
        } else {
            hourText.setTextColor(context.getResources().getColor(R.color.color_text_black));
            minuteText.setTextColor(context.getResources().getColor(R.color.color_text_black));
            secondText.setTextColor(context.getResources().getColor(R.color.color_text_black));
        }
    }

    /**
     * Sizes come from the screen width in dp, and setTextSize without a unit uses sp. For a width
     * of 360, digits are 360 / 2.8 ≈ 128.6 in portrait without hours; in landscape, or when hours
     * is not 0, they are 360 / 4.3 ≈ 83.7.
     */
    public static void updateTextSizes() {
        if (hours == 0) {
            if (!landscape) {
                hourText.setVisibility(View.GONE);
                minuteText.setTextSize((float) (screenWidth / 2.8));
                secondText.setTextSize((float) (screenWidth / 2.8));
            } else {
                hourText.setVisibility(View.GONE);
                minuteText.setTextSize((float) (screenWidth / 4.3));
                secondText.setTextSize((float) (screenWidth / 4.3));
            }
        } else {
            hourText.setVisibility(View.VISIBLE);
            hourText.setTextSize((float) (screenWidth / 4.3));
            minuteText.setTextSize((float) (screenWidth / 4.3));
            secondText.setTextSize((float) (screenWidth / 4.3));
        }
    }

    /**
     * Theme background mode 0 forces black digits on a dark settings color, and mode 2 forces
     * white on a light one; mode 1 and any other value leave the colors unchanged.
     */
    public static void updateThemeTextColor(Context context) {
        int themeMode = ThemePreferences.themePrefs.getThemeBackground(context);
        SettingsPrefs.Companion settingsPrefs = SettingsPrefs.Companion;
        Boolean isDark = settingsPrefs.isDarkColor(context);

        switch (themeMode) {
            case 0:
                if (isDark) applyTextColor(context, false);
                break;
            case 1:
                break;
            case 2:
                if (!isDark) applyTextColor(context, true);
                break;
        }
    }

    public static Long currentTimeSeconds() {
        // Also stores the result in the static startTime.
        startTime = Calendar.getInstance().getTimeInMillis() / 1000;
        return startTime;
    }

    public static void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Next is always shown in interval mode; before is shown only when the controller's current
     * index is above 1.
     */
    public static void updateIntervalNavButtons() {
        nextButton.setVisibility(View.VISIBLE);
        beforeButton.setVisibility(View.VISIBLE);
        if (TimerProgramService.controller.getNowTimer() > 1) {
            beforeButton.setVisibility(View.VISIBLE);
        } else {
            beforeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Both buttons are hidden first, so they stay hidden in any state other than Running or
     * Paused. Next is hidden when the current index equals the service's timeList size; with 5
     * entries it disappears at index 5.
     */
    public static void updateRunningNavButtons() {
        nextButton.setVisibility(View.GONE);
        beforeButton.setVisibility(View.GONE);

        if (MainActivity.timerState == TimerState.Running_Program
                || MainActivity.timerState == TimerState.Paused_Program) {
            TimerProgramService.TimerController controller = TimerProgramService.controller;

            if (controller.getNowTimer() > 1) {
                beforeButton.setVisibility(View.VISIBLE);
            } else {
                beforeButton.setVisibility(View.GONE);
            }

            if (controller.getNowTimer() != TimerProgramService.timeList.size()) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the paused time saved in preferences, in seconds. Unlike displayTime it always fills
     * the hour view, even with "00:", and sets the bar's progress to that value.
     */
    public void updatePausedDisplay() {
        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        Long pausedTime = prefs.getPausedTime(this);
        Long seconds;
        seconds = (pausedTime / 1) % 60;
        Long minutes;
        minutes = (pausedTime / 60) % 60;
        Long hours;
        hours = pausedTime / 3600;

        String hourStr = String.format("%02d:", hours);
        String minuteStr = String.format("%02d:", minutes);
        String secondStr = String.format("%02d", seconds);

        hourText.setText(hourStr);
        minuteText.setText(minuteStr);
        secondText.setText(secondStr);
        progressBar.setProgress(pausedTime.intValue());
    }

    /**
     * Persists maxSeconds so that loadMaxSeconds can restore it in a later onCreate.
     */
    public void saveMaxSeconds() {
        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        prefs.savePreviousTimerLengthSeconds(maxSeconds, this);
        Logger.log("로그 Time액티 프로그레스바 " + maxSeconds.toString());
    }

    /**
     * Sums all counts in milliseconds and formats the result. For example, 90000 and 3600000 add
     * up to 3690000, giving 1 hour, 61 % 60 = 1 minute and 3690 % 60 = 30 seconds, shown as
     * 01:01:30.
     */
    public void updateTotalText() {
        totalMillis = 0;
        for (Integer i : durations) {
            totalMillis += i;
        }


        int sec = (int) (totalMillis / 1000) % 60;
        long min = (totalMillis / 60000) % 60;
        long hour = (totalMillis / 3600000);

        String totalString = String.format("%02d:%02d:%02d", hour, min, sec);
        totalText.setText(totalString);
    }


    /**
     * Only sends codeSilent to the service handler; the sound icon is updated through
     * setSoundIcon, not here.
     */
    public void toggleSound() {
        Thread thread = new Thread(new DelayedMessageRunnable(TimerProgramService.controller.getHandler(), codeSilent, 50, 0));
        thread.start();
    }

    /**
     * The Running state is saved to preferences before the start code is sent on a new thread.
     */
    public void startTimer() {
        MainActivity.timerState = TimerState.Running_Program;
        startTime = currentTimeSeconds();

        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        prefs.saveTimerState(MainActivity.timerState, this);

        Thread thread = new Thread(new DelayedMessageRunnable(TimerProgramService.controller.getHandler(), codeStart, 50, 0));
        thread.start();
        Logger.log("로그 Time액티 startTimer");
    }

    /**
     * 0 hides the bar, margin and digits, and makes the title GONE; 1 shows them with the entry
     * animation, and shows the title only when it is non-null and non-empty.
     */
    public void setProgressVisibility(int state) {
        if (state == 0) {
            progressBar.setVisibility(View.INVISIBLE);
            progressMargin.setVisibility(View.INVISIBLE);
            hourText.setVisibility(View.INVISIBLE);
            minuteText.setVisibility(View.INVISIBLE);
            secondText.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.GONE);
        } else if (state == 1) {
            progressMargin.setVisibility(View.VISIBLE);
            progressMargin.setAnimation(screenEnterAnimation);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setAnimation(screenEnterAnimation);
            hourText.setVisibility(View.VISIBLE);
            minuteText.setVisibility(View.VISIBLE);
            secondText.setVisibility(View.VISIBLE);
            hourText.setAnimation(screenEnterAnimation);
            minuteText.setAnimation(screenEnterAnimation);
            secondText.setAnimation(screenEnterAnimation);
            if (programTitle != null && !programTitle.equals("")) {
                titleText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 0 clears and 1 adds FLAG_KEEP_SCREEN_ON, but only while screenOn is true; other values do
     * nothing.
     */
    public void setKeepScreenOn(Integer state) {
        if (screenOn) {
            if (state == 0) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else if (state == 1) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The bottom next/before bar follows the "stateNextBackButton" preference, which defaults to
     * true.
     */
    public void updateNextBackButton() {
        boolean stateNextBackButton = sharedPreferences.getBoolean("stateNextBackButton", true);

        if (stateNextBackButton) {
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * OK runs cancelTimer; the cancel choice does nothing and keeps the timer as it is.
     */
    public void showCancelDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(TimerProgramActivity.this);
        confirmDialog.setTitle(getString(R.string.timer_cancel));
        confirmDialog.setMessage(getString(R.string.timer_cancel_body));
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                cancelTimer();
            }

            @Override
            public void onCancelClick() {
            }
        });
        confirmDialog.show();
    }

    /**
     * Saves Stopped and item 0, releases the screen-on flag, posts codeStop to the controller,
     * sends the stop action to the service, and then returns to MainActivity with a cleared task.
     * The "TimerProgram" extra is added only when the program title is non-empty.
     */
    public void cancelTimer() {
        MainActivity.timerState = TimerState.Stopped_Program;
        Context context = this;
        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        prefs.saveTimerState(MainActivity.timerState, context);
        prefs.saveProgramItemNum(0, context);

        setKeepScreenOn(0);
        Thread thread = new Thread(new DelayedMessageRunnable(TimerProgramService.controller.getHandler(), codeStop, 50, 0));
        thread.start();

        Intent stopIntent = new Intent(this, TimerProgramService.class);
        stopIntent.setAction("ACTION_STOP_FOREGROUND_PROGRAM_SERVICE");
        startService(stopIntent);

        if (programTitle.equals("")) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        } else {
            Logger.log("로그 타이머액 cancleAndBack" + titleText.getText().toString());

            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("MainActivity", "TimerProgram");
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }
    }

    /**
     * Orientations other than landscape and portrait leave landscape unchanged.
     */
    public void checkOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else if (getResources().getConfiguration().orientation == (Configuration.ORIENTATION_PORTRAIT)) {
            landscape = false;
        }
    }

    /**
     * Size in pixels of the default display, read through the deprecated Display.getSize.
     */
    public Point getScreenSize(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Also reloads MainActivity.timerState from preferences, replacing whatever value is held in
     * memory.
     */
    public void loadPreferences() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Context context = this;
        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        soundOn = prefs.isTimerSound(context);
        screenOn = sharedPreferences.getBoolean("stateScreenOn", true);

        MainActivity.timerState = prefs.getTimerState(context);
        isStarted = prefs.isStateTimerService(context);
    }

    /**
     * Used when refreshing the screen fails in onResume. It saves the Stopped state and item 0,
     * then stops the service and returns to the main screen the same way cancelTimer does, without
     * sending the cancel message to the service's handler.
     */
    public void resetTimer() {
        MainActivity.timerState = TimerState.Stopped_Program;
        Context context = this;
        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        prefs.saveTimerState(MainActivity.timerState, context);
        prefs.saveProgramItemNum(0, context);

        setKeepScreenOn(0);
        Intent stopIntent = new Intent(this, TimerProgramService.class);
        stopIntent.setAction("ACTION_STOP_FOREGROUND_PROGRAM_SERVICE");
        startService(stopIntent);

        if (programTitle.equals("")) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        } else {
            Logger.log("로그 타이머액 cancleAndBack " + titleText.getText().toString());

            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("MainActivity", "TimerProgram");
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }
    }

    /**
     * Parses the saved program data again and assigns it to programs, replacing the list parsed
     * from the intent in onCreate, so the list and updateRemainText use the saved data.
     */
    public void initRecyclerView() {
        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        String previousData = prefs.getPreviousProgramData(this);
        programs = new Gson().fromJson(previousData,
                new TypeToken<ArrayList<ProgramItem>>() {
                }.getType());

        recyclerView = findViewById(R.id.recyclerview_timer_program);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ProgramListAdapter(this, programs);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Clears the digits and progress at once, then after 400 ms hands remainSeconds to the
     * controller and starts the timer. TimerProgramService.controller is read only when the
     * runnable runs, after startTimerService has been called in onCreate.
     */
    public void startTimerDelayed() {
        hourText.setText("");
        minuteText.setText("");
        secondText.setText("");
        progressBar.setProgress(0);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TimerProgramService.controller.setAndGetTimeLeft(remainSeconds);
                startTimer();
                MainActivity.timerState = TimerState.Running_Program;
                updateButtons();
            }
        },
                400);
        Logger.log("로그 Time액티initTimer");
    }

    public void loadAnimations() {
        fabOpenAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fab_open_full);
        fabCloseAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fab_close_full);
        screenEnterAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.screen_enter_from_bottom);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyThemeStyle(this);
        themeColor = ThemeUtils.getToolbarColor(this);
        slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fab_slide_in);
        slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fab_slide_out);

        currentActivity = this;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean stateRemoveStatusbar = sharedPreferences.getBoolean("stateHideStatusbar", false);
        boolean stateNextBackButton = sharedPreferences.getBoolean("stateNextBackButton", true);
        boolean stateRemoveAD = sharedPreferences.getBoolean("State_removeAD", false);

        // Without the remove-ads preference, the ad layout is used and a banner is added to its
        // container.
        if (!stateRemoveAD) {
            setContentView(R.layout.activity_timer_program_ad);
            FrameLayout adlayout = findViewById(R.id.ad_view_container);
            AdView bannerAdView = new AdView(this);
            AdController adController = new AdController(this);

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            bannerAdView.setAdUnitId(getString(R.string.banner_ad_unit_id_interval));
            adlayout.addView(bannerAdView);
            adController.loadAd(bannerAdView);
        } else {
            setContentView(R.layout.activity_timer_program);
        }


        // The status bar is hidden with FLAG_FULLSCREEN when "stateHideStatusbar" is set;
        // otherwise its color depends on whether the next/before bar is shown.
        if (!stateRemoveStatusbar) {
            if (stateNextBackButton) {
                ThemeUtils.applyStatusBarBackgroundColor(this);
            } else {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        programTitle = getIntent().getStringExtra("programTitle");
        programData = getIntent().getStringExtra("programData");
        // Falls back to saved values when the intent has no title, or when maxSeconds is still
        // null, as in a fresh process.
        if (programTitle == null || maxSeconds == null) {
            SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
            programTitle = prefs.getTimerName(this);
            programData = prefs.getPreviousProgramData(this);
        }
        loadPreferences();


        // Replaced at once by the parsed list; if programData is null, Gson returns null and
        // buildDurationList fails.
        programs = new ArrayList<ProgramItem>();

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<ProgramItem>>() {
        }.getType();
        programs = gson.fromJson(programData, type);

        totalText = findViewById(R.id.text_total);
        remainText = findViewById(R.id.text_remain);

        buildDurationList();
        updateTotalText();

        // The first step's count in seconds, for example 30000 ms gives 30; an empty program list
        // throws IndexOutOfBoundsException here.
        maxSeconds = durations.get(0) / 1000L;

        calendar = Calendar.getInstance(timeZone = TimeZone.getDefault());

        loadAnimations();
        bindControlButtons();
        bindTextViews();
        bindBottomButtons();
        // Runs after bindTextViews because it needs progressBar, and it overwrites the maxSeconds
        // set just above.
        loadMaxSeconds();
        bindFrameViews();
        timerTextLayout = findViewById(R.id.body_timertext);
        initRecyclerView();

        titleText.setText(programTitle);
        Logger.log("로그 타이머 액티비티 MaxSec " + maxSeconds.toString());
        Logger.log("로그 타이머 액티비티 timerName " + programTitle);

        setKeepScreenOn(1);
        displayTime(this, programTitle, maxSeconds);
        if (!isStarted) {
            startTimerService();
            restoreTimerState();
            startTimerDelayed();
        }
        setProgressVisibility(1);
        updateNextBackButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timerEndReceiver != null) unregisterReceiver(timerEndReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is off while the activity is paused and is turned back on at the end of
        // onResume.
        AppFlags.Companion.setEnabled(false);
        Logger.log("AlarmActivityAppFlags.Companion.setEnabled(false)");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume so that a "timer_end" broadcast can finish the activity.
        registerReceiver(timerEndReceiver, new IntentFilter("timer_end"));
        try {
            loadPreferences();
            updateButtons();
            updateNextBackButton();
            // Forcing listShown to true makes hideProgramList run, so the list always ends up GONE
            // after a resume.
            listShown = true;
            hideProgramList();

            if (MainActivity.timerState == TimerState.Interval_Program) {
                updateIntervalNavButtons();
            } else {
                updateRunningNavButtons();
            }

            if (MainActivity.timerState == TimerState.Paused_Program) {
                updatePausedDisplay();
            }

            checkOrientation();
        } catch (RuntimeException re) {
            resetTimer();
        }
        AppFlags.Companion.setEnabled(true);
        Logger.log("AlarmActivityAppFlags.Companion.setEnabled(true)");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * All five controls share clickListener, and the sound icon starts from the soundOn
     * preference.
     */
    public void bindControlButtons() {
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
        setSoundIcon(soundOn);
    }


    public void bindFrameViews() {
        programListFrame = findViewById(R.id.frame_programList);
        showButton = findViewById(R.id.button_show);
        showButton.setOnClickListener(clickListener);

        hideAccentLayout = findViewById(R.id.button_hide_accent);
        // Color.parseColor throws IllegalArgumentException if themeColor is not a color string it
        // accepts.
        hideAccentLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(themeColor)));

        hideButton = findViewById(R.id.button_hide);
        hideButton.setOnClickListener(clickListener);
    }

    /**
     * Besides binding the progress bar and digit views, it sets screenWidth and screenHeight,
     * which updateTextSizes needs before displayTime runs.
     */
    public void bindTextViews() {
        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        String colorCode = prefs.getColorCode(this);
        progressBar = findViewById(R.id.progress_countdown);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(colorCode)));

        progressMargin = findViewById(R.id.progress_margin);
        progressMargin.setBackgroundColor(Color.parseColor(colorCode));

        hourText = findViewById(R.id.textView_countdown_H);
        minuteText = findViewById(R.id.textView_countdown_M);
        secondText = findViewById(R.id.textView_countdown_S);
        titleText = findViewById(R.id.textView_timername);
        updateTextColorByTheme(this);

        Point size = getScreenSize(this);
        density = getResources().getDisplayMetrics().density;
        screenWidth = (int) (size.x / density);
        screenHeight = (int) (size.y / density);
    }

    /**
     * Reloads the state from preferences and saves maxSeconds unless Stopped. In Running or
     * Paused, remainSeconds is kept; otherwise it becomes the full step length.
     */
    public void restoreTimerState() {
        Logger.log("로그 Time액티 onCreTimer" + MainActivity.timerState.toString());
        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        MainActivity.timerState = prefs.getTimerState(this);
        setKeepScreenOn(1);
        if (MainActivity.timerState != TimerState.Stopped_Program) {
            saveMaxSeconds();
        }

        if (MainActivity.timerState == TimerState.Running_Program
                || MainActivity.timerState == TimerState.Paused_Program) {
            Logger.log("로그 onCreTimer secondsRe" + remainSeconds.toString());
        } else {
            remainSeconds = maxSeconds;
        }
        updateButtons();
        Logger.log("로그 Time액티 onCreTimer onCreTimer");
    }

    /**
     * The bar takes the toolbar color, and the text is white on a dark toolbar color and gray
     * otherwise.
     */
    public void bindBottomButtons() {
        buttonLayout = findViewById(R.id.body_button);
        nextButton = findViewById(R.id.button_timer_next);
        nextButton.setOnClickListener(clickListener);
        beforeButton = findViewById(R.id.button_timer_before);
        beforeButton.setOnClickListener(clickListener);
        buttonLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(themeColor)));

        if (ThemePreferences.themePrefs.isDarkColor(themeColor)) {
            nextButton.setTextColor(getResources().getColor(R.color.color_status_text_white));
            beforeButton.setTextColor(getResources().getColor(R.color.color_status_text_white));
        } else {
            nextButton.setTextColor(getResources().getColor(R.color.color_status_text_gray));
            beforeButton.setTextColor(getResources().getColor(R.color.color_status_text_gray));
        }
    }

    /**
     * Only posts codePause; the Paused state is set in memory by the click listener and is not
     * saved here.
     */
    public void pauseTimer() {
        Thread thread = new Thread(new DelayedMessageRunnable(TimerProgramService.controller.getHandler(), codePause, 50, 0));
        thread.start();
    }

    /**
     * Same pattern as startTimer, but sends codeResume.
     */
    public void resumeTimer() {
        MainActivity.timerState = TimerState.Running_Program;
        startTime = currentTimeSeconds();

        SettingsPrefs.Companion prefs = SettingsPrefs.Companion;
        prefs.saveTimerState(MainActivity.timerState, this);

        Thread thread = new Thread(new DelayedMessageRunnable(TimerProgramService.controller.getHandler(), codeResume, 50, 0));
        thread.start();
        Logger.log("로그 Time액티 startTimer");
    }

    /**
     * Copies each item's count in list order; programs must be non-null.
     */
    public void buildDurationList() {
        durations = new ArrayList<>();
        for (int i = 0; i < programs.size(); i++) {
            durations.add(programs.get(i).getCount());
        }
    }


    /**
     * Message codes the activity hands to DelayedMessageRunnable together with the controller's
     * handler.
     */
    Integer codeInit = 2;
    Integer codeStart = 3;
    Integer codePause = 4;
    Integer codeSpare = 5;
    Integer codeStop = 6;
    Integer codeResume = 7;
    Integer codeNextRunning = 8;
    Integer codeBeforeRunning = 9;
    Integer codeNextInterval = 10;
    Integer codeBeforeInterval = 11;
    Integer codeSilent = 20;

    /**
     * The view id is checked against each control in turn. Before and next send the running or the
     * interval code depending on the state, and send nothing in Stopped. Start, resume and pause
     * set the state in memory after sending and refresh the buttons.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_timer_before) {
                if (MainActivity.timerState == TimerState.Running_Program
                        || MainActivity.timerState == TimerState.Paused_Program) {
                    Thread thread = new Thread(new DelayedMessageRunnable(TimerProgramService.controller.getHandler(), codeBeforeRunning, 50, 0));
                    thread.start();

                } else if (MainActivity.timerState == TimerState.Interval_Program) {
                    Thread thread = new Thread(new DelayedMessageRunnable(TimerProgramService.controller.getHandler(), codeBeforeInterval, 50, 0));
                    thread.start();
                }
                updateButtons();
            }
            if (v.getId() == R.id.button_timer_next) {
                if (MainActivity.timerState == TimerState.Running_Program
                        || MainActivity.timerState == TimerState.Paused_Program) {
                    Thread thread = new Thread(new DelayedMessageRunnable(TimerProgramService.controller.getHandler(), codeNextRunning, 50, 0));
                    thread.start();
                } else if (MainActivity.timerState == TimerState.Interval_Program) {
                    Thread thread = new Thread(new DelayedMessageRunnable(TimerProgramService.controller.getHandler(), codeNextInterval, 50, 0));
                    thread.start();
                }

                updateButtons();
            }

            if (v.getId() == R.id.button_timer_start) {
                // Gives the controller the remaining seconds before the start code is sent.
                TimerProgramService.controller.setAndGetTimeLeft(remainSeconds);
                startTimer();
                MainActivity.timerState = TimerState.Running_Program;
                updateButtons();
            }

            if (v.getId() == R.id.button_timer_resume) {
                resumeTimer();
                MainActivity.timerState = TimerState.Running_Program;
                updateButtons();
            }

            if (v.getId() == R.id.button_timer_pause) {
                pauseTimer();
                MainActivity.timerState = TimerState.Paused_Program;
                updateButtons();
            }

            if (v.getId() == R.id.button_timer_cancle) {
                showCancelDialog();
            }

            if (v.getId() == R.id.button_show) {
                showProgramList();
            }

            if (v.getId() == R.id.button_hide) {
                hideProgramList();
            }

            if (v.getId() == R.id.button_silent) {
                toggleSound();
            }
        }
    };

}
