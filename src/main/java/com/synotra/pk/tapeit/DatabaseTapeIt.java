/*
 * Wraps a SQLite database with two tables, recordings and categories, and offers insert, delete,
 * update and query methods for each. Recordings store their category id as text along with a trash
 * flag; listing recordings joins in the category name and filters on that flag. Each method opens
 * the database and runs one statement, and most of them close it afterwards. Dates are stored as
 * text in a fixed year-first layout and parsed back when recordings are read.
 */
package com.synotra.pk.tapeit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DatabaseTapeIt extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "tapeit";
    private static final String TABLE_RECORDINGS = "recordings";
    private static final String TABLE_CATEGORIES = "categories";

    /**
     * Column names are public so callers can pass them as sort columns or as the column argument
     * of updateRecording.
     */
    public static final String PK_ID = "id";
    public static final String TITLE = "title";
    public static final String DATE_TIME = "date";
    public static final String DURATION = "duration";
    public static final String FK_CATEGORY_ID = "category_id";
    /**
     * Used as given after ORDER BY.
     */
    public static final String SORT_ASC = "ASC";
    public static final String SORT_DESC = "DESC";
    public static final String FILE_PATH = "filepath";
    public static final String IS_TRASH = "is_trash";

    public static final String CATEGORY_NAME = "name";

    /**
     * Year-first, zero-padded layout, so sorting the date column as text matches time order. A
     * single shared instance does all formatting and parsing.
     */
    private static final SimpleDateFormat datetime_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public DatabaseTapeIt(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Category id is a TEXT column, and is_trash is an INTEGER holding 0 or 1.
        String CREATE_RECORDINGS_TABLE = "CREATE TABLE " + TABLE_RECORDINGS + "("
                + PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + TITLE
                + " TEXT," + DATE_TIME + " TEXT," + DURATION
                + " TEXT, " + FK_CATEGORY_ID + " TEXT, " + FILE_PATH
                + " TEXT, " + IS_TRASH + " INTEGER)";

        String CREATE_CATEGORY_TABLE = "CREATE TABLE " + TABLE_CATEGORIES + "("
                + PK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + CATEGORY_NAME
                + " TEXT)";

        db.execSQL(CREATE_RECORDINGS_TABLE);
        db.execSQL(CREATE_CATEGORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops both tables, so all stored recordings and categories are lost when the version
        // number rises.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDINGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
        // Create tables again
        onCreate(db);
    }

    /**
     * Add new recording to database
     */
    long addRecording(RecordingBean recording) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TITLE, recording.getTitle());
        // Dates go in as formatted text and are read back by getSortedRecording with the same
        // format.
        values.put(DATE_TIME, datetime_format.format(recording.getDate()));
        values.put(DURATION, recording.getDuration());
        values.put(FK_CATEGORY_ID, recording.getCategory_id());
        values.put(FILE_PATH, recording.getFile_path());
        // New recordings start outside the trash, so they appear in non-trash listings.
        values.put(IS_TRASH, 0);

        // insert returns the new row id, or -1 if the insert failed.
        long id = db.insert(TABLE_RECORDINGS, null, values);
        db.close();
        return id;
    }

    /**
     * Delete a recording from database
     */
    public long deleteRecording(RecordingBean recording) {

        SQLiteDatabase db = this.getWritableDatabase();

        // Returns the number of rows deleted: 1 for a matching id, 0 otherwise.
        long id = db.delete(TABLE_RECORDINGS, PK_ID + " = ?",
                new String[]{String.valueOf(recording.getId())});
        db.close();
        return id;
    }

    /**
     * Code to get a sorted list of all the saved recordings.
     */
    public ArrayList<RecordingBean> getSortedRecording(String column_name, String asc_desc, Boolean is_trash) {

        ArrayList<RecordingBean> recording_list = new ArrayList<RecordingBean>();

        String where_clause = "";

       // The trash listing and the normal listing are disjoint, since they filter on is_trash 1
       // and 0.
       if(is_trash){
            where_clause = IS_TRASH + " =1";
        }else{
            where_clause =IS_TRASH + " =0";
        }

        // Both tables have an id column, so the recording id and the category name are qualified.
        // column_name and asc_desc are pasted into ORDER BY as given; for example, Globals passes
        // date and DESC, which gives ORDER BY date DESC, newest first. The LEFT OUTER JOIN keeps
        // recordings whose category_id matches no category row, with a null category name.
        String selectQuery = "SELECT "+ TABLE_RECORDINGS + "." + PK_ID + ", " + TITLE + ", " + DATE_TIME + ", " + DURATION + ", "
                +"category_id, "+ TABLE_CATEGORIES + "." + CATEGORY_NAME + ", " +FILE_PATH  +" FROM "+ TABLE_RECORDINGS
                +" LEFT OUTER JOIN " + TABLE_CATEGORIES + " ON " + TABLE_RECORDINGS + "." + FK_CATEGORY_ID + "=" + TABLE_CATEGORIES + "." + PK_ID
                + " WHERE " + where_clause + " ORDER BY " + column_name + " " + asc_desc;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                RecordingBean recordings = new RecordingBean();
                // Cursor indexes follow the SELECT list: 0 id, 1 title, 2 date, 3 duration, 4
                // category_id, 5 name, 6 filepath.
                recordings.setId(cursor.getLong(0));
                recordings.setTitle(cursor.getString(1));
                // Defaults to the time of reading, which is kept only when parsing fails.
                Date date = new Date();
                try {
                    date = datetime_format.parse(cursor.getString(2));
                }catch (ParseException e){
                    // Keep the current date if the stored date can't be parsed
                }
                recordings.setDate(date);

                recordings.setDuration(cursor.getString(3));
                recordings.setCategory_id(cursor.getLong(4));

                recordings.setCategory_name(cursor.getString(5));

                recordings.setFile_path(cursor.getString(6));

                recording_list.add(recordings);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return recording_list;
    }

    /**
     * Move a recording to trash or undelete from trash
     */
    public int updateTrashRecording(RecordingBean recording, boolean isTrash) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // A boolean is stored as 1 or 0, matching the filters in getSortedRecording.
        values.put(IS_TRASH, isTrash);
        // It's a good practice to use parameter ?, instead of concatenate
        // string
        int effected_row = db.update(TABLE_RECORDINGS, values, PK_ID + "= ?",
                new String[]{String.valueOf(recording.getId())});
        db.close();
        // Here we are just returning number of effected rows
        return effected_row;
    }

    /**
     * Sets one named column of one recording to colVal as text. Returns the rows changed, which is
     * 0 if no recording has that id.
     */
    public int updateRecording(String colVal, String colName, String id) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(colName, colVal);
        int effected_row = db.update(TABLE_RECORDINGS, values, PK_ID + "= ?",
                new String[]{id});
        db.close();
        return effected_row;
    }

    // Move the recordings of one category to another category
    public int updateRecordingCategories(String cat_id, long new_cat_id){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FK_CATEGORY_ID, new_cat_id);

        // It's a good practice to use parameter ?, instead of concatenate
        // string
        int effected_row = db.update(TABLE_RECORDINGS, values, FK_CATEGORY_ID + "= ?",
                new String[]{cat_id});
        db.close();

        // Here we are just returning number of effected rows
        return effected_row;

    }

    // Code to get the count of records having same category
    public int getRecordingCount(String category_id){
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery = "select count(*) from "+ TABLE_RECORDINGS + " WHERE " + FK_CATEGORY_ID + "= ?";
        // count(*) always yields one row, so the result is 0 rather than missing when nothing
        // matches.
        Cursor cursor = db.rawQuery(countQuery, new String[] {category_id});
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    /**
     * Add new category to database
     */
    long addCategory(CategoriesBean category) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CATEGORY_NAME, category.getCategory_name());

        // Only the name is inserted; the id comes from AUTOINCREMENT and is returned, or -1 on
        // failure.
        long id = db.insert(TABLE_CATEGORIES, null, values);
        db.close();

        return id;
    }

    /**
     * Delete a category from database
     */
    public long deleteCategory(CategoriesBean categories) {

        SQLiteDatabase db = this.getWritableDatabase();

        // Removes only the category row. Recordings pointing at it keep their category_id until
        // updateRecordingCategories moves them.
        long id = db.delete(TABLE_CATEGORIES, PK_ID + " = ?",
                new String[]{String.valueOf(categories.getId())});
        db.close();
        return id;
    }

    /**
     * Code to get a sorted list of all the saved categories.
     */
    public ArrayList<CategoriesBean> getAllCategories(String asc_desc) {

        ArrayList<CategoriesBean> category_list = new ArrayList<CategoriesBean>();

        // Sorted by name in the given direction; asc_desc is pasted into the SQL as given.
        String selectQuery = "SELECT " + PK_ID + ", " + CATEGORY_NAME + " FROM "+ TABLE_CATEGORIES + " ORDER BY "+ CATEGORY_NAME + " " + asc_desc;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                CategoriesBean categories = new CategoriesBean(cursor.getLong(0), cursor.getString(1));

                category_list.add(categories);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return category_list;
    }

    /**
     * Update category to database table
     */
    public int updateCategory(CategoriesBean categories) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CATEGORY_NAME, categories.getCategory_name());
        // updating row
        return db.update(TABLE_CATEGORIES, values, PK_ID + " = ?",
                new String[]{String.valueOf(categories.getId())});
    }
}
