/*
 * Drives the trail and registration screens under Robolectric, using the launch, next, settle,
 * storeUser and restartHub helpers and the hub and appglobals fields inherited from HubTestBase.
 * Each test starts from the launched app and steps from one activity to the next. At each step it
 * checks default shared preferences, view visibility and focus, toasts, or the users the hub has
 * recorded. chooseTrailTwo and fill hold the shared steps, so every test that registers uses the
 * same trail tile and the same continue button.
 */
package com.cyvotro.adelaide_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** A trail is chosen, then the user registers with the hub. */
public class TrailAndRegisterTest extends HubTestBase {

    /**
     * Reaches the register screen through the second trail tile, which the first test shows stores
     * "University Student" and TRAIL_2_REQUEST in the default preferences.
     */
    private RegisterActivity chooseTrailTwo() {
        TrailActivity trail = next(launch(), TrailActivity.class);
        trail.findViewById(R.id.layoutTrail2).performClick();
        return next(trail, RegisterActivity.class);
    }

    /**
     * Fills all four fields, presses continue, then settles, so each caller's assertions read the
     * state left after the submit.
     */
    private static void fill(RegisterActivity register, String first, String last, String phone, String email) {
        ((EditText) register.findViewById(R.id.editFirstName)).setText(first);
        ((EditText) register.findViewById(R.id.editLastName)).setText(last);
        ((EditText) register.findViewById(R.id.editPhone)).setText(phone);
        ((EditText) register.findViewById(R.id.editEmail)).setText(email);
        register.findViewById(R.id.layoutContinue).performClick();
        settle();
    }

    @Test
    public void newUserChoosesATrailRegistersAndReachesTheMenu() {
        RegisterActivity register = chooseTrailTwo();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appglobals);
        assertEquals("University Student", prefs.getString(ApplicationGlobals.SHARED_PREF_TRAIL, ""));
        assertEquals(ApplicationGlobals.TRAIL_2_REQUEST, prefs.getString(ApplicationGlobals.SHARED_PREF_TRAIL_REQUEST, ""));
        // A user with no stored details gets no new-user tile; the locked-details test expects it
        // to be visible once details are stored.
        assertEquals(View.GONE, register.findViewById(R.id.layoutNewUser).getVisibility());

        fill(register, "Ann", "Lee", "0400111222", "ann@example.com");

        // The login name is the first and last names joined by an underscore, so "Ann" and "Lee"
        // give "Ann_Lee".
        Map<String, String> user = hub.users.get("Ann_Lee");
        assertEquals("University Student", user.get("degreeLevel"));
        assertEquals("ann@example.com", user.get("email"));
        assertEquals("0400111222", user.get("mobileNumber"));
        // The test fixes no password value; it only checks that what was sent is not the literal
        // "password".
        assertFalse(user.get("password").equals("password"));
        assertEquals("Ann", prefs.getString(ApplicationGlobals.SHARED_PREF_FIRST_NAME, ""));
        assertEquals("Lee", prefs.getString(ApplicationGlobals.SHARED_PREF_LAST_NAME, ""));
        next(register, MenuActivity.class);
    }

    @Test
    public void fieldsAreCheckedInOrderWithOneToastForTheFirstThatFails() {
        RegisterActivity register = chooseTrailTwo();
        // Each row is first name, last name, phone, email and the expected toast. Every field
        // before the failing one is valid, but later ones may be bad too: row two also has a blank
        // phone and email, yet only the last-name alert may appear. A last name of a single space
        // must fail, so whitespace alone does not count as a name.
        String[][] cases = {
                {"", "Lee", "0400111222", "ann@example.com", register.getString(R.string.alert_first_name)},
                {"Ann", " ", "", "", register.getString(R.string.alert_last_name)},
                {"Ann", "Lee", "", "", register.getString(R.string.alert_phone)},
                {"Ann", "Lee", "0400111222", "ann@", register.getString(R.string.alert_email)}};
        for (String[] c : cases) {
            // Resetting per row makes the count of one below cover only this submit.
            ShadowToast.reset();
            fill(register, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            assertEquals(1, ShadowToast.shownToastCount());
        }
        // No failing row may move the user off the register screen.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void storedDetailsAreLockedUntilTheNewUserTileClearsThem() {
        storeUser("High School Student", ApplicationGlobals.TRAIL_1_REQUEST);
        // With stored details the launch lands on the menu, and the settings icon is the way back
        // to the trail list.
        MenuActivity menu = next(launch(), MenuActivity.class);
        menu.findViewById(R.id.imageSettings).performClick();
        TrailActivity trail = next(menu, TrailActivity.class);
        trail.findViewById(R.id.layoutTrail1).performClick();
        RegisterActivity register = next(trail, RegisterActivity.class);

        EditText first = (EditText) register.findViewById(R.id.editFirstName);
        assertEquals("Ann", first.getText().toString());
        // Stored details are shown but locked, since the field cannot take focus.
        assertFalse(first.isFocusable());
        assertEquals(View.VISIBLE, register.findViewById(R.id.layoutNewUser).getVisibility());
        register.findViewById(R.id.layoutContinue).performClick();
        // Continuing with stored details needs no re-entry and goes straight to the menu.
        next(register, MenuActivity.class);

        // The new-user tile clears and unlocks the fields and removes the stored first name, read
        // here by the literal "firstName" key.
        register.findViewById(R.id.layoutNewUser).performClick();
        assertEquals("", first.getText().toString());
        assertTrue(((EditText) register.findViewById(R.id.editEmail)).isFocusable());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(appglobals).getString("firstName", ""));
    }

    @Test
    public void anExpiredSessionSendsTheUserBackToTheSplashScreen() throws Exception {
        RegisterActivity register = chooseTrailTwo();
        // The restart comes after the trail choice, so only the registration submit runs against
        // the restarted hub.
        restartHub();

        fill(register, "Ann", "Lee", "0400111222", "ann@example.com");

        assertEquals(register.getString(R.string.session_expired_redirect), ShadowToast.getTextOfLatestToast());
        // The redirect both finishes the register screen and starts the splash screen.
        assertTrue(register.isFinishing());
        next(register, SplashActivity.class);
    }
}
