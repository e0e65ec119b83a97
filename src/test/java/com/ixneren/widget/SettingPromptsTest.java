/*
 * Checks the network and GPS prompts under Robolectric. Building the map screen with no network
 * and GPS off must show a toast and the network prompt, and each prompt's buttons must start the
 * right settings or map screen. Each prompt is read with getLatestAlertDialog() right after the
 * step that shows it, and started intents are taken one at a time from the host's shadow.
 */
package com.ixneren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.main.IxneRenActivity;

/** The network and GPS prompts, built by their constructors over another screen. */
public class SettingPromptsTest extends AppTestBase {

    @Test
    public void mapStartWithoutNetworkOrGpsSaysSoAndOffersTheNetworkSettings() {
        // Both states are set before the activity is built, because the toast and prompt checked
        // below must already exist once setup() returns.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        IxneRenActivity map = Robolectric.buildActivity(IxneRenActivity.class).setup().get();

        assertEquals(map.getString(R.string.mytrack_gps_is_disable), ShadowToast.getTextOfLatestToast());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.dialog_str_openNetwork_title), shadowOf(prompt).getTitle().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(map).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        // Masking keeps only the new-task bit, so other flags may be set too; for flags 0x14000000
        // the mask gives 0x10000000 and the check passes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void cancellingTheNetworkPromptReturnsToTheMapOnlyFromSignin() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The constructor alone shows the prompt over screen.
        new WifiGPRSSettingActivity(screen, "");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // getNextStartedActivity() removes what it returns, so null here means cancelling with ""
        // started nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());

        new WifiGPRSSettingActivity(screen, "signin");
        // getLatestAlertDialog() now gives this second prompt, not the one already cancelled.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(IxneRenActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpsPromptSettingsButtonOpensTheLocationSourceSettings() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new GpsSettingActivity(screen);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dialog_str_openGPS_title), shadowOf(prompt).getTitle().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
