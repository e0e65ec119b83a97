/*
 * Drives the account-registration screen under Robolectric against the test server and reads back
 * what the app stored in its local user table. Each test opens AccountActivity with an address
 * extra, fills in name, email and password, and clicks the register button. The server reply
 * arrives asynchronously, so the test then polls for a dialog whose message matches an expected
 * string resource. The first test follows a successful registration through sign-in onto the map,
 * then shows a second registration with the same email being refused. The second test walks
 * through each client-side refusal and the server-side failures, and savedAccount is the shared
 * check on what was persisted.
 */
package com.ixneren.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ixneren.AppTestBase;
import com.ixneren.R;
import com.ixneren.adapter.UserAdapter;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;

public class AccountActivityTest extends AppTestBase {

    @Test
    public void accountActivityRegistersAndRefusesAUsedEmail() {
        AccountActivity account = openAccount();
        // The address field is filled from the "add" extra that openAccount puts on the intent,
        // before anything is typed.
        assertEquals("Main Street 1", text(account, R.id.accountEditTextAddress));
        fillAndSend(account, "Ann", "ann@example.com", "secret1");
        AlertDialog done = waitForDialog(account, R.string.account_dialog_return_signin);
        assertEquals(account.getString(R.string.account_dialog_succeed), shadowOf(done).getTitle().toString());
        // savedAccount joins columns 1, 2 and 4 of each row, so this string is the name, password
        // and email of the one stored row.
        assertEquals("Ann secret1 ann@example.com", savedAccount());

        // OK goes back to sign-in with the new account filled in; it signs in there.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK click posted, including starting the sign-in
        // screen, before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), next.getComponent().getClassName());
        // Building sign-in from the exact intent the account screen started carries over its
        // extras, which is where the prefilled email and password come from.
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, next).setup().get();
        assertEquals("ann@example.com", text(signin, R.id.signinEditTextEmail));
        assertEquals("secret1", text(signin, R.id.signinEditTextPassword));
        signin.findViewById(R.id.signinButtonSingin).performClick();
        // Sign-in finishes itself once it has started the map, and its request completes off the
        // main thread, so the test polls instead of checking at once.
        waitUntil("the map opens", signin::isFinishing);
        assertEquals(IxneRenActivity.class.getName(), shadowOf(signin).getNextStartedActivity().getComponent().getClassName());
        // sessionid and strUsername are static fields, so they can still be read after the sign-in
        // activity has gone.
        assertNotNull(SigninActivity.sessionid);
        assertEquals("Ann", SigninActivity.strUsername);

        AccountActivity second = openAccount();
        fillAndSend(second, "Bob", "ann@example.com", "other12");
        waitForDialog(second, R.string.account_dialog_email_isused);
        // The stored row is unchanged: the refused registration added nothing and did not
        // overwrite Ann's details with Bob's.
        assertEquals("Ann secret1 ann@example.com", savedAccount());
    }

    @Test
    public void refusedFieldsAndAFailedPostShowTheirDialogs() {
        AccountActivity account = openAccount();
        // Client-side refusals carry the input-error title and server-side ones the fail title, so
        // comparing titles shows which side refused each attempt.
        String clientTitle = account.getString(R.string.dialog_account_inputerror_title);
        String serverTitle = account.getString(R.string.account_dialog_fail);

        // "Ann Lee" has a space in the name, "secret 1" has one in the password, and "abc" is too
        // short; each is refused before anything reaches the server.
        fillAndSend(account, "Ann Lee", "ann@example.com", "secret1");
        assertEquals(clientTitle, title(waitForDialog(account, R.string.dialog_account_username_error)));
        fillAndSend(account, "Ann", "ann@example.com", "secret 1");
        assertEquals(clientTitle, title(waitForDialog(account, R.string.dialog_account_password_error)));
        fillAndSend(account, "Ann", "ann@example.com", "abc");
        assertEquals(clientTitle, title(waitForDialog(account, R.string.dialog_account_password_length)));
        // The client lets any email through; the server refuses a malformed one (errorcode -3).
        fillAndSend(account, "Ann", "ann.example.com", "secret1");
        assertEquals(serverTitle, title(waitForDialog(account, R.string.dialog_account_emailerror_message)));
        // No proper reply at all (here a 404).
        Init.initUrl = server.baseUrl() + "gone/";
        fillAndSend(account, "Ann", "ann@example.com", "secret1");
        assertEquals(serverTitle, title(waitForDialog(account, R.string.account_dialog_return_signin_failed)));
        // An empty string means getAll returned no rows, so none of the five attempts stored an
        // account.
        assertEquals("", savedAccount());
    }

    private AccountActivity openAccount() {
        Intent intent = new Intent(context(), AccountActivity.class).putExtra("add", "Main Street 1");
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    private static void fillAndSend(Activity account, String name, String email, String password) {
        ((EditText) account.findViewById(R.id.accountEditTextName)).setText(name);
        ((EditText) account.findViewById(R.id.accountEditTextEmail)).setText(email);
        ((EditText) account.findViewById(R.id.accountEditTextPassword)).setText(password);
        assertTrue(account.findViewById(R.id.accountButtonAccount).performClick());
    }

    private static AlertDialog waitForDialog(Activity activity, int message) {
        String expected = activity.getString(message);
        // The message is matched, not merely a dialog's presence, because the previous attempt's
        // dialog stays the latest one until a new dialog is created.
        waitUntil("dialog " + expected, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String savedAccount() {
        // The check opens its own UserAdapter and closes it after the cursor, so the database is
        // not held open between steps of a test.
        UserAdapter users = new UserAdapter(context()).open();
        String row = "";
        try (Cursor c = users.getAll()) {
            while (c.moveToNext()) {
                // Rows are appended without a separator, so two stored rows would show as one long
                // string and fail every equality check.
                row += c.getString(1) + " " + c.getString(2) + " " + c.getString(4);
            }
        }
        users.close();
        return row;
    }
}
