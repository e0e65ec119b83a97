/*
 * Drives SigninActivity under Robolectric: its launcher entry, the enabling of the sign-in button,
 * a successful sign-in, the prefilled path from the map's user menu, and the error and offline
 * outcomes. A member is first registered directly on the test server through register, which sends
 * the same form the account screen posts. Sign-in runs asynchronously, so each test clicks the
 * button and then polls with waitUntil. It waits either for the activity to finish, meaning the
 * map was started, or for an alert whose message matches a known string. Results are read from
 * SigninActivity's static session fields and from the local user table through savedAccounts.
 */
package com.ixneren.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.adapter.UserAdapter;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;

public class SigninActivityTest extends AppTestBase {

    @Test
    public void launcherOpensShowingItsFields() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Loading the launch intent's component as a class proves that SigninActivity is the
        // activity the package declares as its launcher.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        assertEquals(SigninActivity.class, launcher);
        ActivityController<SigninActivity> controller = Robolectric.buildActivity(SigninActivity.class, launch).setup();
        SigninActivity activity = controller.get();

        EditText email = activity.findViewById(R.id.signinEditTextEmail);
        EditText password = activity.findViewById(R.id.signinEditTextPassword);
        Button signin = activity.findViewById(R.id.signinButtonSingin);
        for (View view : new View[] {email, password, signin, activity.findViewById(R.id.signinButtonLogin)}) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }
        // The button starts disabled and stays so with only the email filled; it is enabled only
        // once both fields hold text.
        assertFalse("sign-in waits for both fields", signin.isEnabled());
        email.setText("ann@example.com");
        assertFalse(signin.isEnabled());
        password.setText("secret1");
        assertTrue(signin.isEnabled());
        controller.pause();
    }

    @Test
    public void signinActivitySignsInWithRegisteredAccount() throws Exception {
        register("Ann", "ann@example.com", "secret1");
        ActivityController<SigninActivity> controller = Robolectric.buildActivity(SigninActivity.class).setup();
        SigninActivity activity = controller.get();

        signIn(activity, "ann@example.com", "secret1");
        waitUntil("the map opens", activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IxneRenActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(SigninActivity.sessionid);
        assertEquals("Ann", SigninActivity.strUsername);
        assertEquals("Ann", SigninActivity.author);
        // savedAccounts lists columns 1, 2 and 4 of every row, so one successful sign-in stored
        // exactly one row: name, password, email.
        assertEquals("[Ann, secret1, ann@example.com]", savedAccounts());
        controller.pause().stop().destroy();

        // The next start fills the form from the saved account.
        SigninActivity.strEmail = null;
        // Clearing both static fields rules them out as the source of the text the new form shows,
        // which is checked below.
        SigninActivity.strPassword = null;
        SigninActivity again = Robolectric.buildActivity(SigninActivity.class).setup().pause().get();
        assertEquals("ann@example.com", ((EditText) again.findViewById(R.id.signinEditTextEmail)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.signinEditTextPassword)).getText().toString());
        assertTrue(again.findViewById(R.id.signinButtonSingin).isEnabled());
    }

    @Test
    public void signinFromTheMapsUserMenuSignsInWithThePrefilledForm() throws Exception {
        register("Ann", "ann@example.com", "secret1");
        // The account is seeded in the local user table as well as on the server, so it exists on
        // both sides before the map opens.
        UserAdapter users = new UserAdapter(context()).open();
        users.create("Ann", "secret1", null, "ann@example.com");
        users.close();
        ActivityController<IxneRenActivity> map = Robolectric.buildActivity(IxneRenActivity.class).setup();
        // The menu item with this id is selected on the map, and the list dialog it opens is
        // answered with its first entry, which starts the sign-in screen.
        shadowOf(map.get()).clickMenuItem(9);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent opened = shadowOf(map.get()).getNextStartedActivity();
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class, opened).setup().get();
        map.pause().stop().destroy();   // the map finished itself after starting the sign-in screen

        assertEquals("ann@example.com", ((EditText) activity.findViewById(R.id.signinEditTextEmail)).getText().toString());
        // Nothing is typed, because the form arrives filled from the map's intent; performClick
        // returns true only when a click listener ran.
        assertTrue(activity.findViewById(R.id.signinButtonSingin).performClick());
        waitUntil("the map opens", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IxneRenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ann", SigninActivity.strUsername);
        assertNotNull(SigninActivity.sessionid);
    }

    @Test
    public void signinActivityShowsItsErrorDialogForWrongPassword() throws Exception {
        register("Ann", "ann@example.com", "secret1");
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();

        signIn(activity, "ann@example.com", "wrong12");
        String expected = activity.getString(R.string.signin_dialog_check_userpass);
        // latestMessage gives null until any alert exists, so this waits for the specific error
        // text rather than for some dialog.
        waitUntil("the error dialog", () -> expected.equals(latestMessage()));

        assertEquals(activity.getString(R.string.signin_dialog_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A wrong password leaves no session, keeps the screen open, starts nothing and stores no
        // account row.
        assertNull(SigninActivity.sessionid);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[]", savedAccounts());
    }

    @Test
    public void shortPasswordIsRefusedAndAFailedReplyOpensTheMapWithoutSession() throws Exception {
        register("Ann", "ann@example.com", "secret1");
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();

        signIn(activity, "ann@example.com", "abc");
        // The three-letter password gets the same length dialog the account screen uses, and no
        // session is set.
        waitUntil("the input dialog", () -> activity.getString(R.string.dialog_account_password_length).equals(latestMessage()));
        assertNull(SigninActivity.sessionid);

        // A reply other than 200 (here 404) means offline use: the map opens, nobody signed in.
        Init.initUrl = server.baseUrl() + "gone/";
        signIn(activity, "ann@example.com", "secret1");
        // With a non-200 reply the screen still finishes into the map, but sessionid stays null
        // and no account row is saved.
        waitUntil("the map opens", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IxneRenActivity.class.getName(), next.getComponent().getClassName());
        assertNull(SigninActivity.sessionid);
        assertEquals("[]", savedAccounts());
    }

    private static void signIn(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.signinEditTextEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.signinEditTextPassword)).setText(password);
        // Both fields are overwritten before the click, so the helper can retry on the same
        // activity, as the last test does after a refusal.
        assertTrue(activity.findViewById(R.id.signinButtonSingin).performClick());
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a dialog without a message into "null" instead of throwing, so the
        // polling predicate never fails with an exception.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The userinfo rows as [username, password, email, ...]. */
    private static String savedAccounts() {
        UserAdapter users = new UserAdapter(context()).open();
        List<String> rows = new ArrayList<>();
        try (Cursor c = users.getAll()) {
            while (c.moveToNext()) {
                // Each row adds three entries to one flat list, so "[]" means no rows and two rows
                // would give six entries.
                rows.addAll(List.of(c.getString(1), c.getString(2), c.getString(4)));
            }
        }
        users.close();
        return rows.toString();
    }

    /** Registers a member on the stand-in the way AccountActivity posts it. */
    private void register(String name, String email, String password) {
        // The form body is joined without URL encoding, so a name, email or password containing &
        // or = would split into extra fields.
        String reply = post("memberservice.do?action=reg", "aliasname=" + name + "&email=" + email + "&password=" + password);
        // An errorcode of 0 in the XML reply means the member was created; the reply is passed as
        // the assertion message, so a failure shows what the server sent.
        assertTrue(reply, reply.contains("<errorcode>0</errorcode>"));
    }
}
