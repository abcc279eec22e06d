/*
 * Launches MainActivity once under Robolectric against the sample data and prints the server URL,
 * the title, each playlist row's name and any open dialog's title. main runs that single test
 * through JUnit from a plain Java entry point and exits with its outcome.
 */
package com.vallavel.spotifydownloader;

import android.os.Looper;
import android.view.View;

import com.vallavel.spotifydownloader.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric hosts the app. It starts the stand-in servers with the sample data,
 * launches the manifest's launcher activity, lets the startup requests answer and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        // JUnitCore applies the RunWith annotation, so Robolectric still sets up the Android
        // environment for launch().
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit status 0 only when every test passed, 1 otherwise, after every failure's trace has
        // been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        System.out.println("Stand-in servers at " + Host.start().url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper for a fixed three seconds so the startup answers get handled.
        // Unlike Host.waitUntil there is no condition, and it never fails.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Title: " + activity.getTitle());
        for (View row : Host.rows(activity.findViewById(R.id.main_rv_playlists))) {
            System.out.println("Row: " + Host.text(row, R.id.main_txt_name));
        }
        // Host.dialog gives null when nothing is showing, so this prints only for an open dialog.
        if (Host.dialog() != null) System.out.println("Dialog: " + Host.dialogTitle());
    }
}
