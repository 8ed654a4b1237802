/*
 * Covers start-up through MainActivity: the first home screen, the consent popup, and the test
 * hooks. restart() builds a fresh activity over the same shared preferences, standing for an app
 * relaunch, so tests can check what a new start reads back.
 */
package com.evledor.heightwordscross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.evledor.heightwordscross.model.LevelModel;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 (start), 2 (consent on first start) and 14 (test hooks). */
public class StartTest extends AppTestBase {
    private void restart() {
        // The new activity replaces the field, so later helpers act on it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    private String coins() {
        return ((TextView) activity.findViewById(R.id.coin_count)).getText().toString();
    }

    /** Home with initial_coin_count and the bundled levels; a restart keeps coins, progress, found words and times. */
    @Test
    public void startShowsHomeAndRestartKeepsState() throws Exception {
        start();
        // Dismisses the consent popup a first start shows over Home.
        click(R.id.ok_button);
        assertNotNull(top(HomeFragment.class));
        assertEquals(String.valueOf(activity.mConfig.initial_coin_count), coins());
        String images = Useful.loadJSONFromAsset("config/images.json", activity);
        // One level per bundled image.
        assertEquals(new JSONObject(images).getJSONArray("images").length(), activity.mLevels.levels.size());

        activity.mPlayer.setCoin(77);
        activity.mPlayer.setProgress(3);
        LevelModel level = activity.mLevels.levels.get(1);
        int score = level.getScore();
        int word = 0;
        while (level.isWordFound(word)) word++;
        level.grid.words[word].found = true;
        level.saveFoundWords(activity);
        level.setElapsedTime(42, activity);
        restart();
        assertEquals("77", coins());
        assertEquals(3, activity.mPlayer.progress);
        level = activity.mLevels.levels.get(1);
        assertTrue(level.isWordFound(word));
        // The word found before the restart raises the score by exactly one.
        assertEquals(score + 1, level.getScore());
        assertEquals(42, level.timespent);
    }

    /** The GDPR popup shows until OK is pressed; its privacy button opens the browser. */
    @Test
    public void consentPopupShowsUntilAccepted() {
        start();
        assertNotNull(top(GdprPopupFragment.class));
        click(R.id.privacy_link_button);
        // The privacy button launches a VIEW intent while the popup stays up.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertNotNull(top(GdprPopupFragment.class));
        restart();
        // Not accepted yet, so the popup shows again after a restart.
        assertNotNull(top(GdprPopupFragment.class));
        click(R.id.ok_button);
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("hasSeenGdprPopup", false));
        assertNotNull(top(HomeFragment.class));
        restart();
        assertNotNull(top(HomeFragment.class));
    }

    /** HomeFragment.test() clears the "unique" prefs; InLevelFragment.test() closes the level. */
    @Test
    public void testHooksClearPrefsAndCloseLevel() {
        start();
        click(R.id.ok_button);
        activity.mPlayer.setCoin(5);
        // The hook wipes the "unique" prefs, so the coins just set are gone.
        top(HomeFragment.class).test();
        settle();
        assertFalse(activity.getSharedPreferences("unique", Context.MODE_PRIVATE).contains("coinCount"));

        click(R.id.play_button);
        // Two play clicks lead from Home to an open level.
        click(R.id.play_button);
        InLevelFragment level = top(InLevelFragment.class);
        assertNotNull(level);
        level.test();
        // Closing the level takes some time before the levels screen is on top.
        idleFor(1500);
        assertNotNull(top(LevelsFragment.class));
    }
}
