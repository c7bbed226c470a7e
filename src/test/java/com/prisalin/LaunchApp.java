package com.prisalin;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README: "Start the app"): launches the launcher activity with
 * the backend stand-in running, follows the screens it opens, and prints the screen it reaches with
 * its visible text. Not part of the test suite (surefire runs *Test classes only).
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        Intent started;
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(activityClass(started), started).setup().get();
        }
        idle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println(visibleText(screen));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
