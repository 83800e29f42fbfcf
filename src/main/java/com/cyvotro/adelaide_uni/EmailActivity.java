/*
 * Collects a name, phone number, email address and query from the user, pre-filled from shared
 * preferences, and hands them to an external email app. onCreate binds the four text boxes and
 * calls fillFields. The continue button goes through itemSelected to checkFields, which validates
 * the trimmed values and only then calls sendEmail to build an ACTION_SENDTO intent. When the
 * shared globals have no beacon list at creation, the activity sends the user back to the splash
 * screen.
 */
package com.cyvotro.adelaide_uni;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.helpers.SharedPrefHelpers;

public class EmailActivity extends Activity {

	private static final String TAG = "EmailActivity";

    ApplicationGlobals appglobals;
    SharedPrefHelpers sharedPrefHelpers;

    EditText editName;
    EditText editPhone;
    EditText editEmail;
    EditText editQuery;

    String name;
    String phone;
    String email;
    String query;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);

		// Get Application Globals
		appglobals = ((ApplicationGlobals)this.getApplication());
        // fillFields reads every saved contact value through this helper, so it must be created
        // before fillFields runs.
        sharedPrefHelpers = new SharedPrefHelpers(this, appglobals);

        // Restart from the splash screen if the globals were lost
        if (appglobals.siteBeaconList == null) {
            redirectToSplash();
        }

        // Remove focus from EditText
        findViewById(R.id.textEmailDetails).requestFocus();

        editName  = (EditText) findViewById(R.id.editName);
        editPhone = (EditText) findViewById(R.id.editPhone);
        editEmail = (EditText) findViewById(R.id.editEmail);
        editQuery = (EditText) findViewById(R.id.editQuery);

        fillFields();
	}

    /**
     * Shared click handler for the back and continue layouts, matched by view id; any other view
     * does nothing.
     */
    public void itemSelected(View v) {

        // Detecting which object has been pressed
        switch (v.getId()) {

            case R.id.layoutBack:
                onBackPressed();
                break;

            case R.id.layoutContinue:
                checkFields();
                break;

            default:
                break;
        }
    }

    /**
     * Check / validate fields before sending the email
     */
    private void checkFields() {

        // Checks run in a fixed order of name, phone, query, then email, and the else-if chain
        // stops at the first failure, so each tap shows at most one toast.
        boolean okToContinue = true;

        // Store current values of Text Boxes
        name = editName.getText().toString().trim();
        phone = editPhone.getText().toString().trim();
        email = editEmail.getText().toString().trim();
        query = editQuery.getText().toString().trim();

        // Validate contents of Name Text Box
        if (name.isEmpty()) {
            Toast.makeText(EmailActivity.this, getString(R.string.alert_first_name), Toast.LENGTH_SHORT).show();
            okToContinue = false;
        }
        // Validate contents of Phone Text Box
        else if (phone.isEmpty()) {
            Toast.makeText(EmailActivity.this, getString(R.string.alert_phone), Toast.LENGTH_SHORT).show();
            okToContinue = false;
        }
        // Validate contents of Query Text Area
        else if (query.isEmpty()) {
            Toast.makeText(EmailActivity.this, getString(R.string.alert_query), Toast.LENGTH_SHORT).show();
            okToContinue = false;
        }
        // Validate email address in Email Text Box
        else if (!isValidEmail(email)) {
            Toast.makeText(EmailActivity.this, getString(R.string.alert_email), Toast.LENGTH_SHORT).show();
            okToContinue = false;
        }

        // Send the email if all fields are valid
        if (okToContinue) {
            sendEmail();
        }
    }

    /**
     * Open user's email app with needed details predefined
     */
    protected void sendEmail() {

        String TO = "enquiries@university.example";

        // The body reads the text boxes again rather than the trimmed fields, so it carries the
        // user's exact text, including any surrounding spaces.
        String body = "Name:  " + editName.getText().toString() + "\n" +
                "Email:  " + editEmail.getText().toString() + "\n" +
                "Phone:  " + editPhone.getText().toString() + "\n" +
                "\n" +
                "Query:  " + editQuery.getText().toString();


        // Enter Email details in email App
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + TO));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Start Email app with details
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.email_no_client), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Rejects null or empty input first, then requires the whole string to match the platform
     * email pattern, so text with extra words around an address fails.
     */
    final public static boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    // Get user's details from Shared Preferences and auto-fill email fields
    public void fillFields() {

        // First and last names are joined with one space in the name box; with neither saved the
        // box holds a single space, which checkFields trims to empty and rejects.
        editName.setText(sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_FIRST_NAME, ""));
        editName.setText(editName.getText() + " " + sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_LAST_NAME, ""));
        editPhone.setText(sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_PHONE_NUMBER, ""));
        editEmail.setText(sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_EMAIL_ADDRESS, ""));

    }

    /**
     * Restarts the flow at the splash screen and finishes this activity so that back does not
     * return to it.
     */
    private void redirectToSplash() {
        Intent i = new Intent(this, SplashActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

        // Plays the exit animation in which this screen slides out to the right while the screen
        // beneath stays still.
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
    }

}
