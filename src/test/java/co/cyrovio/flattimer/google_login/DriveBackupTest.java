/*
 * Runs the sign-in, Drive backup, restore, logout and revoke flows against a LocalDriveServer
 * started fresh for each test, whose root URL is stored under LocalDriveServer.ROOT_URL_PREF
 * before any screen is built. Uploads and downloads finish off the main thread, so await polls in
 * real time, draining the main looper between checks, until a condition holds or ten seconds pass.
 * awaitLookups waits without draining. Custom timers, interval programs and stopwatch records each
 * have their own backup and restore buttons, date text and file name, and backUpChangeRestore runs
 * the sequence they share: back up, wait for the file and the new listing, change the local data,
 * restore and confirm.
 */
package co.cyrovio.flattimer.google_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.addtimer.CustomTimerDatabase;
import co.cyrovio.flattimer.addtimer.TimerData;
import co.cyrovio.flattimer.program.ProgramDatabaseHelper;
import co.cyrovio.flattimer.program.TimerSummary;
import co.cyrovio.flattimer.record.Record;
import co.cyrovio.flattimer.record.RecordDatabaseHelper;
import co.cyrovio.flattimer.stubs.LocalDriveServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    /**
     * Used as the authAccount of the sign-in result; the server's files and contents are looked up
     * per account by this value.
     */
    private static final String EMAIL = "user@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalDriveServer server;

    @Before
    public void startServer() throws Exception {
        // Signs out first so each test starts with no account signed in.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        server = new LocalDriveServer();
        server.start();
        // Written before any screen is built, so the screens the test starts later can read the
        // server's root URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LocalDriveServer.ROOT_URL_PREF, server.getRootUrl()).commit();
    }

    @After
    public void stopServer() {
        // Runs after every test, including one that fails part-way.
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms of real time for up to 10 s (10_000_000_000 ns); each pass drains the
        // main looper first, so results posted back from other threads are delivered before the
        // check.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        // Reached only when done stayed false for the full ten seconds.
        fail("timed out");
    }

    /** Waits, with the main thread held, until the name lookups have found n files in all. */
    private static void awaitLookups(int n) throws InterruptedException {
        // Counts entries with message "file Exist" under the app's log tag and never idles the
        // main looper, so work queued there stays waiting. n is cumulative over the test: two
        // overwrite backups make 2, and two restores after them make 4.
        for (long end = System.nanoTime() + 10_000_000_000L; ShadowLog.getLogsForTag("로그").stream()
                .filter(log -> log.msg.equals("file Exist")).count() < n; Thread.sleep(20)) {
            if (System.nanoTime() > end) fail("timed out");
        }
    }

    private static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Takes the next intent the activity started, checks its target class, and builds that
        // activity from the same intent so its extras pass through.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void confirm() {
        // Presses OK on whichever dialog opened last, so that dialog must have an okButton.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From the drawer header's login row: the sign-in screen, its result, then the account screen once listed. */
    private LoginManagerActivity signIn() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While signed out, the header's login button starts LoginInitActivity; once signed in, it
        // starts LoginManagerActivity instead, as the first test checks.
        click(main, R.id.button_login);
        LoginInitActivity login = startNext(main, LoginInitActivity.class);
        click(login, R.id.button_login);
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // Request code 1 is the one the sign-in screen uses; the result sent back carries the test
        // account in its authAccount extra.
        assertEquals(1, signIn.requestCode);
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", EMAIL));
        // A successful result finishes the sign-in screen and starts the account screen.
        assertTrue(login.isFinishing());
        return listed(startNext(login, LoginManagerActivity.class));
    }

    private static LoginManagerActivity listed(LoginManagerActivity account) throws InterruptedException {
        // The backup button turning clickable is the sign that the account screen has finished its
        // first listing.
        await(() -> account.findViewById(R.id.button_backup1).isClickable());
        return account;
    }

    /** Backs up with one button, waits for the file and the re-listing, runs change, then restores. */
    private void backUpChangeRestore(LoginManagerActivity account, int backup, int restore, int date,
                                     String file, Runnable change) throws InterruptedException {
        // Before the first backup, the date text reads "backup file does not exist" and restore
        // cannot be clicked.
        assertEquals(app.getString(R.string.backup_file_not_exist), text(account, date));
        assertFalse(account.findViewById(restore).isClickable());
        click(account, backup);
        // Waits until the server holds the file with this set's name for the account.
        await(() -> server.content(EMAIL, file) != null);
        // Moves the looper clock 3 s so the delayed main-thread work that follows an upload runs
        // before restore is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> account.findViewById(restore).isClickable());
        // The date text must start with "Last backup: " followed by four digits and a dash, and
        // must not hold the all-zero date.
        assertTrue(text(account, date).matches("Last backup: \\d{4}-.*") && !text(account, date).contains("0000-00-00"));
        change.run();
        click(account, restore);
        // Restore asks for confirmation and OK starts it; callers then await the restored data.
        confirm();
    }

    private static TimerData timer(String name) {
        TimerData timer = new TimerData();
        timer.setName(name);
        timer.setTime("00:01:00");
        // The count is only 1; these rows need nothing but distinct names for the checks.
        timer.setCount(1);
        return timer;
    }

    private static TimerSummary program(String name) {
        TimerSummary program = new TimerSummary();
        program.setName(name);
        program.setData("[]");
        return program;
    }

    private static Record record(String name) {
        Record record = new Record();
        record.setName(name);
        // The date is built from the name, so "Lap A" gets "Lap A-date" and each record stays
        // distinct.
        record.setDate(name + "-date");
        record.setData("[]");
        return record;
    }

    private List<String> timerNames() {
        List<String> names = new ArrayList<>();
        for (TimerData t : new CustomTimerDatabase(app, false, "").getAllTimers()) names.add(t.getName());
        return names;
    }

    private List<String> programNames() {
        List<String> names = new ArrayList<>();
        for (TimerSummary p : new ProgramDatabaseHelper(app, false).loadAll()) names.add(p.getName());
        return names;
    }

    private List<String> recordNames() {
        List<String> names = new ArrayList<>();
        for (Record r : new RecordDatabaseHelper(app).loadRecords()) names.add(r.getName());
        return names;
    }

    @Test
    public void signInFromTheDrawerShowsTheAccountAndTheHeaderOpensIt() throws Exception {
        LoginManagerActivity account = signIn();
        assertEquals(EMAIL, text(account, R.id.text_email));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh MainActivity now shows the account in its header, and the same login button
        // opens the account screen.
        assertEquals(EMAIL, text(main, R.id.login_name));
        click(main, R.id.button_login);
        assertEquals(LoginManagerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedSignInResultStaysOnTheSignInScreen() {
        LoginInitActivity login = Robolectric.buildActivity(LoginInitActivity.class).setup().get();
        click(login, R.id.button_login);
        // A cancelled result with no data leaves the sign-in screen open, starts nothing and
        // stores no account.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    @Test
    public void customTimersAreBackedUpAndRestored() throws Exception {
        CustomTimerDatabase timers = new CustomTimerDatabase(app, false, "");
        timers.insertAll(Arrays.asList(timer("Tea"), timer("Eggs")));
        LoginManagerActivity account = signIn();
        backUpChangeRestore(account, R.id.button_backup1, R.id.button_retore1, R.id.textview_backupdate1,
                "backup_ctimer", () -> { timers.clearTable(); timers.insertTimer(timer("Other")); });
        await(() -> timerNames().equals(Arrays.asList("Tea", "Eggs")));
    }

    @Test
    public void intervalProgramsAreBackedUpAndRestored() throws Exception {
        ProgramDatabaseHelper programs = new ProgramDatabaseHelper(app, false);
        programs.insertAll(Arrays.asList(program("Run"), program("Rest")));
        LoginManagerActivity account = signIn();
        backUpChangeRestore(account, R.id.button_backup2, R.id.button_retore2, R.id.textview_backupdate2,
                "backup_interval", () -> { programs.clearAll(); programs.saveProgram(program("Other")); });
        await(() -> programNames().equals(Arrays.asList("Run", "Rest")));
    }

    @Test
    public void stopwatchRecordsAreRestoredInPlaceOfTheRecordsAndLeaveTheProgramsAlone() throws Exception {
        RecordDatabaseHelper records = new RecordDatabaseHelper(app);
        records.saveRecords(Arrays.asList(record("Lap A"), record("Lap B")));
        // This program sits beside the records and must come through the stopwatch restore
        // unchanged.
        new ProgramDatabaseHelper(app, false).saveProgram(program("Run"));
        LoginManagerActivity account = signIn();
        backUpChangeRestore(account, R.id.button_backup3, R.id.button_retore3, R.id.textview_backupdate3,
                "backup_stopwatch", () -> records.saveRecord(record("Lap C")));
        await(() -> recordNames().equals(Arrays.asList("Lap A", "Lap B")));
        assertEquals(Arrays.asList("Run"), programNames());
    }

    @Test
    public void aBackupAgainUpdatesItsFileAndAFirstBackupOfASecondSetLeavesIt() throws Exception {
        CustomTimerDatabase timers = new CustomTimerDatabase(app, false, "");
        timers.insertTimer(timer("Tea"));
        new ProgramDatabaseHelper(app, false).saveProgram(program("Run"));
        LoginManagerActivity account = signIn();
        click(account, R.id.button_backup1);
        await(() -> server.content(EMAIL, "backup_ctimer") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> account.findViewById(R.id.button_retore1).isClickable());
        timers.insertTimer(timer("Eggs"));
        // A second backup of the same set asks for confirmation, after which the existing file
        // holds Eggs.
        click(account, R.id.button_backup1);
        confirm();
        await(() -> server.content(EMAIL, "backup_ctimer").contains("Eggs"));
        // The upload counts as finished once DriveBackupManager's static saveTask is disposed, and
        // only then is the file's content captured.
        await(() -> DriveBackupManager.saveTask.isDisposed());
        String saved = server.content(EMAIL, "backup_ctimer");
        click(account, R.id.button_backup2);
        await(() -> server.content(EMAIL, "backup_interval") != null);
        // The first backup of programs adds backup_interval and leaves backup_ctimer exactly as it
        // was, so the account has two files.
        assertEquals(saved, server.content(EMAIL, "backup_ctimer"));
        assertEquals(2, server.files(EMAIL).size());
    }

    @Test
    public void backupsAndRestoresOfTwoSetsStartedTogetherKeepToTheirOwnFiles() throws Exception {
        CustomTimerDatabase timers = new CustomTimerDatabase(app, false, "");
        timers.insertTimer(timer("Tea"));
        ProgramDatabaseHelper programs = new ProgramDatabaseHelper(app, false);
        programs.saveProgram(program("Run"));
        LoginManagerActivity account = signIn();
        click(account, R.id.button_backup1);
        // Both backups start without waiting between them, and each must create its own file
        // before the test goes on.
        click(account, R.id.button_backup2);
        await(() -> server.files(EMAIL).size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> account.findViewById(R.id.button_retore1).isClickable() && account.findViewById(R.id.button_retore2).isClickable());
        timers.insertTimer(timer("Eggs"));
        programs.saveProgram(program("Rest"));
        click(account, R.id.button_backup1);
        confirm();
        click(account, R.id.button_backup2);
        confirm();
        // Both overwrite backups must finish their name lookups (2 in all) before the contents are
        // checked.
        awaitLookups(2);
        await(() -> server.content(EMAIL, "backup_ctimer").contains("Eggs") && server.content(EMAIL, "backup_interval").contains("Rest"));
        click(account, R.id.button_retore1);
        confirm();
        click(account, R.id.button_retore2);
        confirm();
        // The two restores add two more lookups, 4 in all.
        awaitLookups(4);
        // Each set gets back its own data from its own file.
        await(() -> timerNames().equals(Arrays.asList("Tea", "Eggs")) && programNames().equals(Arrays.asList("Run", "Rest")));
    }

    @Test
    public void aFailedUploadDoesNotCrash() throws Exception {
        // Signs the account in directly from a result intent, skipping the sign-in screens.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("authAccount", EMAIL));
        // Clears any RxJava error handler set earlier, so an error with no subscriber falls back
        // to RxJava's default and reaches the thread's uncaught exception handler, which the next
        // lines replace with a collector.
        RxJavaPlugins.reset();
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            LoginManagerActivity account = listed(Robolectric.buildActivity(LoginManagerActivity.class).setup().get());
            server.stop();
            // With the server stopped the upload fails; the test waits for either a collected
            // uncaught error or an "Undeliverable exception" log entry.
            click(account, R.id.button_backup1);
            await(() -> !uncaught.isEmpty() || !ShadowLog.getLogsForTag("Undeliverable exception").isEmpty());
            assertTrue(uncaught.isEmpty());
            assertFalse(account.isFinishing());
        } finally {
            // Puts the earlier handler back even when an assertion fails.
            Thread.currentThread().setUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void logOutSignsOutAndLeaves() throws Exception {
        LoginManagerActivity account = signIn();
        click(account, R.id.button_logout);
        // Logout asks for confirmation; after it no account is signed in, the screen finishes and
        // the logout toast shows.
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertTrue(account.isFinishing());
        assertEquals(app.getString(R.string.logout_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void revokeDeletesTheThreeBackupsAndRestartsTheApp() throws Exception {
        new CustomTimerDatabase(app, false, "").insertTimer(timer("Tea"));
        LoginManagerActivity account = signIn();
        int[] backups = {R.id.button_backup1, R.id.button_backup2, R.id.button_backup3};
        for (int i = 0; i < 3; i++) {
            // A fresh final copy for the lambda; it rises 1, 2, 3 as each set's backup adds its
            // own file.
            int files = i + 1;
            click(account, backups[i]);
            await(() -> server.files(EMAIL).size() == files);
            await(() -> DriveBackupManager.saveTask.isDisposed());
        }
        click(account, R.id.button_revoke);
        RevokeCheckActivity revoke = startNext(account, RevokeCheckActivity.class);
        assertEquals(EMAIL, text(revoke, R.id.text_email));
        // The revoke button stays unclickable until the check box is ticked.
        assertFalse(revoke.findViewById(R.id.button_revoke).isClickable());
        ((CheckBox) revoke.findViewById(R.id.checkBox)).setChecked(true);
        assertTrue(revoke.findViewById(R.id.button_revoke).isClickable());
        click(revoke, R.id.button_revoke);
        // Revoke counts as done once no account is signed in; by then all three files must be gone
        // and MainActivity restarted with CLEAR_TASK.
        await(() -> GoogleSignIn.getLastSignedInAccount(app) == null);
        assertTrue(server.files(EMAIL).isEmpty());
        Intent restart = shadowOf(revoke).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aRevokeWhoseListingFailsStopsAndKeepsTheAccount() throws Exception {
        LoginManagerActivity account = signIn();
        click(account, R.id.button_revoke);
        RevokeCheckActivity revoke = startNext(account, RevokeCheckActivity.class);
        ((CheckBox) revoke.findViewById(R.id.checkBox)).setChecked(true);
        // Stopping the server before the click makes the listing of backups fail.
        server.stop();
        click(revoke, R.id.button_revoke);
        // The progress bar going GONE marks the end of the attempt: a toast is shown and the
        // account stays signed in.
        await(() -> revoke.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNotNull(ShadowToast.getLatestToast());
        assertNotNull(GoogleSignIn.getLastSignedInAccount(app));
    }
}
