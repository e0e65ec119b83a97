/*
 * Checks InputActivity's import of photos from the input folder. Rows of the tracks table name
 * each photo and carry its latitude and longitude as degree, minute and second strings. track
 * writes such rows, and the activity is created and left to finish on its own. The test then
 * inspects the image table's not-uploaded row and the files it points to. Tracks rows that were
 * imported are removed; a row whose photo is absent stays.
 */
package com.ixneren.inputtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import com.ixneren.AppTestBase;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.adapter.TracksAdapter;
import com.ixneren.init.Init;

/** Photos in /ixneren/input named by `tracks` rows become local photos. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputActivityTest extends AppTestBase {

    /**
     * Imported files land flat in this one folder under prefixes, e.g. old.jpg, prethumb_old.jpg,
     * minithumb_old.jpg and thumb_old.jpg.
     */
    private static final String CAPTURE = Init.sdcardDir + Init.captureFolder;

    @Test
    public void importsThePhotosOfTheTracksRowsFromTheInputFolder() {
        new File(CAPTURE).mkdirs();   // the app's folders, as the map creates them
        writeJpeg(Init.sdcardDir + Init.inputPhotoFolder + "old.jpg", 1280, 960);
        // The strings read as degrees, minutes<seconds>: 39 + 54/60 + 30/3600 = 39.908333… and 116
        // + 23/60 + 30/3600 = 116.391666…. They are stored cut to six decimals, as the 1e-9 checks
        // show.
        track("old.jpg", "39, 54<30>N", "116, 23<30>E");

        InputActivity input;
        synchronized (InputActivity.class) {  // an import still running: the new screen comes up and waits
            input = Robolectric.buildActivity(InputActivity.class).create().get();
            assertFalse(input.isFinishing());
        }
        // The activity finishes itself once the import is done, so isFinishing serves as the
        // completion signal.
        waitUntil("the import", input::isFinishing);

        ImageAdapter images = new ImageAdapter(context()).open();
        try (Cursor row = images.getUnUploadPhoto()) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // Column 2 holds the longitude and column 3 the latitude.
            assertEquals(116.391666, row.getDouble(2), 1e-9);
            assertEquals(39.908333, row.getDouble(3), 1e-9);
            assertEquals("old.jpg", row.getString(9));
            // An imported row gets fixed values: a set text in column 16, the address "." in
            // column 10 and 0 in column 13.
            assertEquals("过客 | . | 0", row.getString(16) + " |" + row.getString(10) + " | " + row.getInt(13));
            // A 1280x960 photo is stored at 800x600; the preview is 320x240 and both thumbs are
            // 80x60.
            assertEquals(CAPTURE + "old.jpg 800x600", image(row.getString(8)));
            assertEquals(CAPTURE + "prethumb_old.jpg 320x240", image(row.getString(7)));
            assertEquals(CAPTURE + "minithumb_old.jpg 80x60", image(row.getString(6)));
            assertEquals(CAPTURE + "thumb_old.jpg 80x60", image(row.getString(5)));
        }
        images.close();
        assertEquals(0, tracksLeft());
    }

    @Test
    public void narrowPhotoKeepsItsSizeAndWestOrSouthIsNegative() {
        new File(CAPTURE).mkdirs();
        writeJpeg(Init.sdcardDir + Init.inputPhotoFolder + "small.jpg", 640, 480);
        // S and W make the value negative: 33 + 52/60 + 4/3600 = 33.867777… is stored as
        // -33.867777, and 151 + 12/60 + 36/3600 = 151.21 as -151.21.
        track("small.jpg", "33, 52<4>S", "151, 12<36>W");

        InputActivity input = Robolectric.buildActivity(InputActivity.class).create().get();
        waitUntil("the import", input::isFinishing);

        ImageAdapter images = new ImageAdapter(context()).open();
        try (Cursor row = images.getUnUploadPhoto()) {
            row.moveToFirst();
            assertEquals(-151.21, row.getDouble(2), 1e-9);
            assertEquals(-33.867777, row.getDouble(3), 1e-9);
            // A 640x480 photo is stored at its own size.
            assertEquals(CAPTURE + "small.jpg 640x480", image(row.getString(8)));
        }
        images.close();
    }

    @Test
    public void aRowWithoutItsPhotoIsSkippedAndSecondsOnlyCoordinatesStayNearTheDegree() {
        new File(CAPTURE).mkdirs();
        // lost.jpg has a row but no file; it is skipped without stopping the import of the next
        // row.
        track("lost.jpg", "39, 54<30>N", "116, 23<30>E");
        writeJpeg(Init.sdcardDir + Init.inputPhotoFolder + "near.jpg", 640, 480);
        // With zero minutes only the seconds are added: 39 + 3/3600 = 39.000833 and 116 + 3/3600 =
        // 116.000833.
        track("near.jpg", "39, 0<3>N", "116, 0<3>E");

        InputActivity input = Robolectric.buildActivity(InputActivity.class).create().get();
        waitUntil("the import", input::isFinishing);

        ImageAdapter images = new ImageAdapter(context()).open();
        try (Cursor row = images.getUnUploadPhoto()) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("near.jpg 116.000833 39.000833", row.getString(9) + " " + row.getDouble(2) + " " + row.getDouble(3));
        }
        images.close();
        // The row left over is the skipped lost.jpg row; the imported one was removed.
        assertEquals(1, tracksLeft());
    }

    /** A tracks row as the old database left it: name, latitude (col 6), longitude (col 9). */
    private static void track(String name, String latitude, String longitude) {
        // createTrack sets only the name. The two coordinate columns are then overwritten directly
        // through a DB_helper inner-class instance, after the adapter is closed.
        TracksAdapter tracks = new TracksAdapter(context()).open();
        long id = tracks.createTrack(name, "");
        tracks.close();
        SQLiteDatabase db = tracks.new DB_helper(context()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TracksAdapter.CREATED_DATE, latitude);
        values.put(TracksAdapter.UPDATE_DATE, longitude);
        db.update(TracksAdapter.TABLE_NAME_TRACKS, values, TracksAdapter.ID + "=" + id, null);
        db.close();
    }

    private static int tracksLeft() {
        TracksAdapter tracks = new TracksAdapter(context()).open();
        try (Cursor c = tracks.getAllTracks()) {
            return c.getCount();
        } finally {
            tracks.close();
        }
    }

    /** "path WxH" of an image file on the card (the path alone when it is no image). */
    private static String image(String path) {
        // inJustDecodeBounds reads only the header. A file that cannot be decoded leaves outWidth
        // non-positive, so only the path is returned and a failed assertion shows which case
        // occurred.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return new File(path).getPath() + (bounds.outWidth > 0 ? " " + bounds.outWidth + "x" + bounds.outHeight : "");
    }
}
