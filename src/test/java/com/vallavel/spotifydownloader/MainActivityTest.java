package com.vallavel.spotifydownloader;

import static com.vallavel.spotifydownloader.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vallavel.spotifydownloader.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        start();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity.findViewById(R.id.main_rv_playlists))) names.add(text(row, R.id.main_txt_name));
        return names;
    }

    @Test
    public void startupListsTheStoredUsersPlaylists() {
        preferences.edit().putString("user_id", "alice").commit();
        MainActivity activity = launch();
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        waitUntil(() -> names(activity).size() == 2);
        assertEquals(List.of("Road Trip", "Chill Evening"), names(activity));
        System.out.println("DIALOG " + dialogTitle());
    }

    @Test
    public void setUserIdStoresItAndListsThatUsersPlaylists() {
        MainActivity activity = launch();
        waitUntil(() -> "Spotify User ID".equals(dialogTitle()));
        enter("bob");
        waitUntil(() -> names(activity).size() == 1);
        assertEquals("bob", preferences.getString("user_id", null));
        assertEquals(List.of("Gym Beats"), names(activity));
        shadowOf(activity).clickMenuItem(R.id.main_menu_setUserId);
        waitUntil(() -> "Spotify User ID".equals(dialogTitle()));
        enter("");
        assertEquals("bob", preferences.getString("user_id", null));
    }
}
