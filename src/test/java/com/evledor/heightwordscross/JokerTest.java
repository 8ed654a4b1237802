package com.evledor.heightwordscross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** Jobs 6 and 7: the letter joker and the friend joker with its video offers. */
public class JokerTest extends LevelTestBase {
    private int coins() {
        return activity.mPlayer.coinCount;
    }

    private void back() {
        activity.onBackPressed();
        idleFor(500);
    }

    /** The first letter joker explains and charges on OK, the next charges at once; each reveals a letter, and the last letter completes the word. */
    @Test
    public void letterJokerRevealsLetters() {
        openLevel(1, false);
        Grid.Word word = model(1).grid.words[0];
        for (Grid.Word w : model(1).grid.words) {
            if (hidden(w) > hidden(word)) word = w;
        }
        for (Grid.Letter l : word.letters) {
            if (l.words.get(0) == word && l.status != Grid.Letter.Status.FOUND) {
                tap(l);
                break;
            }
        }
        waitLetters();
        assertEquals(word, level.mControlPanel.mState.word);
        int hidden = hidden(word);
        int coins = coins();
        int cost = activity.mConfig.bonus_letter_cost;

        click(level.mControlPanel.jokerLetter);
        assertEquals("A letter of the selected word will be revealed.", popupText());
        popup(R.id.ok_button);
        assertEquals(coins - cost, coins());
        assertEquals(hidden - 1, hidden(word));
        assertTrue(activity.getPreferences(0).getBoolean("seen_joker_popup", false));

        click(level.mControlPanel.jokerLetter);
        assertNull(popupText());
        assertEquals(coins - 2 * cost, coins());
        assertEquals(hidden - 2, hidden(word));

        Grid.Letter last = null;
        for (Grid.Letter l : word.letters) {
            if (l.status != Grid.Letter.Status.FOUND) last = l;
        }
        for (Grid.Letter l : word.letters) {
            if (l.status != Grid.Letter.Status.FOUND && l != last) press(l.c);
        }
        click(level.mControlPanel.jokerLetter);
        idleFor(2000);
        assertTrue(word.found);
        assertEquals(coins - 3 * cost + activity.mConfig.word_found_reward, coins());
    }

    /** Too few coins opens the coin store (through the popup and at once); nothing to reveal gives the coins back. */
    @Test
    public void letterJokerRefusals() {
        openLevel(0, false);
        activity.mPlayer.setCoin(10);
        click(level.mControlPanel.jokerLetter);
        popup(R.id.ok_button);
        assertNotNull(top(BuyCoinPopupFragment.class));
        assertEquals(10, coins());
        back();
        back();

        // A found word comes back on the panel with the first level's reminder.
        activity.mPlayer.setCoin(100);
        typeSelected();
        fastIdle(16000);
        idleFor(1000);
        assertTrue(level.mControlPanel.mState.word.found);
        assertEquals(View.VISIBLE, level.mControlPanel.jokerLetter.getVisibility());
        int coins = coins();
        click(level.mControlPanel.jokerLetter);
        popup(R.id.ok_button);
        assertEquals(coins, coins());

        activity.mPlayer.setCoin(10);
        click(level.mControlPanel.jokerLetter);
        assertNotNull(top(BuyCoinPopupFragment.class));
        back();

        activity.mPlayer.setCoin(coins);
        click(level.mControlPanel.jokerLetter);
        assertEquals("coins back after a joker with nothing to reveal", coins, coins());
    }

    /** The friend joker offers a video for a free letter once per level, then is greyed out. */
    @Test
    public void friendJokerGivesOneLetterPerLevel() {
        openLevel(1, false);
        Grid.Word word = level.mControlPanel.mState.word;
        int hidden = hidden(word);
        View button = level.mControlPanel.jokerFriend.findViewById(R.id.joker_friend_button);
        click(button);
        assertEquals("Stuck? Watch a video to get a free letter.", popupText());
        popup(R.id.ok_button);
        assertEquals("Thanks for watching! Enjoy your reward. A letter of the selected word will be revealed.", popupText());
        popup(R.id.ok_button);
        assertEquals(hidden - 1, hidden(word));
        assertEquals(1, activity.getPreferences(0).getInt("hint" + model(1).imageId, 0));
        assertEquals(130, level.mControlPanel.jokerFriend.getBackground().getAlpha());

        click(button);
        fastIdle(35000);
        assertNull(popupText());
    }

    /** On a level after the first, idling brings the video offer, three times at most. */
    @Test
    public void idleTimerOffersHintThreeTimes() {
        openLevel(1, false);
        int offers = 0;
        for (int s = 0; s < 80; s++) {
            fastIdle(1000);
            if (popupText() != null) {
                assertEquals("Stuck? Watch a video to get a free letter.", popupText());
                offers++;
                popup(R.id.close);
            }
        }
        assertEquals(3, offers);
    }
}
