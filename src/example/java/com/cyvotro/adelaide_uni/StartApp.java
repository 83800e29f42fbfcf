package com.cyvotro.adelaide_uni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (mvn -Pstart test), kept out of the test run: with the hub stand-in
 * of stubs/ running, it starts the app from its launcher under Robolectric, which stands in for
 * the device, and prints each screen it reaches with its texts.
 */
public class StartApp extends HubTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = appglobals.getPackageManager().getLaunchIntentForPackage(appglobals.getPackageName());
        Activity screen = show(intent);
        // Each screen is built from the intent the one before it started, so the run follows the
        // chain from the launcher until a screen starts no other.
        while ((intent = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = show(intent);
        }
        // Only the latest toast is printed, and only once, after the last screen.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> screenClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        settle();
        System.out.println("== " + screenClass.getSimpleName());
        print(screen.getWindow().getDecorView());
        return screen;
    }

    private static void print(View view) {
        // A hidden view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in brackets; an empty plain TextView prints
            // nothing.
            String shown = text.getText().length() > 0 || !(text instanceof EditText) ? text.getText().toString()
                    : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) System.out.println("   " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
