/*
 * Checks three data rules under Robolectric. It checks how display formats are validated, how
 * upstream numeric format ids map to formats or are rejected, and that VideosDBHelper keeps one
 * image per category and replaces it on a later save.
 */
package com.welrera.android.cardboard.player360.videos.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.welrera.android.cardboard.player360.videos.models.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidParameterException;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Test
    public void displayFormatKeepsKnownValuesAndFallsBackTo2D360() {
        for (String format : new String[]{"2D180", "3D180", "2D360", "3D360", "3D180E"})
            assertEquals(format, VideosContract.VideoEntry.Format.getValidDisplayFormat(format));
        // Matching is exact and case-sensitive, so null, empty, lowercase and partial values all
        // fall back to 2D360.
        for (String format : new String[]{null, "", "3d180", "3D"})
            assertEquals("2D360", VideosContract.VideoEntry.Format.getValidDisplayFormat(format));
    }

    @Test
    public void upstreamFormatIdsMapAndOthersAreRejected() {
        assertEquals("2D360", VideoInfo.getFormatFromUpstreamEnum(1));
        assertEquals("3D180", VideoInfo.getFormatFromUpstreamEnum(4));
        assertEquals("3D360", VideoInfo.getFormatFromUpstreamEnum(5));
        assertEquals("2D180", VideoInfo.getFormatFromUpstreamEnum(6));
        // Ids 0, 2, 3 and 7 must throw InvalidParameterException, and fail runs only if no
        // exception is thrown.
        for (int id : new int[]{0, 2, 3, 7}) {
            try {
                VideoInfo.getFormatFromUpstreamEnum(id);
                fail("format id " + id + " accepted");
            } catch (InvalidParameterException expected) {
            }
        }
    }

    @Test
    public void categoryImagesAreSavedUpdatedAndReadBack() {
        // The helper's cache is shared by the whole run, so the category is one no other test uses.
        String category = "9/" + System.nanoTime();
        VideosDBHelper helper = new VideosDBHelper(RuntimeEnvironment.getApplication());
        helper.saveCategoryImage(category, "/files/cat_a.png");
        helper.saveCategoryImage(category, "/files/cat_b.png");
        // A fresh helper returns the second path, so the later save replaced the first.
        assertEquals("/files/cat_b.png", new VideosDBHelper(RuntimeEnvironment.getApplication()).getCategoryImage(category));
        // Queries the table itself to prove that the two saves left one row, not two.
        Cursor rows = helper.getReadableDatabase().query(VideosContract.CategoryEntry.TABLE_NAME,
                new String[]{VideosContract.CategoryEntry.COLUMN_NAME_IMAGE_PATH},
                VideosContract.CategoryEntry.COLUMN_NAME_CATEGORY_PATH + " = ?", new String[]{category}, null, null, null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("/files/cat_b.png", rows.getString(0));
        rows.close();
        // An unknown category reads as an empty string, not null.
        assertEquals("", helper.getCategoryImage("unknown"));
    }
}
