/*
 * Opens the videos database through SQLiteOpenHelper and keeps a process-wide cache that maps
 * category paths to image paths. The cache is static, is filled once from the categories table on
 * first use, and is then kept current by saveCategoryImage, which writes both the row and the map.
 * getCategoryImage and saveCategoryImage hold the map's monitor while loading, so the first load
 * and later writes do not interleave. getLoadedCategoryImage reads only what is already cached and
 * never touches the database.
 */
package com.welrera.android.cardboard.player360.videos.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrera.android.util.Log;

import java.util.HashMap;

public class VideosDBHelper extends SQLiteOpenHelper{
    private static final String TAG = "VideosDBHelper";

    /**
     * Static and never reset, so once any helper has loaded, no other helper instance reloads the
     * table.
     */
    private static boolean categoryImagePathsLoaded = false;

    public static final Object syncLock = new Object();

    private static final HashMap<String, String> categoryImagePaths = new HashMap<>();

    public VideosDBHelper(Context context){
        super(context, VideosContract.DATABASE_NAME, null, VideosContract.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(VideosContract.VideoEntry.CREATE_TABLE);
        db.execSQL(VideosContract.CategoryEntry.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The versions are ignored: any version change drops both tables with their data and
        // rebuilds them through onCreate.
        db.execSQL(VideosContract.VideoEntry.DELETE_TABLE);
        db.execSQL(VideosContract.CategoryEntry.DELETE_TABLE);
        onCreate(db);
    }

    /**
     * Not synchronized itself; both callers in this class run it inside
     * synchronized(categoryImagePaths). Each row puts category to image path, so with duplicate
     * categories the later row wins, and an empty table leaves the map empty but still marked
     * loaded.
     */
    public void loadCategoryImages(){
            if(!categoryImagePathsLoaded){
                Log.d(TAG, "Loading category images");
                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.query(VideosContract.CategoryEntry.TABLE_NAME, VideosContract.CategoryEntry.COLUMN_NAMES,
                        null, null, null, null, null);
                try{
                    if(cursor.moveToFirst()){
                        while(!cursor.isAfterLast()){
                            Log.d(TAG, "Loaded category "+cursor.getString(cursor.getColumnIndex(VideosContract.CategoryEntry.COLUMN_NAME_CATEGORY_PATH))+" with image path "+cursor.getString(cursor.getColumnIndex(VideosContract.CategoryEntry.COLUMN_NAME_IMAGE_PATH)));
                            categoryImagePaths.put(cursor.getString(cursor.getColumnIndex(VideosContract.CategoryEntry.COLUMN_NAME_CATEGORY_PATH)),
                                    cursor.getString(cursor.getColumnIndex(VideosContract.CategoryEntry.COLUMN_NAME_IMAGE_PATH)));
                            cursor.moveToNext();
                        }
                    }
                } finally {
                    // Set in finally, so a read that fails is not retried, and any rows put before
                    // the failure stay cached.
                    categoryImagePathsLoaded = true;
                    cursor.close();
                }
            }
    }

    public String getCategoryImage(String category){
        synchronized (categoryImagePaths){
            loadCategoryImages();
            // An unknown category yields "" rather than null, but a category stored with a null
            // image path yields null because containsKey is true.
            if(categoryImagePaths.containsKey(category))
                return categoryImagePaths.get(category);
            else
                return "";
        }
    }

    /**
     * Never loads, so before any helper instance has loaded it returns "" for every category.
     */
    public static String getLoadedCategoryImage(String category){
        synchronized (categoryImagePaths){
            if(categoryImagePaths.containsKey(category))
                return categoryImagePaths.get(category);
            else
                return "";
        }
    }

    public void saveCategoryImage(String category, String path){
        synchronized (categoryImagePaths){
            loadCategoryImages();
            ContentValues values = new ContentValues();
            values.put(VideosContract.CategoryEntry.COLUMN_NAME_IMAGE_PATH, path);
            // Update or insert is chosen from the cache, which mirrors the table because it was
            // loaded just above. If insertOrThrow throws, the put below is skipped and the map
            // stays unchanged.
            if(categoryImagePaths.containsKey(category)){
                getWritableDatabase().update(VideosContract.CategoryEntry.TABLE_NAME, values,
                        VideosContract.CategoryEntry.COLUMN_NAME_CATEGORY_PATH +" = ?", new String[]{category});
            } else{
                values.put(VideosContract.CategoryEntry.COLUMN_NAME_CATEGORY_PATH, category);
                getWritableDatabase().insertOrThrow(VideosContract.CategoryEntry.TABLE_NAME, null, values);
            }
            categoryImagePaths.put(category, path);
        }
    }
}
