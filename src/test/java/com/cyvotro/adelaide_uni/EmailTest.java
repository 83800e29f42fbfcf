/*
 * Tests the enquiry screen. openEnquiry goes through launchToMenu, which stores Ann Lee's details,
 * and taps the fourth topic. The tests check the prefilled fields, the ACTION_SENDTO intent, the
 * order of the validation toasts, the case with no mail app and the back header.
 */
package com.cyvotro.adelaide_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The enquiry form hands a mail to the mail app. */
public class EmailTest extends HubTestBase {

    /**
     * Every test starts from a freshly stored user, so the form opens prefilled.
     */
    private EmailActivity openEnquiry() {
        MenuActivity menu = launchToMenu();
        menu.findViewById(R.id.layoutTopic4).performClick();
        return next(menu, EmailActivity.class);
    }

    private static void set(EmailActivity email, int id, String text) {
        ((EditText) email.findViewById(id)).setText(text);
    }

    @Test
    public void enquiryIsHandedToTheMailApp() {
        EmailActivity email = openEnquiry();
        // These values are the ones storeUser saved.
        assertEquals("Ann Lee", ((EditText) email.findViewById(R.id.editName)).getText().toString());
        assertEquals("0400111222", ((EditText) email.findViewById(R.id.editPhone)).getText().toString());
        assertEquals("ann@example.com", ((EditText) email.findViewById(R.id.editEmail)).getText().toString());
        set(email, R.id.editQuery, "When is open day?");

        // Continue checks the fields and builds the mail.
        email.findViewById(R.id.layoutContinue).performClick();

        Intent mail = shadowOf(email).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:enquiries@university.example", mail.getDataString());
        assertEquals(email.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each label is followed by two spaces, and a blank line comes before the query.
        assertEquals("Name:  Ann Lee\nEmail:  ann@example.com\nPhone:  0400111222\n\nQuery:  When is open day?",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fieldsAreCheckedInOrderNamePhoneQueryEmail() {
        EmailActivity email = openEnquiry();
        // Each row gives name, phone, query, email and the toast expected. Each row fills one more
        // field than the row before, so the toast shows the first check that fails; a name of a
        // single space counts as empty.
        String[][] cases = {
                {" ", "", "", "", email.getString(R.string.alert_first_name)},
                {"Ann", "", "", "", email.getString(R.string.alert_phone)},
                {"Ann", "0400", "", "", email.getString(R.string.alert_query)},
                {"Ann", "0400", "Open day?", "not an address", email.getString(R.string.alert_email)}};
        for (String[] c : cases) {
            set(email, R.id.editName, c[0]);
            set(email, R.id.editPhone, c[1]);
            set(email, R.id.editQuery, c[2]);
            set(email, R.id.editEmail, c[3]);
            email.findViewById(R.id.layoutContinue).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // No case got past the checks, so no activity was started.
        assertNull(shadowOf(email).getNextStartedActivity());
    }

    @Test
    public void withoutAMailAppTheFormSaysSo() {
        EmailActivity email = openEnquiry();
        set(email, R.id.editQuery, "When is open day?");
        // Makes Robolectric resolve each started intent; with no mail app registered, the start
        // fails.
        shadowOf(email.getApplication()).checkActivities(true);

        email.findViewById(R.id.layoutContinue).performClick();

        assertEquals(email.getString(R.string.email_no_client), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBackHeaderLeavesTheForm() {
        EmailActivity email = openEnquiry();
        email.findViewById(R.id.layoutBack).performClick();
        // The back header finishes the screen.
        assertTrue(email.isFinishing());
    }
}
