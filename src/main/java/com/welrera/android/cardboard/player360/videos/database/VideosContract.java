/*
 * Defines the schema of the SQLite videos database: its file name and version and, for each of two
 * tables, the table name, column names, a CREATE statement, a DROP statement and the column
 * projection used for queries. The version feeds VideosDBHelper, whose upgrade drops and recreates
 * both tables. The nested Format class lists the display format codes a video row may hold and
 * maps any other value to the 2D 360 code.
 */
package com.welrera.android.cardboard.player360.videos.database;

import android.provider.BaseColumns;

public class VideosContract {
    public static final String DATABASE_NAME = "videos.db";
    /**
     * Changing this number makes VideosDBHelper.onUpgrade drop both tables and rebuild them, so
     * every stored row is lost.
     */
    public static final int DATABASE_VERSION = 7;

    /**
     * Only holds constants, so it is never instantiated.
     */
    private VideosContract(){}

    /**
     * The leading space lets the type be appended straight after a column name.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /* Inner class that defines the table contents */
    public static class CategoryEntry implements BaseColumns {
        public static final String TABLE_NAME = "categories";
        public static final String COLUMN_NAME_IMAGE_PATH = "img_path";
        public static final String COLUMN_NAME_CATEGORY_PATH = "category";
        public static final String INDEX_CATEGORY = "index_category";

        /**
         * The string joins the table definition and an index on the category column, separated by
         * semicolons.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                COLUMN_NAME_CATEGORY_PATH + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_IMAGE_PATH + TEXT_TYPE +
                "); " +
                "CREATE INDEX "+ INDEX_CATEGORY +" ON "+ TABLE_NAME +"("+ COLUMN_NAME_CATEGORY_PATH +"); ";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * loadCategoryImages passes this projection to query and then finds each column by name,
         * so the order here does not matter to it.
         */
        public final static String[] COLUMN_NAMES = {
                _ID,
                COLUMN_NAME_IMAGE_PATH,
                COLUMN_NAME_CATEGORY_PATH
        };
    }

    public static class VideoEntry implements BaseColumns {
        public static final String TABLE_NAME = "videos";
        public static final String COLUMN_NAME_ID ="video_id";
        public static final String COLUMN_NAME_CATEGORY ="category";
        public static final String COLUMN_NAME_PATH = "video_path";
        public static final String COLUMN_NAME_IMAGE_PATH = "img_path";
        public static final String COLUMN_NAME_VIDEO_DOWNLOAD_ID = "download_id";
        public static final String COLUMN_NAME_DISPLAY_FORMAT = "video_display_format";
        public static final String COLUMN_NAME_VIDEO_TAG="video_tag";
        public static final String INDEX_CATEGORY = "index_category";

        /**
         * _ID is the row key, while video_id is a separate integer column; the download id is
         * stored as text.
         */
        public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                COLUMN_NAME_ID + " INTEGER" + COMMA_SEP +
                COLUMN_NAME_CATEGORY + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_PATH + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_IMAGE_PATH + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_VIDEO_DOWNLOAD_ID + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_DISPLAY_FORMAT + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_VIDEO_TAG + TEXT_TYPE +
                "); " +
                "CREATE INDEX " + INDEX_CATEGORY + " ON " + TABLE_NAME + "(" + COLUMN_NAME_CATEGORY + "); ";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * The display format comes before the download id here, the reverse of the CREATE order,
         * so a column position taken from one does not apply to the other.
         */
        public final static String[] COLUMN_NAMES = {
                _ID,
                COLUMN_NAME_ID,
                COLUMN_NAME_CATEGORY,
                COLUMN_NAME_PATH,
                COLUMN_NAME_IMAGE_PATH,
                COLUMN_NAME_DISPLAY_FORMAT,
                COLUMN_NAME_VIDEO_DOWNLOAD_ID,
                COLUMN_NAME_VIDEO_TAG
        };

        public static class Format{
            public static final String FORMAT_2D_180 = "2D180";
            public static final String FORMAT_3D_180 = "3D180";
            public static final String FORMAT_2D_360 = "2D360";
            public static final String FORMAT_3D_360 = "3D360";
            public static final String FORMAT_3D_180_EQUI = "3D180E";
            /**
             * Returns the argument unchanged only on an exact, case-sensitive match with one of
             * the five codes; null, "2d360" or "3D360E" all come back as "2D360".
             */
            public static String getValidDisplayFormat(String format){
                return format != null && (format.equals(FORMAT_2D_180) || format.equals(FORMAT_3D_180) ||
                        format.equals(FORMAT_2D_360) || format.equals(FORMAT_3D_360) ||
                        format.equals(FORMAT_3D_180_EQUI)) ? format : FORMAT_2D_360;
            }
        }
    }
}
