/*
 * Drives the map activity's options menu the way a user would and checks where the settings and
 * idea entries lead. Each test builds the activity, picks an entry through chooseFromMenu, then
 * works the latest alert dialog through its Robolectric shadow. Clicks whose effect may be posted
 * are followed by idling the main looper before any result is read. The photo-size choice travels
 * through the static CameraControlActivity.photoSize into a newly started camera activity, and the
 * idea text ends up in the test server's feedback list.
 */
package com.ixneren.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.init.Init;
import com.ixneren.widget.CameraControlActivity;

/** The map's menu entries for the system settings and for sending an idea. */
public class SettingsAndIdeaMenuTest extends AppTestBase {

    /**
     * These must equal the item ids the map adds in onPrepareOptionsMenu, since findItem in
     * chooseFromMenu finds nothing for any other id.
     */
    private static final int MENU_ITEM_SETTING_SYS = 10;
    private static final int MENU_ITEM_IDEA = 11;

    @Test
    public void photoSizeChosenInTheSettingsIsUsedByTheCamera() {
        IxneRenActivity map = Robolectric.buildActivity(IxneRenActivity.class).setup().get();
        chooseFromMenu(map, MENU_ITEM_SETTING_SYS);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.menu_photo_setting), shadowOf(settings).getItems()[2].toString());
        // Entry 2 of the settings list is the photo setting, as the title check above proves, and
        // clicking it opens the size dialog.
        shadowOf(settings).clickOnItem(2);

        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.zuji_select_photo_size), shadowOf(sizes).getTitle().toString());
        // The size dialog lists exactly Init.photoResolution in the same order, so index 1 below
        // is that array's second entry.
        assertArrayEquals(Init.photoResolution, shadowOf(sizes).getItems());
        shadowOf(sizes).clickOnItem(1);
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button stores the choice, and idling lets anything it posted run before
        // photoSize is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CameraControlActivity.photoSize);

        // A new camera activity reads photoSize when it opens the camera, so the stored index 1
        // must come out as an 800 by 600 picture size.
        CameraControlActivity camera = Robolectric.buildActivity(CameraControlActivity.class).setup().get();
        // The camera the activity opened in onResume (Robolectric keeps no list of open cameras).
        Camera.Size size = ((Camera) ReflectionHelpers.getField(camera, "mCamera")).getParameters().getPictureSize();
        assertEquals("800x600", size.width + "x" + size.height);
    }

    @Test
    public void gpsAndNetworkEntriesOpenThePlatformSettings() {
        IxneRenActivity map = Robolectric.buildActivity(IxneRenActivity.class).setup().get();
        chooseFromMenu(map, MENU_ITEM_SETTING_SYS);
        // Entry 0 starts the location source settings and entry 1 the wireless settings, and the
        // menu is chosen again before the second click so that click works on a fresh dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
        chooseFromMenu(map, MENU_ITEM_SETTING_SYS);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
    }

    @Test
    public void ideaSentFromTheMapMenuReachesTheServer() {
        IxneRenActivity map = Robolectric.buildActivity(IxneRenActivity.class).setup().get();
        chooseFromMenu(map, MENU_ITEM_IDEA);
        AlertDialog idea = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.menu_idea), shadowOf(idea).getTitle().toString());

        ((EditText) idea.findViewById(R.id.idea_edit)).setText("  Please add a night map  ");
        idea.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Please add a night map"), server.feedback());
    }

    /** Picks an entry of the options menu as the map builds it. */
    private static void chooseFromMenu(IxneRenActivity map, int id) {
        // onPrepareOptionsMenu fills the RoboMenu with the items the real menu would get, so the
        // ids match, and onOptionsItemSelected then runs as if the item were tapped.
        RoboMenu menu = new RoboMenu(map);
        map.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        map.onOptionsItemSelected(item);
    }
}
