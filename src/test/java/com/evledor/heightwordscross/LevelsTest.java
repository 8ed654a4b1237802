/*
 * Drives the levels screen and the full-screen picture through the real UI, as a player does. Each
 * test calls openLevels, whose prep callback edits the player or level models after the consent
 * popup closes but before the levels screen is built, so the cells reflect that state. The cell,
 * text and visibility helpers read the GridView's child views, and tap goes through the grid's
 * item click, returning whatever popup it raised. Assertions then check the models, the "unique"
 * preferences and the fragment on top.
 */
package com.evledor.heightwordscross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evledor.heightwordscross.model.LevelModel;
import com.evledor.heightwordscross.model.Player;

import org.junit.Test;

/** Jobs 4 (levels screen) and 9 (full-screen picture). */
public class LevelsTest extends AppTestBase {
    /**
     * Set by openLevels; every helper below reads cells through it, so it must run first.
     */
    private GridView grid;

    /** Starts, accepts the consent popup, lets prep change the model, then presses Home's play. */
    private void openLevels(Runnable prep) {
        start();
        click(R.id.ok_button);
        // Runs before the play press, so the levels screen draws from the changed models.
        prep.run();
        click(R.id.play_button);
        assertNotNull(top(LevelsFragment.class));
        grid = activity.findViewById(R.id.grid_levels);
    }

    private void finish(int index) {
        LevelModel level = activity.mLevels.levels.get(index);
        // Marking every word found is what makes the level count as finished for the screen and
        // the replay offer.
        for (Grid.Word word : level.grid.words) word.found = true;
        // 65 seconds is the value the first test expects to read back as "1:05".
        level.lowestTimespent = level.timespent = 65;
    }

    /**
     * GridView only keeps children for visible rows, so the adapter position is shifted by the
     * first visible position to find the child.
     */
    private View cell(int index) {
        return grid.getChildAt(index - grid.getFirstVisiblePosition());
    }

    private String text(int index, int id) {
        return ((TextView) cell(index).findViewById(id)).getText().toString();
    }

    private int visibility(int index, int id) {
        return cell(index).findViewById(id).getVisibility();
    }

    /**
     * Returns null when the tap raised no OkButtonPopupFragment, for example when it opened a
     * level directly.
     */
    private OkButtonPopupFragment tap(int index) {
        grid.performItemClick(cell(index), index, 0);
        idleFor(500);
        return top(OkButtonPopupFragment.class);
    }

    private void ok(OkButtonPopupFragment popup) {
        click(popup.getView().findViewById(R.id.ok_button));
    }

    /** Numbered cells, best time and replay mark, the lock, picture, banner; a tap plays. */
    @Test
    public void levelsScreenShowsCellsAndPlaysAnOpenLevel() {
        openLevels(() -> {
            finish(0);
            // Progress 2 with level 0 finished leaves index 1 open and index 2 locked, which the
            // checks below rely on.
            activity.mPlayer.setProgress(2);
        });
        assertEquals("1", text(0, R.id.count));
        assertEquals("1:05", text(0, R.id.time));
        assertEquals(View.VISIBLE, visibility(0, R.id.lock_image));
        assertEquals("2", text(1, R.id.count));
        assertEquals(View.GONE, visibility(1, R.id.time));
        assertEquals(View.INVISIBLE, visibility(1, R.id.lock_image));
        assertEquals(View.VISIBLE, visibility(2, R.id.lock_image));
        // The finished level 1 is not the selection: the open level 2 is, with its picture.
        assertEquals(1, activity.mPlayer.selectedLevel);
        assertNotNull(((ImageView) activity.findViewById(R.id.selected_image)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adLayout)).getChildCount());

        // The open, unfinished level is played at once, with no popup in between.
        tap(1);
        idleFor(1000);
        assertSame(activity.mLevels.levels.get(1), top(InLevelFragment.class).mLevel);
    }

    /** The first locked level unlocks for unlock_image_cost; too few coins open the store. */
    @Test
    public void firstLockedLevelUnlocksForCoinsOrOpensTheStore() {
        openLevels(() -> { });
        Player player = activity.mPlayer;
        int coins = player.coinCount;
        // With the starting progress, index 1 is the first locked level, so the tap raises the
        // unlock popup carrying its price.
        OkButtonPopupFragment popup = tap(1);
        int cost = activity.mConfig.unlock_image_cost;
        assertEquals(cost, popup.mCost);
        ok(popup);
        assertEquals(2, activity.getSharedPreferences("unique", 0).getInt("progress", 0));
        assertEquals(coins - cost, player.coinCount);
        assertEquals(View.INVISIBLE, visibility(1, R.id.lock_image));
        assertEquals(View.VISIBLE, visibility(2, R.id.lock_image));

        // One coin short of the price: the OK opens the coin store and neither progress nor coins
        // move.
        player.setCoin(cost - 1);
        ok(tap(2));
        assertNotNull(top(BuyCoinPopupFragment.class));
        assertEquals(2, player.progress);
        assertEquals(cost - 1, player.coinCount);
    }

    /** A finished level offers a replay for replay_cost that resets it, then plays it. */
    @Test
    public void finishedLevelIsResetAndPlayedForReplayCost() {
        openLevels(() -> {
            finish(0);
            activity.mPlayer.setProgress(2);
        });
        LevelModel level = activity.mLevels.levels.get(0);
        int coins = activity.mPlayer.coinCount;
        OkButtonPopupFragment popup = tap(0);
        assertEquals(activity.mConfig.replay_cost, popup.mCost);
        ok(popup);
        idleFor(1000);
        assertEquals(coins - popup.mCost, activity.mPlayer.coinCount);
        assertEquals(0, level.getScore());
        SharedPreferences prefs = activity.getSharedPreferences("unique", 0);
        // The reset writes 0 for the level's elapsed time, so the -1 default cannot satisfy the
        // check.
        assertEquals(0, prefs.getInt("elapsed-" + level.imageId, -1));
        // The "true" default makes the check fail if the key is missing, so it passes only when a
        // stored list with no found word exists.
        assertFalse(prefs.getString("foundWords-" + level.imageId, "true").contains("true"));
        assertSame(level, top(InLevelFragment.class).mLevel);
    }

    /** No banner for a paying player; closing a popup moves a finished selection on. */
    @Test
    public void payingPlayerHasNoBannerAndClosingAPopupRefreshesTheSelection() {
        openLevels(() -> {
            activity.mPlayer.isPaying = true;
            activity.mPlayer.setProgress(3);
        });
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adLayout).getVisibility());
        assertEquals(0, activity.mPlayer.selectedLevel);
        // Finished only after the screen is built, so the earlier selection of 0 goes stale until
        // the popup closes.
        finish(0);
        assertNotNull(tap(3));
        click(R.id.back_button);
        assertNotNull(top(LevelsFragment.class));
        assertEquals(2, activity.mPlayer.selectedLevel);
    }

    /** The photo and the zoom button show the level's picture; a tap closes it. */
    @Test
    public void photoAndZoomShowThePictureFullScreen() {
        openLevels(() -> { });
        // A second play press, now on the levels screen, opens the selected level.
        click(R.id.play_button);
        InLevelFragment level = top(InLevelFragment.class);
        View zoom = activity.findViewById(R.id.zoom);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // Both openers, the level's photo and the zoom button, go through the same open and close
        // checks.
        for (View opener : new View[] {level.getView().findViewById(R.id.image), zoom}) {
            click(opener);
            ImageFullScreenFragment full = top(ImageFullScreenFragment.class);
            assertEquals(level.mLevel.imageId, full.getArguments().getString("imageId"));
            assertNotNull(((ImageView) full.getView().findViewById(R.id.full_image)).getDrawable());
            click(full.getView());
            assertSame(level, top(InLevelFragment.class));
        }
    }
}
