package com.evledor.heightwordscross;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.evledor.heightwordscross.model.LevelModel;

import java.time.Duration;


/**
 * Opens a level as the player does (GDPR OK, Home play, a thumbnail of the levels screen) and
 * plays its grid and letter panel.
 */
public abstract class LevelTestBase extends AppTestBase {
    protected InLevelFragment level;

    protected SharedPreferences unique() {
        return activity.getSharedPreferences("unique", 0);
    }

    protected LevelModel model(int index) {
        return activity.mLevels.levels.get(index);
    }

    /** Marks words of level index found, as a saved session leaves them. */
    protected void markFound(int index, int... words) {
        for (int w : words) {
            Grid.Word word = model(index).grid.words[w];
            word.found = true;
            for (Grid.Letter l : word.letters) {
                l.status = Grid.Letter.Status.FOUND;
                l.userChoice = l.c;
            }
        }
    }

    /** After start(): opens level index from the levels screen; the panel may still show a tutorial. */
    protected InLevelFragment open(int index) {
        if (index > 0) activity.mPlayer.setProgress(index + 1);
        click(R.id.ok_button);
        click(R.id.play_button);
        GridView grid = activity.findViewById(R.id.grid_levels);
        grid.performItemClick(null, index, index);
        idleFor(1000);
        return level = top(InLevelFragment.class);
    }

    /** Starts the app and opens level index with its letters on the panel; tutorial off skips the auto-typing. */
    protected InLevelFragment openLevel(int index, boolean tutorial) {
        start();
        if (!tutorial) activity.mPlayer.setHasSeenTutorial();
        open(index);
        waitLetters();
        return level;
    }

    protected void waitLetters() {
        for (int i = 0; i < 50 && level.mControlPanel.getCurrentLetters() == null; i++) idleFor(100);
    }

    /** Touches the first free panel letter c. */
    protected void press(char c) {
        for (ControlPanel.Letter l : level.mControlPanel.getCurrentLetters()) {
            if (l.c == c && l.status == ControlPanel.LetterStatus.ENABLED) {
                l.v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                idleFor(300);
                return;
            }
        }
        throw new AssertionError("no free letter " + c);
    }

    /** Types the hidden letters of the selected word, then lets the win play out. */
    protected Grid.Word typeSelected() {
        Grid.Word word = level.mGameGridView.mSelectedWord;
        for (Grid.Letter l : word.letters) {
            if (l.status != Grid.Letter.Status.FOUND) press(l.c);
        }
        idleFor(3000);
        return word;
    }

    /** Taps the grid cell of letter l. */
    protected void tap(Grid.Letter l) {
        level.mGameGridView.letterLayouts.get(l.idx).performClick();
        idleFor(300);
    }

    /** The text of the popup on top, null when none is. */
    protected String popupText() {
        OkButtonPopupFragment popup = top(OkButtonPopupFragment.class);
        return popup == null ? null : ((TextView) popup.getView().findViewById(R.id.content_text)).getText().toString();
    }

    /** Presses a button (ok_button, close) of the popup on top. */
    protected void popup(int button) {
        click(top(OkButtonPopupFragment.class).getView().findViewById(button));
    }

    /** Letters of word still hidden. */
    protected static int hidden(Grid.Word word) {
        int n = 0;
        for (Grid.Letter l : word.letters) {
            if (l.status != Grid.Letter.Status.FOUND) n++;
        }
        return n;
    }

    /** Moves the clock on without waiting for other threads. */
    protected void fastIdle(int ms) {
        for (int done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
