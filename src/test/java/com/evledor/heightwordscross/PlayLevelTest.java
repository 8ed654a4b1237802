/*
 * Plays level 0 through the UI with LevelTestBase helpers. Most words are marked found first, so
 * only the last one or two are typed. The tests follow the level from the grid, control panel and
 * timer through rewards and saved prefs to the chain of end popups, which closes on the levels
 * screen.
 */
package com.evledor.heightwordscross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

/** Playing a level, from the first letter to the end popups. */
public class PlayLevelTest extends LevelTestBase {
    /** Photo, timer, grid and panel; a wrong word stays, typed letters come off, words are found, the level is won. */
    @Test
    public void playLevelToTheEnd() {
        start();
        activity.mPlayer.setHasSeenTutorial();
        // Words 0 to 5 of level 0 are found before opening, so words 6 and 7 remain.
        markFound(0, 0, 1, 2, 3, 4, 5);
        String id = model(0).imageId;
        open(0);
        waitLetters();
        assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
        View bar = activity.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertNotNull(bar.getAnimation());
        assertEquals(24, level.mGameGridView.getChildCount());
        // The panel offers 12 letters, the size of a word's input pool.
        assertEquals(12, level.mControlPanel.getCurrentLetters().size());

        Grid.Word owl = model(0).grid.words[6];
        // Tapping any letter of a word selects that word.
        tap(owl.letters.get(1));
        assertSame(owl, level.mGameGridView.mSelectedWord);
        waitLetters();
        press('W');
        press('O');
        // W, O, L is the wrong order: the word is not found, and its first cell stays selected for
        // input.
        press('L');
        assertFalse(owl.found);
        assertEquals(Grid.Letter.Status.INPUT_SELECTED, owl.letters.get(0).status);
        // Tapping each typed letter takes it back off, so the word no longer counts as started.
        for (Grid.Letter l : owl.letters) tap(l);
        assertNull(owl.letters.get(0).userChoiceView);
        assertFalse(owl.hasStartedWriting());

        int coins = activity.mPlayer.coinCount;
        int reward = activity.mConfig.word_found_reward;
        typeSelected();
        assertTrue(owl.found);
        assertEquals(Grid.Letter.Status.FOUND, owl.letters.get(2).status);
        tap(owl.letters.get(0)); // a found word's letter stays
        assertEquals(Grid.Letter.Status.FOUND, owl.letters.get(0).status);
        assertNotNull(owl.letters.get(0).userChoiceView);
        assertEquals(coins + reward, activity.mPlayer.coinCount);
        // The find pays word_found_reward and saves the found flags, with word 6 now true.
        assertEquals("[true,true,true,true,true,true,true,false]", unique().getString("foundWords-" + id, null));

        // After a find, the last unfound word is selected without a tap.
        assertSame(model(0).grid.words[7], level.mGameGridView.mSelectedWord);
        waitLetters();
        typeSelected();
        idleFor(1000);
        // Won inside the limit, so the end popup offers time_bonus_reward and progress is unlocked
        // to 2.
        assertTrue(popupText(), popupText().contains("Time bonus: " + activity.mConfig.time_bonus_reward + " coins"));
        assertEquals(2, activity.mPlayer.progress);
        int best = unique().getInt("lowest-elapsed-" + id, 0);
        assertTrue(best > 0);
        coins = activity.mPlayer.coinCount;
        popup(R.id.ok_button);
        assertEquals(coins + activity.mConfig.time_bonus_reward, activity.mPlayer.coinCount);
        // The last elapsed time equals the best time, since this is the first win.
        assertEquals(best, unique().getInt("elapsed-" + id, 0));
        assertTrue(popupText(), popupText().contains(activity.mConfig.image_end_rewarded_video_reward + " free coins"));
        popup(R.id.ok_button);
        assertEquals("Thanks for watching! Enjoy your reward.", popupText().trim());
        popup(R.id.ok_button);
        // Each OK moves the chain along: time bonus paid, video offered, thanks shown, video
        // reward paid.
        assertEquals(coins + activity.mConfig.time_bonus_reward + activity.mConfig.image_end_rewarded_video_reward,
                activity.mPlayer.coinCount);
        assertNotNull(top(LevelsFragment.class));
    }

    /** Past the time limit there is no bonus, the best time of a faster play stays, the video can be declined. */
    @Test
    public void lateWinKeepsBestTime() {
        start();
        activity.mPlayer.setHasSeenTutorial();
        markFound(0, 0, 1, 2, 3, 4, 5, 6);
        model(0).timespent = 200;
        model(0).lowestTimespent = 100;
        open(0);
        waitLetters();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        int coins = activity.mPlayer.coinCount + activity.mConfig.word_found_reward;
        typeSelected();
        idleFor(1000);
        // The time shown is at least the 200 seconds loaded, so it reads 3:2x.
        assertTrue(popupText(), popupText().startsWith("Picture complete! Your time: 3:2"));
        assertEquals(100, model(0).lowestTimespent);
        assertEquals(100, unique().getInt("lowest-elapsed-" + model(0).imageId, 100));
        popup(R.id.ok_button);
        // Closing the video offer pays nothing more than the word reward.
        popup(R.id.close);
        assertEquals(coins, activity.mPlayer.coinCount);
        assertNotNull(top(LevelsFragment.class));
    }
}
