/*
 * Shows a saved record for review and editing. onCreate parses the Record JSON argument, its Gson
 * date and its lap list, and onCreateView binds them to the title, description, date and list
 * views. Text watchers copy edits into static fields, and memo edits go through MemoDialog on the
 * same records list. hasChanges compares all of these with the loaded values, and OK saves only
 * when something changed and the title is not blank. The share action renders the head layout plus
 * every row into one bitmap on an IO thread, writes it to a file and offers it through
 * FileProvider.
 */
package co.cyrovio.flattimer.record;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.custom_object.ConfirmDialog;
import co.cyrovio.flattimer.custom_object.CustomToolbar;
import co.cyrovio.flattimer.prefs.Logger;
import co.cyrovio.flattimer.prefs.PermissionHelper;
import co.cyrovio.flattimer.prefs.RecyclerItemClickListener;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RecordScreenFragment extends Fragment
{
    SharedPreferences preferences;
    /**
     * Static so showCancelDialog, which is static, can pop the back stack; it is set in
     * onCreateView.
     */
    static FragmentManager fragmentManager;
    CustomToolbar toolbar;

    EditText titleEdit;
    EditText descriptionEdit;
    TextView dateTextView;
    static RecyclerView recordList;
    static ScreenRecordAdapter adapter;
    /**
     * Static because captureRecordList is static and draws this header above the rows.
     */
    static LinearLayout headLayout;
    ProgressBar progressBar;
    Button cancelButton;
    Button okButton;

    /**
     * Display text for the date. recordDateJson keeps the raw Gson form, so the date is saved back
     * unchanged.
     */
    String recordDate;
    String recordDateJson;

    View rootView;
    InputMethodManager inputMethodManager;

    TimeZone timeZone;

    Record record;

    /**
     * MemoDialog receives this same list, so memo edits change it in place and later show up in
     * recordsToJson.
     */
    static ArrayList<HashMap<String, String>> records;

    boolean soundEnabled;

    /**
     * Set in onCreate from the loaded record; they form the baseline that hasChanges compares
     * against.
     */
    static String originalTitle = "";
    static String originalDescription;
    static String title;
    static String description;

    /**
     * The data string as loaded. currentRecordJson holds the latest re-serialisation and is the
     * value saveRecord writes.
     */
    static String recordJson;
    static String currentRecordJson;

    /**
     * Null after a failed save, and then onScreenshotDone skips sharing.
     */
    File screenshotFile;
    static Disposable screenshotDisposable;

    /**
     * Both buttons hide the soft keyboard first, using the root view's window token.
     */
    public View.OnClickListener buttonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
            inputMethodManager.hideSoftInputFromWindow( rootView.getWindowToken(), 0 );

            if( view.getId() == R.id.okButton ) {
                onOkClick();
            }

            if( view.getId() == R.id.cancelButton ) {
                // With unsaved edits, Cancel asks for confirmation; with none, it closes at once.
                if(hasChanges()) {
                    showCancelDialog(getActivity());
                }
                else {
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
    };

    /**
     * The dialog's OK discards edits by popping the whole stack through the static
     * fragmentManager; its cancel only dismisses the dialog.
     */
    public static void showCancelDialog(Context context){

        final ConfirmDialog dialog = new ConfirmDialog(context);
        String msg = context.getResources().getString(R.string.dialog_edit_cancel);

        dialog.setMessage(msg);
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onOkClick() {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            @Override
            public void onCancelClick() {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // Renders the head layout followed by every list item into one tall bitmap
    private static Bitmap captureRecordList( RecyclerView recyclerView, int start, int end )
    {
        Bitmap bigBitmap = null;
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if( adapter != null )
        {
            int height = 0;
            Paint paint = new Paint();

            // Callers may pass the range in either order; after the swap start is at most end.
            if (start > end)
            {
                final int swap = start;
                start = end;
                end = swap;
            }

            // The range is inclusive, so count + 1 rows are drawn. Example: 5 items give start 0,
            // end 4, count 4, and rows 0 to 4.
            final int count = end - start;

            // Cache capacity is an eighth of the heap limit in KiB. Example: a 256 MiB limit gives
            // 262144 and a capacity of 32768.
            final int resourceMaxMemory = (int) ( Runtime.getRuntime().maxMemory() / 1024 );
            int maxMemory = resourceMaxMemory / 8;

            final LruCache<String, Bitmap> bitmapCache = new LruCache<>( maxMemory );

            // Build bitmap cache
            for (int i = start; i < end + 1 ; i++)
            {
                // A fresh holder is created and bound for each position, so rows scrolled off
                // screen are rendered too.
                final RecyclerView.ViewHolder holder = adapter.createViewHolder( recyclerView, adapter.getItemViewType( i ));
                adapter.onBindViewHolder( holder, i );

                // Width is fixed to the list's width and height is left unspecified, so each row
                // takes its natural height. Layout must happen before the drawing cache is built.
                holder.itemView.measure(
                        View.MeasureSpec.makeMeasureSpec( recyclerView.getWidth(), View.MeasureSpec.EXACTLY ),
                        View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED )
                );

                holder.itemView.layout( 0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight() );

                holder.itemView.setDrawingCacheEnabled( true );
                holder.itemView.buildDrawingCache();

                final Bitmap drawingCache = holder.itemView.getDrawingCache();

                if( drawingCache != null )
                {
                    // Keyed by position as a string; a row whose cache is null is not stored.
                    bitmapCache.put( String.valueOf( i ), drawingCache );
                }

                height += holder.itemView.getMeasuredHeight();
            }

            headLayout.setDrawingCacheEnabled( true );
            headLayout.buildDrawingCache();

            Bitmap drawing = headLayout.getDrawingCache();

            // Total height is the sum of the row heights plus the header. Example: a 200 px header
            // and three 100 px rows give 500 px.
            bigBitmap = Bitmap.createBitmap(
                    recyclerView.getMeasuredWidth(),
                    height + headLayout.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888 );

            final Canvas bigCanvas = new Canvas( bigBitmap );

            // The canvas is filled with white first, so areas the views leave transparent come out
            // white.
            bigCanvas.drawColor( Color.WHITE );

            bigCanvas.drawBitmap( drawing, 0f, 0, paint );

            // The first row starts right below the header bitmap.
            int top = drawing.getHeight();

            headLayout.destroyDrawingCache();

            int i = 0;
            // Rows are stacked directly under the head at top, which grows by each row's
            // height.
            for( ; i < count + 1; i++ )
            {
                drawing = bitmapCache.get( String.valueOf( i ) );
                bigCanvas.drawBitmap( drawing, 0f, top, paint );
                top += drawing.getHeight();
                drawing.recycle();
            }
        }

        return bigBitmap;
    }

    /**
     * Precondition: onCreateView has set title and description. originalDescription is never null
     * after onCreate. The call also refreshes currentRecordJson, which saveRecord stores.
     */
    public static boolean hasChanges() {
        currentRecordJson = recordsToJson();

        return !title.equals( originalTitle ) ||
                !originalDescription.equals( description ) ||
                !recordJson.equals( currentRecordJson );
    }

    /**
     * The toolbar's close action pops the stack without checking hasChanges, unlike the Cancel
     * button.
     */
    private void setupToolbar()
    {
        toolbar = rootView.findViewById( R.id.toolbar );

        String title = getActivity().getResources().getString( R.string.record );

        toolbar.setTitle( title );

        Drawable shareIcon = getActivity().getDrawable( R.drawable.ic_share );

        toolbar.setActionIcon( shareIcon );

        toolbar.setClickListener( new CustomToolbar.CustomToolbarListener()
        {
            @Override
            public void onActionClick( View view )
            {
                startScreenshot();
            }

            @Override
            public void onCloseClick()
            {
                getFragmentManager().popBackStack( null, FragmentManager.POP_BACK_STACK_INCLUSIVE );
            }
        } );
    }

    /**
     * Runs on the IO thread from startScreenshot. It always returns false because RxJava 2's
     * fromCallable needs a non-null item, and onScreenshotDone does not read it.
     */
    private Boolean captureScreenshot() {
        saveScreenshot(getActivity());
        Logger.log("ScreenShotAndShare");
        return false;
    }

    /**
     * Delivered on the main thread. It shares only if a file was written, hides the progress bar a
     * second later and disposes the subscription.
     */
    private void onScreenshotDone(Boolean result) {
        if (screenshotFile != null) shareScreenshot();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, 1000 );
        screenshotDisposable.dispose();
    }

    /**
     * The JSON is stored under "param1", which onCreate reads back.
     */
    public static RecordScreenFragment newInstance( String recordJson )
    {
        RecordScreenFragment fragment = new RecordScreenFragment();
        Bundle args = new Bundle();
        args.putString( "param1", recordJson );
        fragment.setArguments( args );
        return fragment;
    }

    /**
     * Re-serialises the current records, including memo edits, so hasChanges can compare the
     * result with the JSON loaded in onCreate.
     */
    public static String recordsToJson() {
        Gson gson = new Gson();
        JsonElement tree = gson.toJsonTree( records );

        // If records is null, toJsonTree yields a JSON null and getAsJsonArray throws.
        return gson.toJson( tree.getAsJsonArray() );
    }

    /**
     * Before Android Q the image goes to shared external storage and needs WRITE_EXTERNAL_STORAGE.
     * From Q on it goes to the app cache, which needs no permission.
     */
    private void saveScreenshot(Context context) {

        Logger.log("takeScreenShot");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if(PermissionHelper.checkOrRequestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                saveScreenshotBeforeQ();
        } else {
            saveScreenshotAfterQ(context);
        }
    }

    private void saveScreenshotAfterQ(Context context) {

        Logger.log("takeScreenshotAfterQ");

        Date now = new Date();
        // The timestamp is precise to the second, so captures taken in different seconds get
        // different names.
        CharSequence nowText = DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        String fileName = "flatTimer_Stopwatch_Capture_" + nowText + ".png";
        String cacheDirName = "/flatTimer_Stopwatch_Capture_" + nowText + ".png";

        // Any failure is printed and clears screenshotFile, so nothing is shared.
        try {
            Logger.log("try");

            Bitmap bitmap = captureRecordList(recordList, 0, recordList.getAdapter().getItemCount() - 1);

            Logger.log("pdf == null else");

            // The image is written inside a directory of the same name under the app cache.
            // FileProvider.getUriForFile throws if its configured paths do not cover this
            // location.
            File cacheDir = new File(getActivity().getApplicationContext().getCacheDir(), cacheDirName);
            cacheDir.mkdirs();

            screenshotFile = new File(cacheDir, fileName);


            FileOutputStream fos = new FileOutputStream(screenshotFile);

            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

        } catch (Throwable e) {
            // Several errors may come out with file handling
            e.printStackTrace();
            screenshotFile = null;
        }
    }

    private void saveScreenshotBeforeQ() {

        Logger.log("takeScreenshotBeforeQ");

        Bitmap bitmap = null;

        Date now = new Date();
        CharSequence nowText = DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {
            File externalDir = Environment.getExternalStorageDirectory();

            // Images go to a flatTimer folder at the external storage root. mkdirs is a no-op when
            // the folder already exists.
            File dir = new File( externalDir.getAbsolutePath()
                    + "/"
                    + "flatTimer"
                    + "/");
            dir.mkdirs();

            // image naming and path on external storage
            String fileName = "flatTimer_Stopwatch_Capture_" + nowText + ".jpg";
            String dirPath = dir.toString();
            String imagePath = dirPath + "/" + fileName;

            bitmap = captureRecordList(recordList, 0, recordList.getAdapter().getItemCount() - 1);

            screenshotFile = new File(imagePath);

            FileOutputStream fos = new FileOutputStream(screenshotFile);

            // JPEG at quality 85 here, while the Q-and-later path writes PNG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();

            // Tell the media scanner about the new file so that it is immediately available to the user.
            Intent mediaScanIntent = new Intent( "android.intent.action.MEDIA_SCANNER_SCAN_FILE" );
            Uri contentUri = Uri.fromFile(screenshotFile);

            mediaScanIntent.setData( contentUri );

            getActivity().sendBroadcast(mediaScanIntent);

        } catch (Throwable e) {
            // Several errors may come out with file handling
            e.printStackTrace();
            screenshotFile = null;
        }
    }

    /**
     * Returns true for any non-blank title. On a blank one it shows the toast and moves focus and
     * the keyboard to titleEdit.
     */
    private boolean validateTitle()
    {
        String titleText = titleEdit.getText().toString().trim();

        if( titleText.isEmpty() )
        {
            Toast.makeText(getActivity(), getString(R.string.err_timer_title), Toast.LENGTH_LONG ).show();
            focusView(titleEdit);
            return false;
        }

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Read again every time onResume runs. It defaults to true when the preference has never been
        // set.
        soundEnabled = preferences.getBoolean("stateStopwatchSound", true );
    }

    /**
     * Shows the progress bar, then captures and saves on the IO scheduler; onScreenshotDone gets
     * the result on the main thread.
     */
    public void startScreenshot() {
        progressBar.setVisibility(View.VISIBLE);

        screenshotDisposable = Observable.fromCallable(this::captureScreenshot)
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe(this::onScreenshotDone);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Requires screenshotFile to be set. The URI uses the packageName plus ".fileprovider"
     * authority, and read and write access is also granted to every activity that can handle the
     * send intent, besides the intent's read flag.
     */
    public void shareScreenshot() {
        Intent share = new Intent(Intent.ACTION_SEND);

        Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", screenshotFile);

        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.setType("image/*");

        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(Intent.createChooser(share, "Share Record"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Uses the currentRecordJson that hasChanges computed just before, in onOkClick. The date is
     * saved unchanged. A failure to reload RecordFragment is printed and ignored, so the screen
     * still closes.
     */
    public void saveRecord() {
        Record updatedRecord = new Record();
        updatedRecord.setName(title);
        updatedRecord.setDate(recordDateJson);
        updatedRecord.setData(currentRecordJson);
        updatedRecord.setMemo(description);

        RecordDatabaseHelper db = new RecordDatabaseHelper(getActivity());
        db.saveRecord(updatedRecord);

        try {
            RecordFragment.reloadRecords(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Forwards everything to MemoDialog, including the records list and adapter that hasChanges
     * and the list view use.
     */
    public void showRecordEditDialog(
            Integer position,
            String number,
            String time,
            String timeGap,
            String memo,
            TextView memoView,
            ArrayList<HashMap<String, String>> records,
            ScreenRecordAdapter adapter) {
        final MemoDialog currentDialog = new MemoDialog(getActivity());
        currentDialog.show(
                position,
                number,
                time,
                timeGap,
                memo,
                memoView,
                records,
                adapter);
    }

    /**
     * Stores the trimmed text in the static description after every change, including the setText
     * call in onCreateView.
     */
    public void setupDescriptionField() {

        descriptionEdit = rootView.findViewById(R.id.edit_record_description);
        descriptionEdit.addTextChangedListener(
                new TextWatcher() {

                    public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
                    public void onTextChanged(CharSequence s, int start, int before, int count){ }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        description = editable.toString().trim();
                    }
                }
        );
    }

    /**
     * Same as the description watcher: the static title always holds the trimmed field text.
     */
    public void setupTitleField() {
        titleEdit = rootView.findViewById(R.id.edit_record_title);
        titleEdit.addTextChangedListener(
                new TextWatcher() {

                    public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
                    public void onTextChanged(CharSequence s, int start, int before, int count){ }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        title = editable.toString().trim();
                    }
                }
        );
    }

    /**
     * Tapping a row reads its number, time, gap and memo from the row's views and opens the memo
     * dialog for that position. Long press does nothing.
     */
    public void setupRecordList() {
        recordList = rootView.findViewById(R.id.recycler_stopwatch_record_list);

        recordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ScreenRecordAdapter(getActivity(), records);
        recordList.setAdapter(adapter);
        recordList.addOnItemTouchListener(
                new RecyclerItemClickListener( getActivity(), recordList, new RecyclerItemClickListener.OnItemClickListener()
                {
                    @Override
                    public void onItemClick( View view, int position )
                    {
                        String number = ((TextView) view.findViewById(R.id.record_number)).getText().toString();
                        String time = ((TextView) view.findViewById(R.id.record_time)).getText().toString();
                        String timeGap = ((TextView) view.findViewById(R.id.record_time_gap)).getText().toString();
                        TextView memoView = view.findViewById(R.id.record_item_memo);
                        String memo = memoView.getText().toString();

                        showRecordEditDialog(
                                position,
                                number,
                                time,
                                timeGap,
                                memo,
                                memoView,
                                records,
                                adapter );
                    }

                    @Override
                    public void onItemLongClick( View view, int position ) {
                    }
                } )
        );
    }

    /**
     * Focus and the keyboard are posted to run after the current event, and only when requestFocus
     * succeeded. The posted code always targets titleEdit.
     */
    public void focusView( final View view )
    {
        if( view.requestFocus() )
        {
            view.post(new Runnable()
            {
                @Override
                public void run() {
                    titleEdit.setFocusableInTouchMode(true);
                    titleEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(titleEdit, 0);
                }
            });
        }
    }

    /**
     * hasChanges runs first and short-circuits, so with no edits nothing happens and the screen
     * stays open. It also refreshes currentRecordJson before saveRecord reads it.
     */
    public void onOkClick() {
        if(hasChanges() && validateTitle()) {
            saveRecord();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Arguments are required; the fragment must be built by newInstance.
        String recordJson = this.getArguments().getString( "param1" );
        Gson gson = new Gson();
        this.record = gson.fromJson( recordJson, new TypeToken<Record>(){}.getType() );

        recordDateJson = record.getDate();

        // The date is stored as Gson's JSON for a Date, the form RecordSaveFragment writes.
        Date recordDateObject = gson.fromJson( recordDateJson, new TypeToken<Date>(){}.getType() );

        final SimpleDateFormat dateFormat = new SimpleDateFormat(getActivity().getResources().getString(R.string.pattern_date_new), Locale.getDefault());
        this.recordDate = dateFormat.format(recordDateObject);

        originalTitle = record.getName();
        originalDescription = record.getMemo();

        // A missing memo becomes an empty string, so hasChanges can call equals on it.
        if(originalDescription == null) {
            originalDescription = "";
        }

        // Assigns the static recordJson through this. hasChanges later compares that raw string
        // with the re-serialised list.
        this.recordJson = record.getData();
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
        records = gson.fromJson(this.recordJson, type);

        timeZone = TimeZone.getDefault();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        preferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );

        // Kept statically for showCancelDialog.
        fragmentManager = getFragmentManager();

        rootView = inflater.inflate( R.layout.fragment_stw_record_screen, container, false );

        headLayout = rootView.findViewById(R.id.head_layout);

        dateTextView = rootView.findViewById(R.id.record_screen_datetime);
        dateTextView.setText( this.recordDate );

        setupRecordList();

        progressBar = rootView.findViewById( R.id.progressBar );

        cancelButton = rootView.findViewById( R.id.cancelButton );
        okButton = rootView.findViewById( R.id.okButton );

        cancelButton.setOnClickListener( buttonListener );
        okButton.setOnClickListener( buttonListener );

        setupToolbar();
        setupTitleField();
        setupDescriptionField();

        // setText fires the watchers, which store trimmed copies; the next lines reset title and
        // description to the untrimmed originals, so an unedited record compares as unchanged.
        titleEdit.setText( originalTitle );
        descriptionEdit.setText( originalDescription );
        title = originalTitle;
        description = originalDescription;
        // Starts equal to the loaded data until hasChanges recomputes it.
        currentRecordJson = recordJson;

        return rootView;
    }
}
