/*
 * Exercises the camera flow from the map to stored and uploaded photos. Each test starts the
 * location service with a fixed GPS position and opens the camera screen by touching the map's
 * camera button. It then hands the screen's jpegCallback a generated JPEG as if the shutter had
 * fired. Saving happens off the main thread and ends by starting CameraDialogActivity, whose info
 * dialog the tests then answer with its buttons. Results are checked on disk (the photo and three
 * scaled copies under the capture folder), in the image table through row, in SavePhotoTask's
 * static fields, and in the test server's record of posted photos.
 */
package com.ixneren.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.control.SavePhotoTask;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.map.MyTrack;
import com.ixneren.signin.SigninActivity;
import com.mapabc.mapapi.GeoPoint;

/** The camera jobs: a photo taken from the map, saved with its position, edited and uploaded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraControlActivityTest extends AppTestBase {

    /**
     * The photo and its copies are stored in the subfolders photo/, .thumb/, .minithumb/ and
     * .preview/ below this folder, as the size checks show.
     */
    private final File capture = new File(Init.sdcardDir, "ixneren/capture");

    @Before
    public void deviceHasAFix() {
        // This runs before every test, so MyTrack.currentGeoPoint holds a position when a photo is
        // taken.
        startLocationService();
        gpsFix(31.2304, 121.4737);
    }

    @Test
    public void photoIsSavedWithPositionAndThumbnailsThenRenamedInItsInfoDialog() throws Exception {
        GeoPoint fix = MyTrack.currentGeoPoint;
        CameraDialogActivity info = shoot(openCamera());

        String name = SavePhotoTask.createPhotoFile.getName();
        // The name is the capture second in yy-MM-dd HH;mm;ss form plus .jpg, for example
        // "12-03-05 10;00;00.jpg"; semicolons take the place of colons.
        assertTrue(name, name.matches("\\d\\d-\\d\\d-\\d\\d \\d\\d;\\d\\d;\\d\\d\\.jpg"));
        assertFalse(CameraControlActivity.savePhotoDialog.isShowing());
        // From a 160x120 shot, the photo keeps its size, thumb and minithumb are halved to 80x60,
        // and the preview is doubled to 320x240.
        assertSize(new File(capture, "photo/" + name), 160, 120);
        assertSize(new File(capture, ".thumb/thumb_" + name), 80, 60);
        assertSize(new File(capture, ".minithumb/minithumb_" + name), 80, 60);
        assertSize(new File(capture, ".preview/prethumb_" + name), 320, 240);
        ContentValues row = row(SavePhotoTask.photoID);
        // The stored latitude is the fix's microdegrees divided by 1e6: a latitudeE6 of 31230400
        // gives 31.2304. The 1e-9 delta absorbs floating-point rounding.
        assertEquals(fix.getLatitudeE6() / 1e6, row.getAsDouble(ImageAdapter.LAT), 1e-9);
        assertEquals(fix.getLongitudeE6() / 1e6, row.getAsDouble(ImageAdapter.LON), 1e-9);
        assertEquals(name, row.getAsString(ImageAdapter.NAME));
        assertEquals(new File(capture, "photo/" + name).getPath(), row.getAsString(ImageAdapter.IMAGE));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText nameField = dialog.findViewById(R.id.camera_control_photoname_edit);
        // The dialog shows the name without .jpg and with colons, so "12-03-05 10;00;00.jpg"
        // appears as "12-03-05 10:00:00".
        assertEquals(name.replace(".jpg", "").replace(';', ':'), nameField.getText().toString());
        nameField.setText("harbour");
        ((EditText) dialog.findViewById(R.id.camera_control_albumname_edit)).setText("trip");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(info.isFinishing());
        // The row is read again by its id because the rename has changed the name it was stored
        // under.
        row = row(row.getAsInteger(ImageAdapter.ID));
        assertRenamed(row, name, "harbour.jpg");
        assertEquals("harbour.jpg", row.getAsString(ImageAdapter.NAME));
        assertEquals("trip", row.getAsString(ImageAdapter.ALBUM));
        // A rename leaves the stored position untouched.
        assertEquals(fix.getLatitudeE6() / 1e6, row.getAsDouble(ImageAdapter.LAT), 1e-9);
    }

    @Test
    public void anEmptiedNameOrARenameFailingHalfWayIsRefusedOnScreenAndNothingIsRenamed() {
        CameraControlActivity camera = openCamera();
        CameraDialogActivity info = shoot(camera);
        String name = SavePhotoTask.createPhotoFile.getName();
        int id = SavePhotoTask.photoID;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.camera_control_photoname_edit)).setText("");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertMessage(R.string.camera_control_dialog_upload_savephoto_filename_notnull);
        // An empty name is refused with a message, and the info screen stays open so the user can
        // correct the name.
        assertFalse("the refusal stays on screen", info.isFinishing());
        assertTrue(new File(capture, "photo/" + name).exists());
        // The empty name created no file called ".jpg", and both the file and the row keep the
        // captured name.
        assertFalse(new File(capture, "photo/.jpg").exists());
        assertEquals(name, row(id).getAsString(ImageAdapter.NAME));

        shoot(camera);
        name = SavePhotoTask.createPhotoFile.getName();
        SavePhotoTask.thumbFileName.delete();   // the photo moves, then the thumbnail's rename fails
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.camera_control_photoname_edit)).setText("harbour");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // When renaming fails partway, the invalid-name message is shown; the photo still exists
        // under its captured name and no harbour.jpg is left behind.
        assertMessage(R.string.camera_control_dialog_upload_savephoto_filename_invalid);
        assertTrue(new File(capture, "photo/" + name).exists());
        assertFalse(new File(capture, "photo/harbour.jpg").exists());
    }

    @Test
    public void photoTakenInTheSecondOfEarlierOnesGetsItsOwnFileAndKeepsThem() {
        CameraControlActivity camera = openCamera();
        SimpleDateFormat second = new SimpleDateFormat("yy-MM-dd HH;mm;ss");
        long now = System.currentTimeMillis();
        List<File> earlier = new ArrayList<>();
        // Files named for this second and the next two make sure that the name the shot would
        // naturally get is already taken.
        for (long at = now; at < now + 3000; at += 1000) {  // photos already named for this second and the next two
            earlier.add(new File(writeJpeg(new File(capture, "photo/" + second.format(new Date(at)) + ".jpg").getPath(), 80, 60)));
        }
        shoot(camera);

        // The new shot got a file of its own, and each earlier 80x60 file was not overwritten by
        // the 160x120 image.
        assertFalse(earlier.contains(SavePhotoTask.createPhotoFile));
        earlier.forEach(photo -> assertSize(photo, 80, 60));
    }

    @Test
    public void photoCutShortByTheCameraStillClosesTheSaveDialog() {
        CameraControlActivity camera = openCamera();
        // Only the first 100 bytes of a valid JPEG are passed, so the image cannot be fully
        // decoded; the save dialog must still close. mCamera is read by reflection.
        camera.jpegCallback.onPictureTaken(Arrays.copyOf(jpegBytes(160, 120), 100), (Camera) ReflectionHelpers.getField(camera, "mCamera"));
        waitUntil("the save dialog closed", () -> !CameraControlActivity.savePhotoDialog.isShowing());
    }

    @Test
    public void photoTakenAfterTheFixIsGoneIsStoredAtZeroNotAtThePreviousPosition() {
        GeoPoint fix = MyTrack.currentGeoPoint;
        CameraControlActivity camera = openCamera();
        shoot(camera);
        int first = SavePhotoTask.photoID;
        // The first photo's dialog is confirmed before the second shot, so both rows exist when
        // the positions are compared.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        MyTrack.currentGeoPoint = null;  // no fix any more, as after the map has been left
        shoot(camera);

        ContentValues second = row(SavePhotoTask.photoID);
        // With no fix, the second row gets 0,0 instead of reusing the earlier position, while the
        // first row keeps its own coordinates.
        assertEquals(0.0, second.getAsDouble(ImageAdapter.LAT), 0);
        assertEquals(0.0, second.getAsDouble(ImageAdapter.LON), 0);
        assertEquals(fix.getLatitudeE6() / 1e6, row(first).getAsDouble(ImageAdapter.LAT), 1e-9);
    }

    @Test
    public void photoJustTakenIsUploadedFromItsInfoDialog() throws Exception {
        signIn("Ann");
        shoot(openCamera());
        File photo = SavePhotoTask.createPhotoFile;
        File preview = SavePhotoTask.preThumbFileName;
        int id = SavePhotoTask.photoID;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.camera_control_note_edit)).setText("sunset");
        // The negative button starts the upload from the info dialog; the note typed just before
        // is sent along with it.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);

        // STATE "1" marks the row as uploaded; the upload runs in the background, so the test
        // polls for it.
        waitUntil("the upload", () -> "1".equals(row(id).getAsString(ImageAdapter.STATE)));
        assertEquals(1, server.photoIds().size());
        int picid = server.photoIds().get(0);
        Map<String, String> sent = server.photo(picid);
        assertEquals(photo.getName(), sent.get("picname"));
        assertEquals("sunset", sent.get("note"));
        // The latitude is sent as Java's string form of the double, for example "31.2304".
        assertEquals(String.valueOf(MyTrack.currentGeoPoint.getLatitudeE6() / 1e6), sent.get("latitude"));
        assertEquals("Ann", sent.get("aliasname"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.file(picid, "original"));
        assertArrayEquals(Files.readAllBytes(preview.toPath()), server.file(picid, "preview"));
        ContentValues row = row(id);
        // After a successful upload, the row records the server's picid and the name of the member
        // who published it.
        assertEquals(String.valueOf(picid), row.getAsString(ImageAdapter.SERVERPHOTOID));
        assertEquals("Ann", row.getAsString(ImageAdapter.PUBLISH));
        waitUntil("the success message", () -> context().getString(R.string.camera_control_dialog_upload_succeed_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void uploadIsRefusedWithoutSessionOrNetworkAndAGuestIsAskedFirst() throws Exception {
        CameraControlActivity camera = openCamera();
        CameraDialogActivity info = shoot(camera);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Without a session the upload is refused with a message, and confirming that message
        // closes the info screen.
        assertMessage(R.string.camera_control_dialog_upload_savephoto_sessionid_notnull);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(info.isFinishing());

        signIn(Init.nameless_username);
        info = shoot(camera);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog guest = ShadowAlertDialog.getLatestAlertDialog();
        // A guest who asks to upload is first shown a dialog with a checkbox; declining it closes
        // the info screen without uploading.
        assertTrue(guest.findViewById(R.id.checkbox).isShown());
        click(guest, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(info.isFinishing());

        ConnectivityManager network = context().getSystemService(ConnectivityManager.class);
        // A null active network means no connection, so the upload is refused with the network
        // error and nothing reaches the server.
        shadowOf(network).setActiveNetworkInfo(null);
        shoot(camera);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertMessage(R.string.camera_control_dialog_networkerror);
        assertEquals(List.of(), server.photoIds());
    }

    @Test
    public void photoIsUploadedOnANetworkNeitherMobileNorWifi() {
        // The connected network is Ethernet, neither mobile nor Wi-Fi, and the upload still goes
        // through and reports success.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        signIn("Ann");
        CameraDialogActivity info = shoot(openCamera());
        int id = SavePhotoTask.photoID;
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        waitUntil("the upload", () -> "1".equals(row(id).getAsString(ImageAdapter.STATE)));
        waitUntil("the success message", () -> context().getString(R.string.camera_control_dialog_upload_succeed_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(info.isFinishing());
    }

    @Test
    public void uploadTheServerRefusesLeavesThePhotoUnuploadedAndSaysSo() throws Exception {
        SigninActivity.sessionid = "a-session-the-server-no-longer-knows";
        SigninActivity.strUsername = "Ann";
        shoot(openCamera());
        int id = SavePhotoTask.photoID;
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        waitUntil("the failure message", () -> context().getString(R.string.camera_control_dialog_upload_failed_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The refused upload ends with uploadEndState -1, and the row stays local: STATE "0" and
        // an empty server photo id.
        assertEquals(-1, UploadPhoto.uploadEndState);
        assertEquals("0", row(id).getAsString(ImageAdapter.STATE));
        assertEquals("", row(id).getAsString(ImageAdapter.SERVERPHOTOID));
    }

    @Test
    public void hiddenUploadPostsANotificationThatLeadsToTheMapUntilTheUploadEnds() throws Exception {
        signIn("Ann");
        CameraDialogActivity info = shoot(openCamera());
        int id = SavePhotoTask.photoID;
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        synchronized (server) {  // the stand-in answers nothing while the test holds it
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
            // Hide is offered by the upload's progress dialog; choosing it closes the info screen
            // while the upload continues.
            click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);  // Hide
            assertTrue(info.isFinishing());
            // Notification 1 stands for the running upload, and tapping it opens the map.
            Notification notification = shadowOf(notifications).getNotification(1);
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(IxneRenActivity.class.getName(), tap.getComponent().getClassName());
        }
        waitUntil("the upload", () -> "1".equals(row(id).getAsString(ImageAdapter.STATE)));
        // Once the lock is released, the server answers, the upload completes, and notification 1
        // is cancelled.
        waitUntil("the notification gone", () -> shadowOf(notifications).getNotification(1) == null);
    }

    // ---- the device and the screens ----

    /** The map's camera button (touched with a GPS fix), which opens the camera screen. */
    private CameraControlActivity openCamera() {
        ActivityController<IxneRenActivity> map = Robolectric.buildActivity(IxneRenActivity.class).setup();
        screens.add(map);
        View button = map.get().findViewById(R.id.camera_control);
        // A raw down/up touch pair is sent to the button, as a finger would send it, and then the
        // camera screen the map started is followed.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        return follow(map.get(), CameraControlActivity.class);
    }

    /** The JPEG the camera hands to the screen after the shutter; returns the info screen started after the save. */
    private CameraDialogActivity shoot(CameraControlActivity camera) {
        camera.jpegCallback.onPictureTaken(jpegBytes(160, 120), (Camera) ReflectionHelpers.getField(camera, "mCamera"));
        // peekNextStartedActivity leaves the intent in place, so follow can still take it with
        // getNextStartedActivity.
        waitUntil("the photo saved", () -> shadowOf(camera).peekNextStartedActivity() != null);
        return follow(camera, CameraDialogActivity.class);
    }

    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The new controller goes to the front of the inherited screens list, so the newest screen
        // comes first.
        screens.add(0, controller);
        return controller.get();
    }

    private static MotionEvent touch(int action) {
        // The touch lands at (5, 5) with its down time and event time equal and no meta keys
        // pressed.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
    }

    private static void assertSize(File jpeg, int width, int height) {
        // decodeFile returns null for a missing or unreadable file, so such a file fails the test
        // with a NullPointerException instead of a size mismatch.
        Bitmap bitmap = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(jpeg.getName(), width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
