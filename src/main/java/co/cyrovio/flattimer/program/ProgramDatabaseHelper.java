/*
 * Stores timer programs in one SQLite table of id, name, data and favorite columns and converts
 * rows to and from TimerSummary objects. Writes go through saveProgram, which either updates a row
 * by its id or inserts a row only when no row has the same name, depending on the flag fixed at
 * construction; insertAll repeats it for each item. loadAll reads every row back by column
 * position, so the column order built in onCreate and extended in onUpgrade must hold. Each public
 * method opens its own database handle, and deleteByName closes the handle its caller passes in.
 */
package co.cyrovio.flattimer.program;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ProgramDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this above an installed version runs onUpgrade; databases below 3 get the favorite
     * column added there.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "listTimerProgram";

    final String tableName = "mytable";
    final String idColumn = "_id"; // id
    final String nameColumn = "name"; // name
    final String dataColumn = "timerprogram_data"; // data
    /**
     * Favorites are stored as the text "true" or "false" from String.valueOf; loadAll parses them
     * with Boolean.parseBoolean, so null or any other text reads back as false.
     */
    final String favoriteColumn = "data_favorite"; // favorite

    Context context;
    /**
     * Fixed per instance: true makes saveProgram update the row matching the id, false makes it
     * insert only when the name is absent.
     */
    boolean updateExisting;

    public ProgramDatabaseHelper(Context context, boolean update) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.updateExisting = update;
    }

    public void insertAll(List<TimerSummary> timerSummaries) {
        for (int i = 0; i < timerSummaries.size(); i++) {
            this.saveProgram(timerSummaries.get(i));
        }
    }

    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, null, null);
        db.close();
    }

    public void saveProgram(TimerSummary timerSummary) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(nameColumn, timerSummary.getName());
        values.put(dataColumn, timerSummary.getData());
        values.put(favoriteColumn, String.valueOf(timerSummary.getFavorite()));
        // A null number is left out so AUTOINCREMENT picks the id on insert; any non-null number,
        // including 0, is written as the row id as given.
        if (timerSummary.getNumber() != null) values.put(idColumn, timerSummary.getNumber());

        // The update path ignores the values built above, because updateProgram builds its own and
        // opens its own handle.
        if (updateExisting) {
            this.updateProgram(timerSummary);
            db.close();
        } else {
            // Names act as the key for inserts: a program whose name is already stored is skipped
            // without notice, so insertAll over an existing list adds only the new names.
            if (!existsByName(db, timerSummary.getName())) {
                db.insert(tableName, null, values);
                db.close();
            }
        }

    }

    public List<TimerSummary> loadAll() {
        List<TimerSummary> programs = new ArrayList<>();
        String selectQuery = "SELECT  * FROM "+ tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // Columns are read by position, 0 id, 1 name, 2 data, 3 favorite, which matches
                // onCreate and the column onUpgrade appends at the end.
                Integer number = cursor.getInt(0);
                String name = cursor.getString(1);
                String data = cursor.getString(2);
                String favorite = cursor.getString(3);

                TimerSummary summary = new TimerSummary();

                summary.setNumber(number);
                summary.setName(name);
                summary.setData(data);
                summary.setFavorite(Boolean.parseBoolean(favorite));
                programs.add(summary);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return programs;
    }

    public boolean existsByName(SQLiteDatabase db, String name) {
        // Selects a constant for each matching row, so only the row count matters; the caller's
        // handle stays open.
        String query = "SELECT 0 FROM "+ tableName + " WHERE "+ nameColumn + " = ?";
        // String.valueOf turns a null name into the text "null", so a null name matches rows
        // stored under that text.
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(name) });
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Removes every row carrying the name, not just one, and closes the passed handle, so the
     * caller must not use it afterwards.
     */
    public void deleteByName(SQLiteDatabase db, String name){
        String table = tableName;
        String whereClause = nameColumn + " = ?";
        String[] whereArgs = {String.valueOf(name)};
        db.delete(table, whereClause, whereArgs);
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TIMER_PROGRAM_TABLE = "CREATE TABLE " + tableName + "("
                + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + nameColumn + " TEXT,"
                + dataColumn + " TEXT,"
                + favoriteColumn + " TEXT"
                + ")";
        db.execSQL(CREATE_TIMER_PROGRAM_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.beginTransaction();

            // The ALTER appends the favorite column last, keeping loadAll's positional reads valid
            // for upgraded tables.
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE "+ tableName + " ADD COLUMN " + favoriteColumn + " TEXT;" );
            }

            // Marking success is what lets endTransaction commit; an IllegalStateException skips
            // this line, so endTransaction rolls the change back.
            db.setTransactionSuccessful();
        } catch (IllegalStateException ignored) {
            // do nothing
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Matches the row by the summary's number and overwrites all four columns; the result is the
     * number of rows changed, 0 when no row has that id.
     */
    public int updateProgram(TimerSummary timerSummary) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(idColumn, timerSummary.getNumber());
        values.put(nameColumn, timerSummary.getName());
        values.put(dataColumn, timerSummary.getData());
        values.put(favoriteColumn, String.valueOf(timerSummary.getFavorite()));

        int update = db.update(tableName, values, idColumn + " = ?",
                new String[] { String.valueOf(timerSummary.getNumber()) });
        db.close();
        return update;
    }

}
