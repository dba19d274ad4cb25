/*
 * Backs up text content as files in the Drive appDataFolder space and restores timer data,
 * summaries and records from those files into the local databases. Lookups, downloads and listings
 * run as Play-services Tasks on one single-thread executor, so they execute one at a time in the
 * order they are submitted. Uploads and updates run on RxJava's io scheduler instead and report
 * back on the main thread. A save first looks up a file id by name, then updates that file if one
 * was found or creates a new one if not. A restore also looks up the id by name, downloads the
 * whole file as one string, parses it with Gson, inserts the list and asks the matching screen to
 * refresh; the success listeners with no executor given run on the main thread, so parsing and
 * inserting happen there. The contents, driveFile and fileId fields are written by these steps and
 * shared by every call on the instance.
 */
package co.cyrovio.flattimer.google_login;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import co.cyrovio.flattimer.addtimer.CustomTimerDatabase;
import co.cyrovio.flattimer.addtimer.CustomTimerFragment;
import co.cyrovio.flattimer.addtimer.TimerData;
import co.cyrovio.flattimer.record.Record;
import co.cyrovio.flattimer.record.RecordDatabaseHelper;
import co.cyrovio.flattimer.record.RecordFragment;
import co.cyrovio.flattimer.program.ProgramDatabaseHelper;
import co.cyrovio.flattimer.program.ProgramListFragment2;
import co.cyrovio.flattimer.program.TimerSummary;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupManager {

    private final Drive drive;
    /**
     * With a single thread, lookups, downloads, backup calls and listings queue behind each other,
     * so a lookup queued from createTextFile runs only after every task submitted before it.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public DriveBackupManager(Drive drive){
        this.drive = drive;
    }


    /**
     * The task fails with the IOException when the Drive metadata request, the media request or
     * the read fails.
     */
    public Task<String> downloadFileContent(String fileId) {
        return Tasks.call(executor, () -> {
                    return readFileContent(fileId);
        });

    }

    /**
     * Content downloaded by fetchTimers is parsed as a list of Record and saved through
     * restoreRecords.
     */
    private void applyTimers(Context context,String content){
        restoreRecords(context,content);
    }

    // Downloads the file that this restore's own lookup found, not the shared fileId field.
    private void downloadTimers(Context context,String fileId){
        // A null id skips the download. A failed lookup never reaches this method, because only
        // the success listener calls it.
        if (fileId != null) {
            downloadFileContent(fileId).addOnSuccessListener(content -> {
                applyTimers(context,content);
            });
        }
    }

    private void applySummaries(Context context,String content){
        restoreSummaries(context,content);
    }

    private void downloadSummaries(Context context,String fileId){
        if (fileId != null) {
            downloadFileContent(fileId).addOnSuccessListener(content -> {
                applySummaries(context,content);
            });
        }
    }

    private void applyTimerData(Context context,String content){
        restoreTimerData(context,content);
    }

    private void downloadTimerData(Context context,String fileId){
        if (fileId != null) {
            downloadFileContent(fileId).addOnSuccessListener(content -> {
                applyTimerData(context,content);
            });
        }
    }

    /**
     * Runs the lookup, then the download, then restoreTimerData, each step only after the previous
     * one succeeds. When no file has that name, nothing is restored and nothing is reported.
     */
    public void fetchTimerData(Context context,String filename){
        findFileId(filename).addOnSuccessListener(fileId -> downloadTimerData(context,fileId));
    }

    public void fetchSummaries(Context context,String filename){
        findFileId(filename).addOnSuccessListener(fileId -> downloadSummaries(context,fileId));
    }

    /**
     * Runs the same chain as fetchTimerData, but the content goes into the record database.
     */
    public void fetchTimers(Context context,String filename){
        findFileId(filename).addOnSuccessListener(fileId -> downloadTimers(context,fileId));
    }

    /**
     * Joins the lines without any separator, so every line break in the file is dropped from the
     * returned text.
     */
    private String readFileContent(String fileId) throws IOException {

        File file = drive.files().get(fileId).execute();
        String filename = file.getName();

        // The media body is fetched in a second request, separate from the metadata get above.
        try (InputStream is = drive.files().get(fileId).executeMediaAsInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            // Stored in the shared contents field. Reads run on the one executor thread, so two
            // downloads never write this field at the same time.
            contents = stringBuilder.toString();
        } 
        return contents;
    }


    /**
     * Gson returns null for empty content, and then nothing is inserted. Malformed JSON throws
     * from fromJson before the insert is reached.
     */
    public void restoreTimerData(Context context,String jsonTimerData){
        Gson gson = new Gson();
        Type listType = new TypeToken<List<TimerData>>(){}.getType();
        List<TimerData> timerDataList = gson.fromJson(jsonTimerData, listType);

        CustomTimerDatabase dbHelper = new CustomTimerDatabase(context, false, "");

        if(timerDataList != null) dbHelper.insertAll(timerDataList);

        // A failure while refreshing the list is printed and swallowed, and the rows already
        // inserted stay in the database.
        try {
            CustomTimerFragment.refreshCustomList(context);
        } catch (Exception e){ e.printStackTrace();}


    }
    /**
     * Follows the same steps as restoreTimerData: empty content inserts nothing, and a failed
     * refresh keeps the inserted summaries.
     */
    public void restoreSummaries(Context context,String jsonSummaries){
        Gson gson = new Gson();
        Type listType = new TypeToken<List<TimerSummary>>(){}.getType();
        List<TimerSummary> summaries = gson.fromJson(jsonSummaries, listType);

        ProgramDatabaseHelper dbHelper = new ProgramDatabaseHelper(context, false);

        if(summaries != null) dbHelper.insertAll(summaries);

        try {
            ProgramListFragment2.refreshTimerList(context);
        } catch (Exception e){ e.printStackTrace();}
    }

    /**
     * Follows the same steps for records. saveAll runs only when the parse gave a list, and a
     * failed reload is printed and swallowed.
     */
    public void restoreRecords(Context context ,String jsonRecords){
        Gson gson = new Gson();

        Type listType = new TypeToken<List<Record>>(){}.getType();
        List<Record> records = gson.fromJson(jsonRecords, listType);

        RecordDatabaseHelper dbHelper = new RecordDatabaseHelper(context);

        if(records != null) dbHelper.saveAll(records);

        try {
            RecordFragment.reloadRecords(context);
        } catch (Exception e){ e.printStackTrace();}
    }

    /**
     * The task completes when BackupCallable returns on the executor.
     */
    public Task<Void> createBackupTask(String filename,String content){
        return Tasks.call(executor, new BackupCallable(this,filename,content));
    }

    /**
     * Returns as soon as createTextFile has queued the lookup. The upload or update finishes later
     * on other threads, and its outcome does not reach this caller.
     */
    public Void backupText(String filename,String content) {
        createTextFile(filename,content);
        return null;
    }

    /**
     * The returned task completes only after deleteOldBackups has finished its deletions.
     */
    public Task<FileList> listBackups() {
        return Tasks.call(executor, () -> {
            return deleteOldBackups();
        });
    }

    /**
     * Scans every page of appDataFolder. For each of the three names it keeps only the last
     * matching id seen, so at most one file per name is deleted. The returned list is the final
     * page only and still includes deleted files. A failed delete skips the remaining ones and
     * fails the task.
     */
    private FileList deleteOldBackups() throws IOException {

        FileList result = null;
        String pageToken = null;
        String stopwatchFileId = null;
        String ctimerFileId = null;
        String intervalFileId = null;


        do {

            // The list request has no name filter, so every appDataFolder file is fetched and the
            // names are matched locally.
            result = drive.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageToken(pageToken)
                    .execute();
            for (File file : result.getFiles()) {


                // Later entries overwrite earlier ids. For example, backup_ctimer files on pages 1
                // and 2 leave only the page-2 id to delete.
                if (file.getName().equals("backup_ctimer")) ctimerFileId = file.getId();
                if (file.getName().equals("backup_interval")) intervalFileId = file.getId();
                if (file.getName().equals("backup_stopwatch")) stopwatchFileId = file.getId();

            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);




        try {
            if (ctimerFileId != null) drive.files().delete(ctimerFileId).execute();
            if (intervalFileId != null) drive.files().delete(intervalFileId).execute();
            if (stopwatchFileId != null) drive.files().delete(stopwatchFileId).execute();
        } catch(IOException io){
            io.printStackTrace();
            throw io;
        }


        return result;
    }

    /**
     * These fields are shared across calls. contents holds the last download, driveFile the last
     * file created or updated, and fileId the last id found by name. Each one is overwritten by
     * the next operation of its kind.
     */
    String contents =null;
    File driveFile;
    String fileId;

    /**
     * This metadata, with its appDataFolder parent and text/plain type, is used only when the
     * lookup fails. An update builds its own metadata that has only a name and a modified time.
     * The method always returns null.
     */
    private Void createTextFile(String filename,String filecontent){

            File fileMetadata = new File();
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            fileMetadata.setName(filename);
            fileMetadata.setMimeType("text/plain");
            ByteArrayContent  content = ByteArrayContent.fromString("text/plain", filecontent);

            // The complete listener runs on failure too: a failed lookup means no file of that name.
            findFileId(filename).addOnCompleteListener(lookup -> saveFile(filename,content,fileMetadata,lookup));

        return null;
    }

    static Disposable saveTask;


    private void saveFile(String filename, ByteArrayContent content,File fileMetadata,Task<String> lookup){

            // Success means a file with this name was listed in appDataFolder; that file's body is
            // replaced in place under the same id.
            if(lookup.isSuccessful()){
                updateExistingFile(filename,content,lookup.getResult());
            } else {
                uploadNewFile(fileMetadata,content);
            }
    }

    /**
     * saveTask is static, so assigning it here replaces the one seen by every instance. The
     * upload disposes its own subscription, since disposing saveTask could cancel a later upload.
     */
    public void uploadNewFile(File fileMetadata, ByteArrayContent content){

        // The one-slot array lets the subscribe lambda reach the Disposable that subscribe itself
        // returns. The lambda is delivered later through the main-thread scheduler, after this
        // assignment has finished.
        Disposable[] task = new Disposable[1];
        saveTask = task[0] =
                Observable.fromCallable(() -> createFile(fileMetadata,content))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aVoid -> onFileCreated(task[0]));
    }

    /**
     * Stores the created file in driveFile for onFileCreated. The false return only gives
     * fromCallable a non-null value to emit.
     */
    private Boolean createFile(File fileMetadata, ByteArrayContent content) throws IOException {

        driveFile = drive.files().create(fileMetadata, content).setFields("id, name, modifiedTime").execute();
        return false;
    }


    /**
     * Runs on the main thread once the single value arrives. When driveFile is set, disposing only
     * releases the subscription, because the request has already completed.
     */
    private void onFileCreated(Disposable task) throws IOException {
        if(driveFile != null) {
            task.dispose();
        } else {
            throw new IOException("file not Exist");
        }

    }

    /**
     * The metadata carries only the name and a client-side modified time, so the file keeps the
     * parents and MIME type it already has in Drive, while the content replaces its body.
     */
    public void updateExistingFile(String fileName, ByteArrayContent content, String fileId){

        File fileMetadata = new File();
        fileMetadata.setName(fileName);
        fileMetadata.setModifiedTime(new DateTime(System.currentTimeMillis()));

            Disposable[] task = new Disposable[1];
            saveTask = task[0] = Observable.fromCallable(() -> updateFile(fileId,fileMetadata,content))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aVoid -> onFileUpdated(task[0]));

    }

    private Boolean updateFile(String fileId, File fileMetadata, ByteArrayContent content) throws IOException {

        // Updates the file that this backup's own lookup found, not the shared fileId field.
        driveFile = drive.files().update(fileId, fileMetadata, content).setFields("id, name, modifiedTime").execute();
        return false;
    }


    /**
     * Applies the same check as onFileCreated, this time to the file stored by updateFile.
     */
    private void onFileUpdated(Disposable task) throws IOException {
        if(driveFile != null) {
            task.dispose();
        } else {
            throw new IOException("file not Exist");
        }

    }


    /**
     * The task fails with an IOException when no file has that name. Callers therefore tell a
     * found file from a missing one by choosing success or complete listeners.
     */
    public Task<String> findFileId(String fileName){

       return Tasks.call(executor, () -> {
           return findFileIdByName(fileName);
        });

    }

    private String findFileIdByName(String fileName) throws IOException {
        FileList result = null;
        File file = null;
        String pageToken = null;
        // Escape backslashes and quotes for the Drive query string.
        String escapedName = fileName == null ? null : fileName.replace("\\", "\\\\").replace("'", "\\'");
        do {
            result = drive.files().list()
                    .setQ("name = '" + escapedName + "'")
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageToken(pageToken)
                    .execute();
            // Only the last file listed across all pages is kept. For example, when two files
            // share a name, the id returned is the one Drive lists last.
            for (File listed : result.getFiles()) {
                file = listed;
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);

        if (file != null) {
            // The id is also written to the shared fileId field.
            fileId = file.getId();
        }  else {
            throw new IOException("file not Exist");
        }

        if (file.getId() != null){
            Log.d("로그", "file Exist");
        }

        return file.getId();
    }

    /**
     * Runs listAllFiles on the executor, after any tasks already queued.
     */
    public Task<FileList> fetchAllFiles(){

        return Tasks.call(executor, () -> {
            return listAllFiles();
        });

    }

    /**
     * Fetches every page and returns the last one, holding the files of all pages.
     */
    private FileList listAllFiles() throws IOException {
        FileList result = null;
        String pageToken = null;
        List<File> files = new ArrayList<>();
        do {
            result = drive.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageToken(pageToken)
                    .execute();
            for (File file : result.getFiles()) {
                files.add(file);
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);

        // setFiles returns the same FileList object, so its nextPageToken is the last page's
        // token, which is null once the loop ends.
        return  result.setFiles(files);
    }



}
