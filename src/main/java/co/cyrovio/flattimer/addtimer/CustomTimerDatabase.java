/*
 * Stores custom timers in one SQLite table and converts rows to and from TimerData objects. The
 * constructor's two flags steer writes: with updateExisting set, insertTimer hands off to
 * saveTimer, which updates the row that shares the timer's created time and skips the
 * duplicate-name check when the name still equals originalName. Both methods record the outcome of
 * that check in the shared duplicateFound field, and insertTimer returns it. Most methods open a
 * database from the helper and close it before returning, while hasName and deleteByName take the
 * caller's handle.
 */
package co.cyrovio.flattimer.addtimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import co.cyrovio.flattimer.R;

import java.util.ArrayList;
import java.util.List;

public class CustomTimerDatabase extends SQLiteOpenHelper {

    /**
     * Column names used by the write and query methods. getAllTimers reads columns by position
     * instead, so it depends on the column order built in onCreate and extended in onUpgrade.
     */
    final String tableName = "mytable";
    final String idColumn = "_id";
    final String nameColumn = "name";
    final String timeColumn = "time";
    final String timerDataColumn = "timer_data";
    final String createdTimeColumn = "data_created_time";
    final String musicUriColumn = "music_uri";

    final String favoriteColumn = "data_favorite";

    String originalName;
    /**
     * Result of the most recent duplicate-name check, written by insertTimer or saveTimer and kept
     * between calls on the same instance.
     */
    boolean duplicateFound = false;
    boolean updateExisting;

    Context context;

    public CustomTimerDatabase(Context context, boolean updateExisting, String originalName) {
        // The database file is "listTimer" at schema version 2, which is the version that
        // onUpgrade migrates to.
        super(context, "listTimer", null,2);
        this.context = context;
        this.updateExisting = updateExisting;
        this.originalName = originalName;
    }

    /**
     * Inserts each timer in list order through insertTimer, so every one goes through the same
     * duplicate-name or update rules and the per-item results are dropped.
     */
    public void insertAll(List<TimerData> data) {
        for(int i=0; i<data.size(); i++) {
            TimerData timerData = data.get(i);
            insertTimer(timerData);
        }
    }

    public void clearTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(tableName,null,null);
        db.close();
    }

    /**
     * Returns true when the name is already taken and nothing was written. In update mode it
     * returns whatever saveTimer left in duplicateFound.
     */
    public boolean insertTimer(TimerData data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(nameColumn, data.getName());
        values.put(timeColumn, data.getTime());
        values.put(timerDataColumn, data.getCount());
        values.put(createdTimeColumn, data.getCreatedTime());
        values.put(favoriteColumn, String.valueOf(data.getFavorite()));
        values.put(musicUriColumn, data.getTickTockUri());

        // In update mode the values built above go unused, because saveTimer builds its own and
        // updates by created time.
        if (updateExisting) {
            saveTimer(data);
            db.close();
        } else {
            // Insert only when no row has exactly this name. For example, if "Tea" exists,
            // inserting another "Tea" sets duplicateFound and adds no row.
            if(hasName(db, data.getName())) {
                duplicateFound = true;
            } else {
                db.insert(tableName, null, values);
                db.close();
                duplicateFound = false;
            }

        }
        return duplicateFound;
    }

    public int updateTimer(TimerData data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(nameColumn, data.getName());
        values.put(timeColumn, data.getTime());
        values.put(timerDataColumn, data.getCount());
        values.put(createdTimeColumn, data.getCreatedTime());
        values.put(favoriteColumn, String.valueOf(data.getFavorite()));
        values.put(musicUriColumn, data.getTickTockUri());
        // Rows are matched on the created-time text, not on _id, so every row sharing that created
        // time is overwritten. The return value is the number of rows changed.
        int result = db.update(tableName, values,  createdTimeColumn + " = ?",new String[]{String.valueOf(data.getCreatedTime())});
        db.close();
        return result;
    }

    public List<TimerData> getAllTimers() {
        List<TimerData> returnList = new ArrayList<>();
        String query = "SELECT  * FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query,null);
        // Column 0 is the autoincrement _id, read as a string and stored as the note. Columns 1 to
        // 6 follow the order name, time, timer_data, created time, favorite, music URI.
        if (cursor.moveToFirst()) {
            do {
                String note = cursor.getString(0);
                String name = cursor.getString(1);
                String time = cursor.getString(2);
                Integer count = cursor.getInt(3);
                String createdTime = cursor.getString(4);
                String favorite = cursor.getString(5);
                String musicUri = cursor.getString(6);

                TimerData timerData = new TimerData();
                timerData.setName(name);
                timerData.setTime(time);
                timerData.setCount(count);
                timerData.setNote(note);
                timerData.setCreatedTime(createdTime);
                // Favorite was written as the text "true" or "false". Any other text, or null from
                // rows added before the upgrade, parses as false.
                timerData.setFavorite(Boolean.parseBoolean(favorite));
                timerData.setTickTockUri(musicUri);

                returnList.add(timerData);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return returnList;
    }

    public boolean hasName(SQLiteDatabase db, String name) {
        // An exact, parameterized match on the name. A null name is bound as the text "null"
        // because of String.valueOf.
        String query = "SELECT 1 FROM " + tableName + " WHERE " + nameColumn + " = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name)});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                nameColumn + " TEXT," +
                timeColumn + " TEXT," +
                timerDataColumn + " INTERGER," +
                createdTimeColumn + " TEXT," +
                favoriteColumn + " TEXT," +
                musicUriColumn + " TEXT" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // TRANSACTION을 이용해서 데이터베이스 업그레이드 작업을 수행하자.
            sqLiteDatabase.beginTransaction();
            // Databases created at version 1 lack the favorite and music columns. Adding them at
            // the end keeps the positional reads in getAllTimers aligned with a fresh onCreate
            // table.
            if (oldVersion < 2) {
                // ALTER TABLE을 이용해서 데이터를 추가하자!
                sqLiteDatabase.execSQL("ALTER TABLE " + tableName + " ADD COLUMN data_favorite TEXT;");
                sqLiteDatabase.execSQL("ALTER TABLE " + tableName + " ADD COLUMN music_uri TEXT;");
            }
                sqLiteDatabase.setTransactionSuccessful();
        } catch (IllegalStateException ex) {

        } finally {

            // If setTransactionSuccessful was not reached, for example after an
            // IllegalStateException, ending the transaction rolls the ALTERs back.
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Removes every row with this name and then closes the handle the caller passed in.
     */
    public void deleteByName(SQLiteDatabase db, String name) {
        db.delete(tableName, "name" + " = ?",new String[]{String.valueOf(name)});
        db.close();
    }

    public int saveTimer(TimerData data) {
        int result = 0;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(nameColumn, data.getName());
        values.put(timeColumn, data.getTime());
        values.put(timerDataColumn, data.getCount());
        values.put(createdTimeColumn, data.getCreatedTime());
        values.put(favoriteColumn, String.valueOf(data.getFavorite()));
        values.put(musicUriColumn, data.getTickTockUri());


        // A name that still equals originalName skips the check, so an unchanged timer can be
        // saved over its own row. For example, renaming "Tea" to "Egg" while "Egg" exists shows a
        // toast and returns 0 without any update.
        if (!data.getName().equals(originalName)) {
            if (hasName(db, data.getName())) {
                Toast.makeText(context, data.getName() + " " + context.getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
                duplicateFound = true;
            } else {
                result = db.update(tableName, values, createdTimeColumn + " = ?", new String[]{String.valueOf(data.getCreatedTime())});
                db.close();
                duplicateFound = false;
            }
        } else {
            result = db.update(tableName, values, createdTimeColumn + " = ?", new String[]{String.valueOf(data.getCreatedTime())});
            db.close();
            duplicateFound = false;
        }
        return result;
    }
}
