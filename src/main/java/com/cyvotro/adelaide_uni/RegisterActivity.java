/*
 * Collects a visitor's first name, last name, phone and email, checks them, and then either
 * registers them with the hub server or, when details were already saved, goes straight to
 * MenuActivity. onCreate fills the fields from shared preferences through fillFields, and the
 * first-name field decides which of the two screen states applies. Tapping continue runs
 * checkDetails, which validates the input and then opens MenuActivity or starts
 * UserRegistrationTask. That task posts an XML plist in the background; on a reply containing
 * "objects" it saves the four values to shared preferences and moves on. The entered values are
 * kept in instance fields between validation and the task.
 */
package com.cyvotro.adelaide_uni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.helpers.SharedPrefHelpers;

import java.util.UUID;

/**
 * 2 states here.
 *
 * 1: Field is blank, layoutNewUser is hidden. User just enters details.
 * 2: Details from sharedPrefs fill fields, fields are disabled. layoutNewUser is visible.
 */

public class RegisterActivity extends Activity {

    private static final String TAG = "RegisterActivity";
    ApplicationGlobals appglobals;
    SharedPrefHelpers sharedPrefHelpers;

    /**
     * Non-null only while a registration request is running; attemptRegistration sets it and
     * onPostExecute clears it.
     */
    private UserRegistrationTask mRegistrationTask = null;
    private View mProgressView;

    EditText editFirstName;
    EditText editLastName;
    EditText editPhone;
    EditText editEmail;

    /**
     * Trimmed input captured by checkDetails; the registration task builds its request from these
     * and saves them on success.
     */
    String firstName;
    String lastName;
    String email;
    String phone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        // The application object holds state shared across screens, such as siteBeaconList and
        // selectedTrail, and SharedPrefHelpers is built from it together with this activity.
        appglobals = (ApplicationGlobals) this.getApplication();
        sharedPrefHelpers = new SharedPrefHelpers(this, appglobals);

        // A null siteBeaconList means the beacon list that SplashActivity loads is not present, so
        // the user is sent back to the splash screen, which loads it again.
        if(appglobals.siteBeaconList == null) redirectToSplash(); //redirect if needed

        mProgressView = findViewById(R.id.registration_progress);
        // Focus is moved to a text label so that no input field holds focus when the screen opens.
        findViewById(R.id.textRegisterDetails).requestFocus();

        editFirstName = (EditText) findViewById(R.id.editFirstName);
        editLastName = (EditText) findViewById(R.id.editLastName);
        editPhone = (EditText) findViewById(R.id.editPhone);
        editEmail = (EditText) findViewById(R.id.editEmail);

        fillFields();

        // An empty first name after fillFields means nothing was saved, so the new-entry state
        // removes layoutNewUser with GONE; any state other than VISIBLE later makes checkDetails
        // register.
        if ( editFirstName.getText().toString().trim().isEmpty() ) {
            findViewById(R.id.layoutNewUser).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard when a touch starts outside the focused EditText. The raw screen
     * coordinates of the touch are compared with the field's global visible rectangle, which is
     * also in screen coordinates. For example, a tap at (10, 900) on a field occupying
     * (0,200)-(1080,320) clears focus. The event is always passed on to super afterwards, so the
     * tapped view still receives it.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Click handler shared by two layouts, chosen by view id. Tapping layoutNewUser deletes the
     * saved details, hides itself as INVISIBLE and refills the fields from what remains in shared
     * preferences. Because checkDetails skips registration only when layoutNewUser is VISIBLE, the
     * next continue registers a new user.
     */
    public void itemSelected(View v) {

        switch (v.getId()) {

            case R.id.layoutContinue:

                checkDetails();

                break;

            case R.id.layoutNewUser:

                sharedPrefHelpers.removeRegistrationDetails();
                v.setVisibility(View.INVISIBLE);
                fillFields();

                break;

        }
    }

    /**
     * Reads the four trimmed inputs into the fields that the registration task later uses, then
     * checks them in the order first name, last name, phone, email. Only the first failure
     * produces a toast, so a blank last name combined with a bad email shows just the last-name
     * alert. Phone is only checked for being non-empty.
     */
    private void checkDetails() {

        boolean okToContinue = true;

        firstName = editFirstName.getText().toString().trim();
        lastName = editLastName.getText().toString().trim();
        phone = editPhone.getText().toString().trim();
        email = editEmail.getText().toString().trim();

        if(firstName.isEmpty()) {
            Toast.makeText(this, getString(R.string.alert_first_name), Toast.LENGTH_SHORT).show();
            okToContinue = false;
        } else if(lastName.isEmpty()) {
            Toast.makeText(this, getString(R.string.alert_last_name), Toast.LENGTH_SHORT).show();
            okToContinue = false;
        } else if(phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.alert_phone), Toast.LENGTH_SHORT).show();
            okToContinue = false;
        } else if(!isValidEmail(email)) {
            Toast.makeText(this, getString(R.string.alert_email), Toast.LENGTH_SHORT).show();
            okToContinue = false;
        }

        if(okToContinue) {

            // A visible layoutNewUser means the fields were filled from saved details that were
            // already registered, so no server call is made.
            if(findViewById(R.id.layoutNewUser).getVisibility() == View.VISIBLE) {

                //already exist, no need to check
                openNextActivity();

            } else {

                attemptRegistration();

            }
        }
    }

    /**
     * The null check stops a second tap from starting another request while one is still running.
     */
    public void attemptRegistration() {

        if (mRegistrationTask == null) {

            appglobals.showProgress(mProgressView, true);
            mRegistrationTask = new UserRegistrationTask();
            mRegistrationTask.execute((Void) null);

        }
    }

    /**
     * Used both after a successful registration and when saved details are reused; this activity
     * is not finished here.
     */
    public void openNextActivity() {

        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Runs off the main thread and reads the firstName, lastName, phone and email fields that
     * checkDetails set, so those fields must be filled before execute is called.
     */
    public class UserRegistrationTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // user input is escaped so it cannot alter the XML structure
            String xmlParams = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>degreeLevel</key>\n" +
                    "<string>" + appglobals.selectedTrail +
                    "</string>\n" +
                    "<key>email</key>\n" +
                    "<string>" + TextUtils.htmlEncode(email) +
                    "</string>\n" +
                    "<key>firstName</key>\n" +
                    "<string>" + TextUtils.htmlEncode(firstName) +
                    "</string>\n" +
                    "<key>lastName</key>\n" +
                    "<string>" + TextUtils.htmlEncode(lastName) +
                    "</string>\n" +
                    "<key>loginName</key>\n" +
                    "<string>" + TextUtils.htmlEncode(firstName) + "_" + TextUtils.htmlEncode(lastName) +
                    "</string>\n" +
                    "<key>mobileNumber</key>\n" +
                    "<string>" + TextUtils.htmlEncode(phone) +
                    "</string>\n" +
                    "<key>password</key>\n" +
                    "<string>" + UUID.randomUUID() + "</string>\n" +
                    "<key>request_code</key>\n" +
                    "<string>nur</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

            // loginName joins the escaped first and last names with an underscore, e.g. "Ann" and
            // "Lee" give "Ann_Lee". Each account gets its own random password.
            return appglobals.httpRequest(true,"hub/?ep=user", xmlParams);

        }

        @Override
        protected void onPostExecute(final String response) {

            // The task field is cleared first, so a failed attempt can be retried by tapping
            // continue again.
            mRegistrationTask = null;
            appglobals.showProgress(mProgressView, false);

            // Failures are recognised by whole-string matches against these string resources, and
            // the matched text itself becomes the toast. A reply that matches none of the branches
            // below shows nothing and leaves the screen open.
            if(response.contentEquals(getString(R.string.login_unknownhost)) || response.contentEquals(getString(R.string.no_network)) || response.contentEquals(getString(R.string.login_othererror))) {

                Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();

            } else if(response.contentEquals(getString(R.string.login_authfailed))) {

                // An auth failure sends the user to the splash screen, which logs in again.
                Toast.makeText(getBaseContext(), getString(R.string.session_expired_redirect), Toast.LENGTH_LONG).show();

                redirectToSplash();

            } else if(response.contains("objects")) {

                //Success! Save details in sharedPreferences
                sharedPrefHelpers.saveStringToSharedPrefs(ApplicationGlobals.SHARED_PREF_FIRST_NAME, firstName);
                sharedPrefHelpers.saveStringToSharedPrefs(ApplicationGlobals.SHARED_PREF_LAST_NAME, lastName);
                sharedPrefHelpers.saveStringToSharedPrefs(ApplicationGlobals.SHARED_PREF_PHONE_NUMBER, phone);
                sharedPrefHelpers.saveStringToSharedPrefs(ApplicationGlobals.SHARED_PREF_EMAIL_ADDRESS, email);

                openNextActivity();
            }
        }
    }

    /**
     * Loads the four saved values, using "" for any value that is not stored. All four fields
     * become editable only when the loaded first name is blank. Every field keys off
     * editFirstName, so a saved first name locks all four even when the others are empty. Called
     * from onCreate and again after the saved details are removed.
     */
    public void fillFields() {

        editFirstName.setText(sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_FIRST_NAME,""));
        editLastName.setText(sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_LAST_NAME,""));
        editPhone.setText(sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_PHONE_NUMBER,""));
        editEmail.setText(sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_EMAIL_ADDRESS,""));

        //disabled fields if firstName exists in sharedPrefs
        editFirstName.setFocusable(editFirstName.getText().toString().trim().isEmpty());
        editFirstName.setClickable(editFirstName.getText().toString().trim().isEmpty());
        editFirstName.setCursorVisible(editFirstName.getText().toString().trim().isEmpty());
        editFirstName.setFocusableInTouchMode(editFirstName.getText().toString().trim().isEmpty());

        editLastName.setFocusable(editFirstName.getText().toString().trim().isEmpty());
        editLastName.setClickable(editFirstName.getText().toString().trim().isEmpty());
        editLastName.setCursorVisible(editFirstName.getText().toString().trim().isEmpty());
        editLastName.setFocusableInTouchMode(editFirstName.getText().toString().trim().isEmpty());

        editPhone.setFocusable(editFirstName.getText().toString().trim().isEmpty());
        editPhone.setClickable(editFirstName.getText().toString().trim().isEmpty());
        editPhone.setCursorVisible(editFirstName.getText().toString().trim().isEmpty());
        editPhone.setFocusableInTouchMode(editFirstName.getText().toString().trim().isEmpty());

        editEmail.setFocusable(editFirstName.getText().toString().trim().isEmpty());
        editEmail.setClickable(editFirstName.getText().toString().trim().isEmpty());
        editEmail.setCursorVisible(editFirstName.getText().toString().trim().isEmpty());
        editEmail.setFocusableInTouchMode(editFirstName.getText().toString().trim().isEmpty());

    }

    // for redirecting to Splash if this activity exists without appglobals initialized (such as dead process without appglobals)
    private void redirectToSplash() {

        // finish() removes this screen, so going back does not return to it once the splash screen
        // has taken over.
        Intent i = new Intent(this, SplashActivity.class);
        startActivity(i);
        finish();

    }
}
