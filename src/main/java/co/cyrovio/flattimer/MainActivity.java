/*
 * Runs the app's main screen: a toolbar, a navigation drawer whose rows swap fragments into the
 * main frame or open other activities, an optional banner ad, and a header showing the signed-in
 * account and app version. onCreate builds this in a fixed order: preferences, a one-time restore
 * of timer sound settings, the fragment manager, the layout, the ad, the toolbar, the drawer and
 * the theme, then the home fragment and any screen the launching intent asks for. The toolbar,
 * drawer views, fragment manager and sound pool are static so other screens can call the static
 * helpers, which work only after onCreate (and, for sound, onStart) has set them. onResume reopens
 * a running-timer screen when the saved timer state says a timer is active, and otherwise resets
 * that state to stopped.
 */
package co.cyrovio.flattimer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.billings.InAppBilling;
import co.cyrovio.flattimer.ads.AdController;
import co.cyrovio.flattimer.addtimer.CustomTimerDatabase;
import co.cyrovio.flattimer.addtimer.CustomTimerFragment;
import co.cyrovio.flattimer.addtimer.TimerData;
import co.cyrovio.flattimer.record.RecordFragment;
import co.cyrovio.flattimer.record.RecordScreenFragment;
import co.cyrovio.flattimer.google_login.LoginInitActivity;
import co.cyrovio.flattimer.google_login.LoginManagerActivity;
import co.cyrovio.flattimer.search.SearchFragment;
import co.cyrovio.flattimer.navigation.NavigationAdapter;
import co.cyrovio.flattimer.prefs.AppFlags;
import co.cyrovio.flattimer.prefs.AppUtils;
import co.cyrovio.flattimer.prefs.BackKeyHandler;
import co.cyrovio.flattimer.prefs.Logger;
import co.cyrovio.flattimer.prefs.RxErrorHandler;
import co.cyrovio.flattimer.prefs.SettingsPrefs;
import co.cyrovio.flattimer.prefs.TimerState;
import co.cyrovio.flattimer.prefs.VersionChecker;
import co.cyrovio.flattimer.program.ProgramListFragment2;
import co.cyrovio.flattimer.running_interval.TimerProgramActivity;
import co.cyrovio.flattimer.running_timer.TimerActivity;
import co.cyrovio.flattimer.settings.PermissionOverlayActivity;
import co.cyrovio.flattimer.settings.SettingsActivity;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;
import co.cyrovio.flattimer.stopwatch.StopwatchFragment;
import co.cyrovio.flattimer.timerset.TimerSetFragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity
{

	/**
	 * Static so the static helpers can retitle and elevate it; null until onCreate assigns it.
	 */
	static   Toolbar               toolbar;
	static   ActionBarDrawerToggle drawerToggle;
	DrawerLayout drawerLayout;
	FrameLayout mainFrame;
	/**
	 * Reloaded from saved preferences on every onResume; public and static so other code can read
	 * the last state seen here.
	 */
	public static TimerState timerState;
	/**
	 * The launching intent's "MainActivity" string extra, such as "Timer" or "TimerRestart";
	 * handleIntentTarget acts on it.
	 */
	String intentTarget;
	/**
	 * Whether the volume keys add a stopwatch record; reloaded on each onResume and defaults to
	 * true.
	 */
	boolean recordKeyEnabled;
	/**
	 * Both are read once in onCreate: adRemoved skips the banner and is passed to the drawer
	 * adapter, and overlayVisibleBefore stops the overlay-permission screen from opening.
	 */
	boolean adRemoved, overlayVisibleBefore;
	static NavigationView        navigationView;
	/**
	 * Static because checkNavigationItem writes its selectedPosition directly.
	 */
	static NavigationAdapter           menuAdapter;
	GoogleSignInClient signInClient;
	TextView loginNameView;
	View                         navHeader;
	RelativeLayout loginButton;
	/**
	 * Pixel height of the system status bar, or 0 when the platform resource is not found.
	 */
	int                          statusBarHeight;
	/**
	 * Mirrors the elevation last set by applyToolbarElevation.
	 */
	static boolean toolbarElevated = false;
	/**
	 * Stream id from the last SoundPool.play; when no pool exists, playSound returns this previous
	 * value unchanged.
	 */
	static int                     streamId;
	private static SoundPool           soundPool;
	Vibrator vibrator;
	/**
	 * Maps key 1 to the sample id of the picker sound; loadSounds builds a new map on each call.
	 */
	private static HashMap<Integer, Integer> soundPoolMap;
	SharedPreferences   preferences;
	/**
	 * Static so showSearchFragment works without an instance; onDestroy compares it with its own
	 * manager to tell whether a newer instance has taken over.
	 */
	static FragmentManager fragmentManager;
	/**
	 * Holds whichever transaction was begun most recently; each fragment switch overwrites it.
	 */
	FragmentTransaction    transaction;
	Intent                    intent;
	private BackKeyHandler backHandler;
	/**
	 * Set by updateLoginState; openLoginScreen uses it to choose between the manager and the
	 * first-login screen.
	 */
	boolean loggedIn = false;
	String versionName;
	/**
	 * Read once, when the instance is constructed, so a change to the setting takes effect only in
	 * a new activity instance.
	 */
	boolean debugEnabled = SettingsPrefs.Companion.isDebugLogging();
	boolean firstRun     = true;

	static
	{
		// Runs once when the class loads, before any layout is inflated, so AppCompat can load
		// vector drawables from resources.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	public MainActivity()
	{
	}

	/**
	 * Decodes the JSON into a timer-name to URI map and, for each stored custom timer whose name
	 * is a key, sets that URI as its tick-tock sound and writes the row back. Timers not named in
	 * the map keep their values. For example, with the map {"Tea": U}, only the timer named Tea is
	 * updated, and its URI becomes U.
	 */
	public static void restoreTimerData(Context context,
										SharedPreferences preferences,
										String json)
	{

		CustomTimerDatabase db = new CustomTimerDatabase(context, true, "");
		Gson gson = new Gson();
		HashMap<String, String> restMap = gson.fromJson(json,
												new TypeToken<HashMap<String, String>>() {}.getType());
		List<TimerData> timers = db.getAllTimers();
		for (int i = 0; i < timers.size(); i++)
		{

			// A NullPointerException, such as from a null decoded map, is printed and the loop
			// moves on to the next timer, so the preference below is still cleared.
			try
			{
				if (restMap.containsKey(timers.get(i).getName()))
				{
					TimerData timer = timers.get(i);
					timer.setTickTockUri(restMap.get(timers.get(i).getName()));
					db.updateTimer(timer);
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		// Writing "" matches onCreate's empty-string check, so the restore runs once per saved
		// JSON.
		preferences.edit().putString("JsonTimerDataETC", "").apply();
	}

	/**
	 * Builds a client that requests the email with default sign-in and only stores it; the
	 * header's account comes from getLastSignedInAccount in onStart.
	 */
	private void startGoogleSignIn()
	{
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
		signInClient = GoogleSignIn.getClient(this, gso);

	}

	private void setupNavigationMenu()
	{
		RecyclerView menuList = navigationView.findViewById(R.id.list_menu_items);
		menuList.setLayoutManager(new LinearLayoutManager(this));

		// Passes adRemoved, which onCreate reads before setupDrawer runs.
		menuList.setAdapter((menuAdapter = new NavigationAdapter(this, adRemoved)));

		menuAdapter.setListener(new NavigationAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(int position)
			{
				onMenuItemSelected(position);
			}
		});
	}

	private void onLoginClicked(View view)
	{
		openLoginScreen();
	}

	/**
	 * Positions 0 to 4 replace the main fragment and set the title; 5 and 6 start the settings and
	 * billing activities and leave the fragment as it is. The drawer closes for every position,
	 * including any outside 0–6. These positions are 0-based; checkNavigationItem and
	 * showFragmentForIntent use i = position + 1 for the same screens.
	 */
	private void onMenuItemSelected(int position)
	{
		if (position == 0)
		{
			replaceFragment(new TimerSetFragment(), "Timer");
			toolbar.setTitle(R.string.nav_menu_timer);
		}
		if (position == 1)
		{
			replaceFragment(new CustomTimerFragment(), "CustomTimer");
			toolbar.setTitle(R.string.nav_menu_customtimer);
		}
		if (position == 2)
		{
			replaceFragment(new ProgramListFragment2(), "TimerProgram");
			toolbar.setTitle(R.string.nav_menu_timerprogram);
		}
		if (position == 3)
		{
			replaceFragment(new StopwatchFragment(), "Stopwatch");
			toolbar.setTitle(R.string.nav_menu_stopwatch);
		}
		if (position == 4)
		{
			replaceFragment(new RecordFragment(), "Record");
			toolbar.setTitle(R.string.nav_menu_record);
		}
		if (position == 5)
		{
			startActivity(new Intent(this, SettingsActivity.class));
		}
		if (position == 6)
		{
			startActivity(new Intent(this, InAppBilling.class));
		}
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
	}

	/**
	 * Slides the search fragment into sub_frame over the current screen and adds it to the back
	 * stack, so Back removes it. The AppFlags running flag is a guard: while it is set, a new call
	 * returns without stacking a second search. This method sets the flag and never clears it.
	 */
	public static void showSearchFragment(String input)
	{
		AppFlags.Companion appFlags = AppFlags.Companion;
		if (appFlags.isRunning())
		{
			return;
		}
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.screen_enter_from_bottom, R.anim.screen_exit_to_bottom,
											  R.anim.screen_enter_from_bottom,
											  R.anim.screen_exit_to_bottom);
		Fragment fSub = SearchFragment.newInstance(input);
		ft.replace(R.id.sub_frame, fSub, "FragmentSearch");
		ft.addToBackStack(null);
		ft.commit();
		appFlags.setRunning(true);
	}

	/**
	 * Takes a 1-based index: 1 to 5 set the adapter row to i - 1 (for example, 3 marks row 2, the
	 * program list), check the matching menu item and set the title. Any other value changes
	 * nothing.
	 */
	public static void checkNavigationItem(int i)
	{
		if (i >= 1 && i <= 5)
		{
			menuAdapter.selectedPosition = i - 1;
			menuAdapter.notifyDataSetChanged();
		}
		if (i == 1)
		{
			navigationView.setCheckedItem(R.id.nav_timer);
			toolbar.setTitle(R.string.nav_menu_timer);
		}
		if (i == 2)
		{
			navigationView.setCheckedItem(R.id.nav_timer_custom);
			toolbar.setTitle(R.string.nav_menu_customtimer);
		}
		if (i == 3)
		{
			navigationView.setCheckedItem(R.id.nav_timer_program);
			toolbar.setTitle(R.string.nav_menu_timerprogram);
		}
		if (i == 4)
		{
			navigationView.setCheckedItem(R.id.nav_stopwatch);
			toolbar.setTitle(R.string.nav_menu_stopwatch);
		}
		if (i == 5)
		{
			navigationView.setCheckedItem(R.id.nav_stopwatch_record);
			toolbar.setTitle(R.string.nav_menu_record);
		}
	}

	/**
	 * Compares the raw scroll offset with 100 without converting units: a scrollY of 100 leaves
	 * the toolbar flat, and 101 gives it a shadow.
	 */
	public static void updateToolbarElevation(Context context, int scrollY)
	{
		int viewHeight = 100;
		if (scrollY <= viewHeight)
		{
			applyToolbarElevation(context, false);
		}
		else
		{
			applyToolbarElevation(context, true);
		}
	}

	/**
	 * Plays the sample under key 1 at full volume on both channels, with priority 1, no loop and
	 * normal rate. loadSounds must have run first. SoundPool.play returns 0 when playback fails.
	 */
	public static int playSound()
	{

		if (MainActivity.soundPool != null)
		{
			MainActivity.streamId = MainActivity.soundPool.play(MainActivity.soundPoolMap
																						.get(1)
																						.intValue(),
																				1.0F,
																				1.0F,
																				1,
																				0,
																				1.0F);
		}
		return streamId;
	}

	private void openLoginScreen()
	{
		if (loggedIn)
		{
			startActivity(new Intent(this, LoginManagerActivity.class));
		}
		else
		{
			startActivity(new Intent(this, LoginInitActivity.class));
		}
	}

	/**
	 * Shows the account email in the header, or the start-login text when no account is signed in;
	 * the other account getters' results are discarded.
	 */
	private void updateLoginState(GoogleSignInAccount account)
	{
		String name;
		if (account != null)
		{
			loggedIn = true;
			account.getDisplayName();
			account.getGivenName();
			account.getFamilyName();
			name = account.getEmail();
			account.getId();
			account.getPhotoUrl();
			loginNameView.setText(name);
		}
		else
		{
			loggedIn = false;
			loginNameView.setText(getResources().getString(R.string.start_login));
		}
	}

	/**
	 * The shadow is 10 dp, converted to pixels for the current screen density.
	 */
	public static void applyToolbarElevation(Context context, boolean shadowOn)
	{
		toolbarElevated = false;
		if (shadowOn)
		{
			toolbar.setElevation(AppUtils.dpToPx(context, 10));
			toolbarElevated = true;
		}
		else
		{
			toolbar.setElevation(0F);
			toolbarElevated = false;
		}
	}

	public void vibrate()
	{
		// Vibrates for 300 ms.
		this.vibrator.vibrate(300L);
	}

	/**
	 * Load the version name from the manifest file.
	 */
	public void loadVersionName()
	{
		// If the package lookup fails, versionName keeps its previous value, which is null on the
		// first call.
		try
		{
			versionName = this.getPackageManager().getPackageInfo(getPackageName(),
																  0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// Called from onResume, after onCreate's setupDrawer has assigned navigationView.
		navHeader = navigationView.findViewById(R.id.nav_header);
		TextView nav_text = navHeader.findViewById(R.id.nav_sub_title);
		nav_text.setText(versionName);
	}

	/**
	 * Uses the same 1-based numbering as checkNavigationItem, but only replaces the fragment; the
	 * caller updates the title and the menu selection.
	 */
	public void showFragmentForIntent(int i)
	{
		if (i == 1)
		{
			replaceFragment(new TimerSetFragment(), "Timer");
		}
		if (i == 2)
		{
			replaceFragment(new CustomTimerFragment(), "CustomTimer");
		}
		if (i == 3)
		{
			replaceFragment(new ProgramListFragment2(), "TimerProgram");
		}
		if (i == 4)
		{
			replaceFragment(new StopwatchFragment(), "Stopwatch");
		}
		if (i == 5)
		{
			replaceFragment(new RecordFragment(), "Record");
		}
	}

	/**
	 * onCreate calls this only when savedInstanceState is null. The checks are independent, and an
	 * unknown target does nothing. Timer, CustomTimer and TimerProgram select and show their
	 * screen; TimerRestart starts TimerActivity with the last saved length; ProgramRestart opens
	 * the program list in its child mode under the tag FragmentProgramChild, which onBackPressed
	 * looks for.
	 */
	public void handleIntentTarget()
	{
		Logger.log("checkIntentAndGo" + intentTarget);
		if (intentTarget != null)
		{

			if (intentTarget.equals("Timer"))
			{
				checkNavigationItem(1);
				showFragmentForIntent(1);
			}
			if (intentTarget.equals("CustomTimer"))
			{
				checkNavigationItem(2);
				showFragmentForIntent(2);
			}
			if (intentTarget.equals("TimerProgram"))
			{
				checkNavigationItem(3);
				showFragmentForIntent(3);
			}
			if (intentTarget.equals("TimerRestart"))
			{

				SettingsPrefs.Companion settingsPrefs = SettingsPrefs.Companion;
				Long numRestart = settingsPrefs.getPreviousTimerLengthSeconds(this);
				String nameRestart = settingsPrefs.getTimerName(this);
				Intent intentRestart = new Intent(MainActivity.this,
												  TimerActivity.class);
				intentRestart.putExtra("timerName", nameRestart);
				// Converts seconds to milliseconds as a long, then casts to int: 90 s becomes
				// 90000.
				intentRestart.putExtra("timerLength", (int) (numRestart * 1000L));
				MainActivity.this.startActivity(intentRestart);
			}
			if (intentTarget.equals("ProgramRestart"))
			{
				checkNavigationItem(3);
				// Replaces without a back-stack entry.
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.frame_main,
								   ProgramListFragment2.newInstance(true),
								   "FragmentProgramChild");
				transaction.commit();
			}
		}
	}

	/**
	 * onCreate calls this only on API 28 and above; the explanation screen opens when overlay
	 * permission is missing and the seen-before flag is false.
	 */
	public void requestOverlayPermission()
	{
		if (!Settings.canDrawOverlays(this) && !overlayVisibleBefore)
		{

			startActivity(new Intent(this, PermissionOverlayActivity.class));
		}
	}

	/**
	 * Looks up the platform's "status_bar_height" dimension by name; getIdentifier returns 0 when
	 * it is not found, and then so does this method.
	 */
	public int readStatusBarHeight()
	{
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
													  "dimen",
													  "android");
		if (resourceId > 0)
		{
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * The layout must already be set, because the container comes from activity_main. The
	 * initialization callback is empty, and the ad is loaded right after initialize without
	 * waiting for it.
	 */
	public void loadBannerAd()
	{
		FrameLayout containerMain = findViewById(R.id.ad_view_container);
		AdView adView = new AdView(this);
		AdController adController = new AdController(this);
		MobileAds.initialize(this, new OnInitializationCompleteListener()
		{
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus)
			{
			}
		});
		adView.setAdUnitId(this.getString(R.string.banner_ad_unit_id_interval));
		containerMain.addView(adView);
		adController.loadAd(adView);
	}

	/**
	 * The toggle needs the toolbar, so this runs after the toolbar is set; navigationView is
	 * assigned before the header and menu setup, which both read it.
	 */
	public void setupDrawer()
	{
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this,
											  drawerLayout,
											  toolbar,
											  R.string.navigation_drawer_open,
											  R.string.navigation_drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		// Matches the toolbar's drawer icon to the drawer's current open or closed state.
		drawerToggle.syncState();
		navigationView = findViewById(R.id.nav_view);
		setupNavHeader();
		setupNavigationMenu();
	}

	/**
	 * Sizes the header's title block to 56 dp plus the status bar height, then wires the login
	 * row.
	 */
	public void setupNavHeader()
	{
		statusBarHeight = readStatusBarHeight();
		navHeader = navigationView.findViewById(R.id.nav_header);

		LinearLayout title_body = navHeader.findViewById(R.id.nav_title_body);
		// Header height is 56 dp plus the status bar. For example, at density 3 with a 72 px bar:
		// 168 + 72 = 240 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
																				 AppUtils
																						 .dpToPx(this,
																								 56) + statusBarHeight);
		title_body.setLayoutParams(params);
		loginButton = navHeader.findViewById(R.id.button_login);
		loginNameView = navHeader.findViewById(R.id.login_name);
		// Opens either the login manager or the first-login screen, depending on loggedIn.
		loginButton.setOnClickListener(this::onLoginClicked);
	}

	/**
	 * Runs on every onStart, releasing and replacing the static pool and map each time.
	 */
	public void loadSounds()
	{
		// Releasing the old pool frees its resources before the static reference is replaced.
		if (soundPool != null)
		{
			soundPool.release();
		}
		// Allows up to 4 streams at once on the system audio stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_SYSTEM, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		// SoundPool.load is asynchronous, so a playSound right after onStart may not play until
		// loading finishes.
		soundPoolMap.put(1,
						 soundPool.load(this, R.raw.picker, 1));
	}

	/**
	 * Uses add with no tag, so findFragmentByTag("Timer") does not find this first fragment until
	 * the drawer replaces it with a tagged one.
	 */
	public void showHomeFragment()
	{
		mainFrame = findViewById(R.id.frame_main);
		transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.frame_main, new TimerSetFragment());
		transaction.commit();
	}

	/**
	 * Only Stopped and Stopped_Program count as inactive; every other saved state returns true.
	 */
	public boolean isTimerActive()
	{
		TimerState curstate = SettingsPrefs.Companion.getTimerState(this);
		if (curstate.equals(TimerState.Stopped) || curstate.equals(TimerState.Stopped_Program))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * No back-stack entry is added, so Back never returns to the previous main fragment and falls
	 * through to BackKeyHandler.
	 */
	public void replaceFragment(Fragment fragment, String tag)
	{
		transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.frame_main, fragment, tag);
		transaction.commit();
	}

	/**
	 * A touch-down outside the focused EditText clears its focus and hides the keyboard. Raw
	 * screen coordinates are used to match the global visible rect. The event is still passed on
	 * in every case.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			View v = getCurrentFocus();
			if (v instanceof EditText)
			{
				Rect outRect = new Rect();
				v.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
				{
					v.clearFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * The isColorDark result is discarded. The toolbar coloring needs both the toolbar and
	 * drawerToggle, so this runs after setupDrawer.
	 */
	public void applyTheme(Context context)
	{
		ThemePreferences.themePrefs.isColorDark(ThemePreferences.themePrefs
										 .getThemeColorCode(context));
		ThemeUtils.applyStatusBarToolbarColor(this);
		ThemeUtils.applyToolbarColor(this, toolbar, drawerToggle);
	}

	/**
	 * Checks in order: a visible search, FragmentSub or program child pops the back stack; a
	 * visible record-save screen with unsaved changes asks for confirmation first; an open drawer
	 * closes; otherwise BackKeyHandler handles Back.
	 */
	@Override
	public void onBackPressed()
	{

		Fragment fSub = fragmentManager.findFragmentByTag("FragmentSearch");
		Fragment fChild = fragmentManager.findFragmentByTag("FragmentSub");
		Fragment fProgramChild = fragmentManager.findFragmentByTag("FragmentProgramChild");
		Fragment fSave = fragmentManager.findFragmentByTag("RecordSave");
		if (fSub != null && fSub.isVisible())
		{
			super.onBackPressed();
		}
		else if (fChild != null && fChild.isVisible())
		{
			super.onBackPressed();
		}
		else if (fProgramChild != null && fProgramChild.isVisible())
		{
			super.onBackPressed();
		}
		else if (fSave != null && fSave.isVisible())
		{
			// Shows the cancel dialog instead of leaving, so unsaved record changes are not
			// dropped without a prompt.
			if (fSave instanceof RecordScreenFragment && RecordScreenFragment.hasChanges())
			{
				RecordScreenFragment.showCancelDialog(this);
			}
			else
			{
				super.onBackPressed();
			}
		}
		else if (drawerLayout.isDrawerOpen(GravityCompat.START))
		{
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else
		{
			backHandler.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtils.applyThemeStyle(this);

		backHandler = new BackKeyHandler(this);
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(
				this);
		adRemoved = this.preferences.getBoolean("State_removeAD", false);
		overlayVisibleBefore = this.preferences.getBoolean("overlay_visible_before",
														   false);
		String timerEtcJson = this.preferences.getString("JsonTimerDataETC", "");
		// The stored restore JSON is applied before any UI is built; an empty string means there
		// is nothing pending.
		if (!timerEtcJson.equals(""))
		{
			MainActivity.restoreTimerData(this, this.preferences, timerEtcJson);
		}
		// Must be set before any fragment transaction here, and before other screens call
		// showSearchFragment.
		fragmentManager = getSupportFragmentManager();
		RxErrorHandler.Companion.installErrorHandler();
		setContentView(R.layout.activity_main);
		// The banner is loaded only when ads have not been removed.
		if ( ! adRemoved)
		{
			loadBannerAd();
		}
		intent = this.getIntent();
		if (this.getIntent() != null)
		{
			intentTarget = intent.getStringExtra("MainActivity");
		}

		//setup tool bar
		toolbar = findViewById(R.id.toolbar);
		// Placeholder title; checkNavigationItem replaces it when the intent selects a screen.
		toolbar.setTitle("Timer");
		this.setSupportActionBar(toolbar);
		VersionChecker.checkDailyUpdate(this, this);
		setupDrawer();
		applyTheme(this);
		// A recreated activity keeps the fragments it restores and has handled its intent already.
		if (savedInstanceState == null)
		{
			showHomeFragment();
			handleIntentTarget();
		}
		// Builds the sign-in client; the header's login state itself is refreshed in onStart.
		startGoogleSignIn();
		if (Build.VERSION.SDK_INT >= 28)
		{
			requestOverlayPermission();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Releases the static pool, which playSound checks only for null, unless a newer instance
		// (which set the static fragmentManager) has replaced it.
		super.onDestroy();
		if (fragmentManager == getSupportFragmentManager())
		{
			soundPool.release();
		}
	}

	/**
	 * While the stopwatch fragment is visible and running, both volume keys are consumed, so the
	 * volume does not change. They add a record and vibrate only when recordKeyEnabled is set.
	 * Other keys, or a hidden or stopped stopwatch, get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		Fragment stopwatch = fragmentManager.findFragmentByTag("Stopwatch");
		Boolean running = StopwatchFragment.running;
		if (stopwatch != null && stopwatch.isVisible() && running)
		{

			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				if (recordKeyEnabled)
				{
					StopwatchFragment.addRecord(StopwatchFragment.timeText.getText().toString(),
												StopwatchFragment.millisText.getText().toString());
					vibrate();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes the version text and the volume-key setting each time the screen returns.
		loadVersionName();
		recordKeyEnabled = preferences.getBoolean("stateRecordPhkey", true);
		if (debugEnabled)
		{
			Log.d("로그 메인액티비티", String.valueOf(recordKeyEnabled));
		}
		timerState = SettingsPrefs.Companion.getTimerState(this);
		if (debugEnabled)
		{
			Log.d("로그 메인 tiState", timerState.toString());
		}
		// Forwards to the plain or program timer screen, depending on which running, paused or
		// interval state was saved.
		if (isTimerActive())
		{
			if (timerState == TimerState.Running || timerState == TimerState.Paused)
			{
				Intent intentRe = new Intent(this, TimerActivity.class);
				intentRe.putExtra("onTimerRunning", true);
				this.startActivity(intentRe);
			}
			if (timerState == TimerState.Running_Program || timerState == TimerState.Paused_Program || timerState == TimerState.Interval_Program)
			{
				Intent intentRe = new Intent(this, TimerProgramActivity.class);
				intentRe.putExtra("onTimerRunning", true);
				this.startActivity(intentRe);
			}
		}
		else
		{
			// Stores the stopped state and clears the service flag, so the next check starts from
			// a consistent stopped state.
			SettingsPrefs.Companion.saveStateTimerService(false, this);
			SettingsPrefs.Companion.saveTimerState(TimerState.Stopped, this);
		}
	}

	@Override
	protected void onStart()
	{
		// Runs on every return to the foreground: refreshes the header login and builds a fresh
		// sound pool.
		super.onStart();
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		updateLoginState(account);
		loadSounds();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
