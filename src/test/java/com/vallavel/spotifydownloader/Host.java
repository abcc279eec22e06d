/*
 * Test harness shared by the Robolectric tests. start() sets the VM name, installs a content
 * handler for image URLs and creates one StandInServer for the whole JVM; later calls only reload
 * its data from the sample file. waitUntil drives the main looper until a condition holds, and the
 * click helpers end with one such pass so work posted by the click runs. rows forces a phone-sized
 * layout so a RecyclerView's children can be read. The dialog helpers find the showing dialog and
 * its title, message, text field, list or buttons, for framework and support AlertDialogs alike.
 */
package com.vallavel.spotifydownloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;

/**
 * The host's part that Robolectric leaves out: the stand-in servers with the app's settings pointed
 * at them, the device's VM name (Retrofit then answers on the main looper, as on a device), and a
 * main looper that runs until the answers have arrived.
 */
public class Host {
    /**
     * Resolved against the working directory the tests run in.
     */
    public static final Path SAMPLE_DATA = Paths.get("stubs", "data.json");
    /**
     * Static, so every test in the JVM talks to the same server, and start() creates it only once.
     */
    public static StandInServer server;

    /** Starts the stand-ins once, or gives them the sample data again. */
    public static StandInServer start() throws IOException {
        System.setProperty("java.vm.name", "Dalvik");
        if (server == null) {
            // as on a device, an image URL's content is its stream (the JVM would make an AWT image)
            try {
                // The JVM accepts a content handler factory only once and throws an Error on a
                // second call, which the catch below absorbs. Returning null for other types
                // leaves the JVM's default handlers in charge.
                URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new ContentHandler() {
                    @Override
                    public Object getContent(URLConnection connection) throws IOException {
                        return connection.getInputStream();
                    }
                } : null);
            } catch (Error alreadySet) {
                // a second sandbox of the same JVM: the factory is in place
            }
            // pointSettings is called only here, when the server is first created; later calls
            // reload just its data.
            server = new StandInServer(SAMPLE_DATA);
            server.pointSettings();
        } else {
            // Reloads the sample file so edits one test made to server.data do not reach the next.
            server.data = JsonParser.parseString(Files.readString(SAMPLE_DATA)).getAsJsonObject();
        }
        return server;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so even a condition that already holds
            // gets one looper pass; waitUntil(() -> true) therefore just runs pending main-thread
            // work once.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                // The pause gives background threads time to post their answers to the looper
                // between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lays the list's window (the activity's or the dialog's) out at a phone's size, fails when the
     * list gets no room there, then lays the list out at its full height and gives all its rows.
     */
    public static List<View> rows(RecyclerView list) {
        View window = list.getRootView();
        list.requestLayout(); // the window lays the list out again, not as the last call left it
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        // A zero height after a full-window layout means the layout leaves the list no room, which
        // the full-height measure below would hide.
        if (list.getHeight() == 0) fail("the list gets no height in its window");
        // A height spec of 0 is UNSPECIFIED, so the list measures tall enough for every item and
        // creates a child view for each.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        // Only rows the RecyclerView has laid out as children are returned, in display order.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    public static String text(View view, int id) {
        // Throws when id is absent under view or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing; a dismissed one gives null, as does
        // no dialog at all.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The title of the open dialog, whichever AlertDialog it is. */
    public static String dialogTitle() {
        Dialog dialog = dialog();
        if (dialog == null) return null;
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // A framework AlertDialog keeps its title under the platform's own alertTitle id, which is
        // looked up by name at run time.
        if (title == null) title = dialog.findViewById(dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        return title.getText().toString();
    }

    /** Types into the open input dialog and presses its Set button. */
    public static void enter(String input) {
        Dialog dialog = dialog();
        // Types into the first EditText of the dialog's view tree. The cast below assumes a
        // framework AlertDialog.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(input);
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    /** Picks an item of the open dialog's list, as a tap on it would. */
    public static void chooseItem(int position) {
        Dialog dialog = dialog();
        android.widget.ListView list = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        // With a null view, performItemClick still calls the list's item click listener with this
        // position and id.
        list.performItemClick(null, position, position);
        waitUntil(() -> true);
    }

    /** Presses a button of the open support AlertDialog. */
    public static void press(int which) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
        waitUntil(() -> true);
    }

    public static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first, returning the first match in child order, the root itself included, or null.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
