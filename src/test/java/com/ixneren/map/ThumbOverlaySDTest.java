/*
 * Builds the map on a set of local photos and checks how ThumbOverlaySD groups them into pins and
 * fills the gallery. startMapOnLocalPhotos writes each photo's thumbnail, preview and full file
 * under the capture folder and stores a row per photo. It then switches the map to layer 0 and
 * waits for the card to be read. pins() and the static ThumbOverlaySD.galleryThumbPath then expose
 * the result, and the grouping follows the zoom level, which the zoom buttons change.
 */
package com.ixneren.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Gallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.widget.SDPhotoPreviewActivity;
import com.mapabc.mapapi.GeoPoint;

/** Local photos on the map (layer 0): pins grouped by zoom and the gallery of a tapped pin. */
public class ThumbOverlaySDTest extends AppTestBase {

    private static final String CAPTURE = Init.sdcardDir + "/ixneren/capture/";

    @Test
    public void tappingAPinShowsItsGroupInTheGalleryAndAThumbnailOpensThePreview() throws Exception {
        // a and b lie 0.0001 apart and share a pin at the start zoom, while c, about 0.0058
        // further north, gets its own, hence two pins.
        IxneRenActivity map = startMapOnLocalPhotos("a.jpg", 39.9042, 116.4074, "b.jpg", 39.9043, 116.4075,
                "c.jpg", 39.9100, 116.4074);
        assertEquals(2, pins().size());

        tapMap(new GeoPoint(39904200, 116407400));
        // The gallery is filled when the map is drawn, so one offscreen draw follows the tap.
        drawMap();
        Gallery gallery = (Gallery) map.findViewById(R.id.gallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(2, gallery.getAdapter().getCount());
        // A set is compared because the order of the group's paths is not checked.
        assertEquals(Set.of(CAPTURE + ".thumb/thumb_a.jpg", CAPTURE + ".thumb/thumb_b.jpg"),
                Set.copyOf(ThumbOverlaySD.galleryThumbPath));

        gallery.performItemClick(null, 1, 1);
        Intent preview = shadowOf(map).getNextStartedActivity();
        assertEquals(SDPhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("gallery", preview.getStringExtra("flag"));
        assertEquals(1, preview.getIntExtra("galleryPosition", -1));
        String thumb = ThumbOverlaySD.galleryThumbPath.get(1);
        assertEquals(thumb, preview.getStringExtra("photoThumbPath"));
        // The photo path is the thumbnail path with .thumb/thumb_ swapped for photo/. For example,
        // CAPTURE + .thumb/thumb_b.jpg becomes CAPTURE + photo/b.jpg, the file write() made.
        assertEquals(thumb.replace(".thumb/thumb_", "photo/"), preview.getStringExtra("photoPath"));

        // A tap near the lower left corner, away from every pin, hides the gallery and empties the
        // path list.
        tapMap(IxneRenActivity.mapView.getProjection().fromPixels(5, IxneRenActivity.mapView.getHeight() - 40));
        assertEquals(View.INVISIBLE, gallery.getVisibility());
        assertTrue(ThumbOverlaySD.galleryThumbPath.isEmpty());
    }

    @Test
    public void zoomTenGroupsPhotosUpTo0_0192ApartAndZoomElevenSplitsThem() throws Exception {
        // The two photos are 0.015 apart in latitude, so at the start zoom they get separate pins.
        IxneRenActivity map = startMapOnLocalPhotos("p.jpg", 39.9042, 116.4074, "q.jpg", 39.9192, 116.4074);
        assertEquals(2, pins().size());
        // Six steps out reach zoom 10, so the map opens at zoom 16.
        for (int i = 0; i < 6; i++) {
            tap(map.findViewById(R.id.zoom_reduce_control), 1, 1);
        }
        assertEquals(10, IxneRenActivity.mapView.getZoomLevel());
        assertEquals(1, pins().size());
        tapMap(new GeoPoint(39904200, 116407400));
        assertEquals(2, ThumbOverlaySD.galleryThumbPath.size());

        tap(map.findViewById(R.id.zoom_add_control), 1, 1);
        assertEquals(11, IxneRenActivity.mapView.getZoomLevel());
        assertEquals(2, pins().size());
    }

    /** The map with these photos (name, lat, lon, ...) in the table, switched to layer 0. */
    private static IxneRenActivity startMapOnLocalPhotos(Object... photos) throws IOException {
        IxneRenActivity map = Robolectric.buildActivity(IxneRenActivity.class).setup().get();
        layOut(map.getWindow().getDecorView());
        // Waits for the start-up load before any row is added, and the wait after the layer switch
        // covers the load that shows the new rows.
        waitForSdLoad();
        ImageAdapter db = new ImageAdapter(context()).open();
        for (int i = 0; i < photos.length; i += 3) {
            String name = (String) photos[i];
            // Arguments come in triples of name, latitude and longitude, and both numbers must be
            // written as doubles because the casts throw ClassCastException otherwise. The
            // longitude (i + 2) is passed ahead of the latitude (i + 1).
            db.createPhoto(0, (Double) photos[i + 2], (Double) photos[i + 1], 10.0, write(".thumb/thumb_" + name),
                    CAPTURE + ".minithumb/minithumb_" + name, write(".preview/prethumb_" + name),
                    write("photo/" + name), name, "addr", "trip", 0, "", "alice", "1", 0, "", "", 0);
        }
        db.close();
        tap(map.findViewById(R.id.layer_control), 1, 1);
        AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(layers).clickOnItem(0);
        layers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSdLoad();
        return map;
    }

    private static String write(String path) throws IOException {
        // Only writes the file, so the capture subfolders must already exist or FileOutputStream
        // throws. The minithumb path above is stored but never written.
        try (FileOutputStream out = new FileOutputStream(CAPTURE + path)) {
            out.write(new byte[] {1, 2, 3});
        }
        return CAPTURE + path;
    }

    private static ThumbOverlaySD pins() {
        List<?> overlays = IxneRenActivity.mapView.getOverlays();
        // Exactly one overlay is expected, and the tests use its size as the number of pins.
        assertEquals(1, overlays.size());
        return (ThumbOverlaySD) overlays.get(0);
    }

    private static void drawMap() {
        IxneRenActivity.mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }
}
