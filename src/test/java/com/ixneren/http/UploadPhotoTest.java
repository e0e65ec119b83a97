/*
 * Drives UploadPhoto.addPhoto with the columns of the local image table's not-uploaded row, checks
 * what the server from the base class stored, then queries SearchImage around the photo.
 * storePhoto writes four real JPEGs under the capture folders and inserts the row. uploadFirstRow
 * reads that row back through getUnUploadPhoto and hands its columns to addPhoto.
 * UploadPhoto.uploadEndState is static, so it is read right after each upload.
 */
package com.ixneren.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import android.database.Cursor;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.ixneren.AppTestBase;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.init.Init;
import com.mapabc.mapapi.GeoPoint;

/** A photo of the local table uploaded by UploadPhoto, then found by SearchImage around its position. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPhotoTest extends AppTestBase {

    private static final String CAPTURE = Init.sdcardDir + "/ixneren/capture/";
    private static final String NAME = "12-03-05 14;22;10.jpg";

    @Test
    public void aPhotoUploadedFromItsTableRowIsFoundNearItsPositionAndNotFarAway() throws Exception {
        signIn("alice");
        storePhoto(39.9042, 116.4074);

        UploadPhoto upload = new UploadPhoto();
        uploadFirstRow(upload);

        // 1 marks a completed upload; the failing cases in the second test leave -1.
        assertEquals(1, UploadPhoto.uploadEndState);
        int id = Integer.parseInt(upload.getServerPhotoID());
        Map<String, String> kept = server.photo(id);
        assertEquals("true", kept.get("uploaded"));
        assertEquals(NAME, kept.get("picname"));
        assertEquals("alice", kept.get("aliasname"));
        assertEquals("trip", kept.get("gallery"));
        assertEquals("1", kept.get("category"));
        // The original, preview and thumb each arrive byte for byte under their own kind. The
        // minithumb is not compared, though the second test shows its absence fails the upload.
        assertArrayEquals(Files.readAllBytes(new File(CAPTURE + "photo/" + NAME).toPath()), server.file(id, "original"));
        assertArrayEquals(Files.readAllBytes(new File(CAPTURE + ".preview/prethumb_" + NAME).toPath()), server.file(id, "preview"));
        assertArrayEquals(Files.readAllBytes(new File(CAPTURE + ".thumb/thumb_" + NAME).toPath()), server.file(id, "thumb"));

        SearchImage search = new SearchImage();
        // Longitude comes before latitude. The query point lies 0.0006 degrees of longitude and
        // 0.0008 of latitude from the photo and finds it. The same query one degree east, at
        // 117.4074, finds nothing and leaves the id list empty.
        assertTrue(search.search("116.4080", "39.9050", "16", null, "6", null, ""));
        assertEquals(List.of(String.valueOf(id)), search.getPhotoID());
        // Positions come back as GeoPoints in millionths of a degree: 39.9042, 116.4074 becomes
        // 39904200, 116407400.
        assertEquals(List.of(new GeoPoint(39904200, 116407400)), search.getPointList());
        assertFalse(search.search("117.4074", "39.9042", "16", null, "6", null, ""));
        assertTrue(search.getPhotoID().isEmpty());
    }

    @Test
    public void withoutASessionOrWithAFileMissingTheUploadFailsAndNothingIsFound() throws Exception {
        // Uploading before any sign-in ends with -1, and the server holds no photo record at all.
        storePhoto(39.9042, 116.4074);
        uploadFirstRow(new UploadPhoto());
        assertEquals(-1, UploadPhoto.uploadEndState);
        assertTrue(server.photoIds().isEmpty());

        signIn("alice");
        // Without the minithumb the upload fails after the server has already created the record.
        // That record stays with uploaded false and is never returned by the search.
        new File(CAPTURE + ".minithumb/minithumb_" + NAME).delete();
        uploadFirstRow(new UploadPhoto());
        assertEquals(-1, UploadPhoto.uploadEndState);
        assertEquals("false", server.photo(server.photoIds().get(0)).get("uploaded"));
        assertFalse(new SearchImage().search("116.4074", "39.9042", "16", null, "6", null, ""));

        // With the server stopped, search reports false rather than throwing.
        server.stop();
        assertFalse(new SearchImage().search("116.4074", "39.9042", "16", null, "6", null, ""));
    }

    /** The photo manager's upload: the not-uploaded row's paths and fields handed to addPhoto. */
    private void uploadFirstRow(UploadPhoto upload) {
        ImageAdapter db = new ImageAdapter(context()).open();
        Cursor row = db.getUnUploadPhoto();
        row.moveToFirst();
        // Columns 8, 7, 5 and 6 hold the photo, preview, thumb and minithumb paths as storePhoto
        // wrote them. Columns 3 and 2 hold latitude and longitude, passed on as strings.
        upload.addPhoto(row.getString(8), row.getString(7), row.getString(5), row.getString(6), row.getString(12),
                String.valueOf(row.getDouble(3)), String.valueOf(row.getDouble(2)), row.getString(11),
                row.getString(10), row.getString(15), row.getString(14), "0");
        row.close();
        db.close();
    }

    /** A captured photo: its four JPEG files and its `image` row (state 0). */
    private static void storePhoto(double lat, double lon) {
        ImageAdapter db = new ImageAdapter(context()).open();
        // createPhoto takes longitude before latitude, then the thumb, minithumb, preview and
        // photo paths. Each is a real JPEG written by writeJpeg, whose result is stored as the
        // path.
        db.createPhoto(0, lon, lat, 10.0, writeJpeg(CAPTURE + ".thumb/thumb_" + NAME, 80, 60),
                writeJpeg(CAPTURE + ".minithumb/minithumb_" + NAME, 80, 60), writeJpeg(CAPTURE + ".preview/prethumb_" + NAME, 320, 240),
                writeJpeg(CAPTURE + "photo/" + NAME, 640, 480), NAME, "Beijing", "trip", 0, "lunch", "alice", "1", 0, "", "", 0);
        db.close();
    }
}
