/*
 * Walks level 0's tutorial states through the UI, reading the control panel's state and label
 * after each step. The first test plays the word-finding messages and the bonus-letter tooltip;
 * the second leaves the tutorial flag unset so the level types a word for the player.
 */
package com.evledor.heightwordscross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** The first level's tutorials. */
public class TutorialTest extends LevelTestBase {
    private String label() {
        return ((TextView) level.mControlPanel.findViewById(R.id.tuto_label)).getText().toString();
    }

    private ControlPanel.EState state() {
        return level.mControlPanel.mState.value;
    }

    /** Find-first-word, deselect-letter, select-word and second-word messages, a word chosen after a win, the bonus-letter tooltip. */
    @Test
    public void firstLevelTutorials() {
        start();
        activity.mPlayer.setHasSeenTutorial();
        open(0);
        Grid.Word first = level.mGameGridView.mSelectedWord;
        assertEquals(ControlPanel.EState.TUTO_FIND_FIRST_WORD, state());
        assertEquals("Find the word " + first.str + " with the letters below", label());
        waitLetters();

        // The next letter the word needs, skipping the first one if it was already given.
        Grid.Letter next = first.letters.get(first.letters.get(0).status == Grid.Letter.Status.FOUND ? 1 : 0);
        for (ControlPanel.Letter l : level.mControlPanel.getCurrentLetters()) {
            // Any enabled letter other than the needed one counts as a wrong press and brings up
            // the deselect message.
            if (l.c != next.c && l.status == ControlPanel.LetterStatus.ENABLED) {
                press(l.c);
                break;
            }
        }
        assertEquals(ControlPanel.EState.TUTO_DESELECT, state());
        assertEquals("Wrong letter? Tap it in the grid to remove it", label());
        tap(next);
        assertFalse(first.hasStartedWriting());

        typeSelected();
        assertTrue(first.found);
        assertEquals(ControlPanel.EState.TUTO_SELECT, state());
        assertEquals("Tap a word in the grid to select it", label());

        // Whichever of words 6 and 7 was not solved first.
        Grid.Word second = model(0).grid.words[first.index == 7 ? 6 : 7];
        tap(second.letters.get(1));
        assertEquals(ControlPanel.EState.TUTO_FIND_SECOND_WORD, state());
        assertEquals("Well done! Now find another word", label());
        waitLetters();
        typeSelected();
        assertTrue(second.found);
        Grid.Word third = level.mGameGridView.mSelectedWord;
        assertFalse(third.found);
        assertEquals(ControlPanel.EState.WORD_ON, state());
        // Past the tutorial, winning a word selects the next word, and the panel follows it.
        assertEquals(third, level.mControlPanel.mState.word);

        waitLetters();
        typeSelected();
        assertFalse(unique().getBoolean("tutoLetterShown", false));
        // Idles past the hint interval so the bonus-letter tooltip appears; it is shown once and
        // then flagged in prefs.
        fastIdle((int) activity.mConfig.hint_tip_interval * 1200);
        idleFor(500);
        assertEquals("Tap here to reveal a letter", ((TextView) level.toolTip.findViewById(R.id.text_view)).getText().toString());
        assertTrue(level.toolTip.isAttachedToWindow());
        assertTrue(unique().getBoolean("tutoLetterShown", false));
    }

    /** The first level opened types the selected word's letters for the player, once. */
    @Test
    public void autoTypingTutorial() {
        start();
        // setHasSeenTutorial is not called here, so the auto-typing tutorial runs.
        open(0);
        Grid.Word word = level.mGameGridView.mSelectedWord;
        idleFor(6000);
        assertTrue(activity.getPreferences(0).getBoolean("seen_tutorial", false));
        // After 6 seconds the word has letters typed, or is already found.
        assertTrue("letters of " + word.str + " typed for the player", word.found || word.hasStartedWriting());
    }
}
