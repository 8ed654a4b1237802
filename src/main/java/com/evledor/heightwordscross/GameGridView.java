/*
 * Renders a level's letter grid as square cells and drives word selection, letter input and the
 * found-word animation on it. Cells in letterLayouts share their indexes with mGridLevel.mLetters,
 * and each letter's Status picks its background color, so status changes go through
 * setLetterStatus to restyle the cell. Taps select a word and reset the other words, and inputChar
 * fills the selected word's first free slot from a control-panel letter. A typed letter lives in a
 * separate overlay view in the grandparent FrameLayout, which hides the grid cell beneath it.
 * Observers on obs are notified with each selected word.
 */
package com.evledor.heightwordscross;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.easy.adri.Patterns.Observer;
import com.easy.adri.Useful;
import com.easy.adri.ViewHelpers;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

public class GameGridView extends GridLayout {
    /**
     * Cell views in the same row-major order as mGridLevel.mLetters, so a letter's idx indexes
     * both lists.
     */
    public ArrayList<FrameLayout> letterLayouts = new ArrayList<>();
    public Grid mGridLevel;
    MainActivity mainActivity;
    /**
     * Word receiving input. It is null until the first selection, and several methods dereference
     * it without a null check.
     */
    Grid.Word mSelectedWord;
    Grid.Word mPreviousSelectedWord;
    int mGridPadding;
    int mLetterSize;
    /**
     * Cleared by disable() so that cell taps do nothing.
     */
    boolean touchEnabled = true;
    Observer.Observed obs = new Observer.Observed();

    public GameGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mGridPadding = getResources().getDimensionPixelOffset(R.dimen.letters_grid_padding);
    }

    /**
     * Cells are square, so the smaller fit wins. For example, a 1080 px screen with 20 px padding
     * and 8 columns gives 130, a 900 px view with 6 rows gives 143, and 130 is used.
     */
    private int computeLetterSize(int gridWidth, int gridHeight) {
        return Math.min(computeLetterWidth(gridWidth), computeLetterHeight(gridHeight));
    }

    private int computeLetterWidth(int gridWidth) {
        return (Useful.getScreenWidth((Activity)getContext()) - mGridPadding * 2) / gridWidth;
    }

    /**
     * Uses the view's current height, so the grid must be laid out before populateLetters;
     * otherwise the size comes out zero or negative.
     */
    private int computeLetterHeight(int gridHeight) {
        return (getHeight() - mGridPadding * 2) / gridHeight;
    }

    /**
     * Needs mGridLevel to be set. It builds one identically sized and padded cell per letter, in
     * the order of mLetters, and styles each one without animation.
     */
    public void populateLetters() {
        mLetterSize = computeLetterSize(mGridLevel.mWidth, mGridLevel.mHeight);
        this.setRowCount(mGridLevel.mHeight);
        this.setColumnCount(mGridLevel.mWidth);
        for (int idx = 0 ; idx < mGridLevel.size(); idx++) {
            FrameLayout letterLayout = (FrameLayout)LayoutInflater.from(getContext())
                    .inflate(R.layout.letters, null);

            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.letter_padding);
            letterLayout.setPadding(padding, padding, padding, padding);

            letterLayout.setLayoutParams(new ViewGroup.LayoutParams(mLetterSize, mLetterSize));

            // Captures this cell's index so the listener looks up its own letter.
            final int idx2 = idx;
            letterLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!touchEnabled)
                        return;

                    Grid.Letter letter = mGridLevel.mLetters.get(idx2);

                    // check whether the current letter is part of the selected word
                    boolean letterContainedInSelectedWord = false;
                    // Words are matched by their str text, not by reference.
                    for (Grid.Word word: letter.words) {
                        if (mSelectedWord != null && word.str.equals(mSelectedWord.str)) {
                            letterContainedInSelectedWord = true;
                            break;
                        }
                    }

                    // Tapping a typed letter of an unfound word removes it. The current word stays
                    // selected if the letter belongs to it; otherwise the letter's first word is
                    // selected.
                    if (letter.userChoiceView != null && letter.status != Grid.Letter.Status.FOUND) { // The click is on the actual input letter
                        removeInputLetter(letter);
                        selectWord(letterContainedInSelectedWord ? mSelectedWord : letter.words.get(0));
                    } else { // Else it's that the click on a simple useless letter
                        // A tap on a VOID cell selects nothing. Any other letter without a typed
                        // overlay selects its first word, and selectWord returns early if that
                        // word is already found.
                        if (letter.status != Grid.Letter.Status.VOID)
                            selectWord(letter.words.get(0));
                    }

                    // Undo the selection for the words that needs it (the one that isn't active)
                    for (Grid.Word word: mGridLevel.words) {
                        // Resets the letters of every other word so only the selected word stays
                        // highlighted; unselectWord keeps letters that cross the selected word.
                        if (mSelectedWord != null && !word.str.equals(mSelectedWord.str))
                            unselectWord(word);
                    }
                }
            });

            addView(letterLayout);
            letterLayouts.add(letterLayout);
            applyStyleToLetterLayout(idx, false, 0);
        }

    }

    public void removeBonusHighlights() {
    }

    /**
     * Found words are never selected. The first letter not yet FOUND or INPUT_SELECTED becomes
     * HIDDEN_SELECTED_FIRST, shown white, and the word's other hidden letters become
     * HIDDEN_SELECTED. For a four-letter word with two letters filled, index 2 is marked first. A
     * fully filled word keeps its colors but still becomes the selection.
     */
    public void selectWord(Grid.Word word) {
        if (word.found)
            return ;

        // Update the letters status that belongs to the current word
        Integer firstNotFoundLetter = computeLetterInput(word);
        if (firstNotFoundLetter != null) {
            for (Grid.Letter letter : word.letters) {
                if (letter.status == Grid.Letter.Status.HIDDEN_UNSELECTED ||
                    letter.status == Grid.Letter.Status.HIDDEN_SELECTED_FIRST)
                    setLetterStatus(Grid.Letter.Status.HIDDEN_SELECTED, letter);
            }
            setLetterStatus(Grid.Letter.Status.HIDDEN_SELECTED_FIRST, word.letters.get(firstNotFoundLetter));
        }
        mPreviousSelectedWord = mSelectedWord;
        mSelectedWord = word;

        // Notify observers of the selected word
        obs.sendNotification(word);
    }

    public void clearSelection() {

    }

    /**
     * Dereferences mSelectedWord, so it may only run while a word is selected.
     */
    private boolean letterIsSelected(Grid.Letter letter) {
        for (Grid.Word word: letter.words) {
            if (word.str.equals(mSelectedWord.str))
                return true;
        }
        return false;
    }

    /**
     * Only hidden letters not shared with the selected word go back to HIDDEN_UNSELECTED. FOUND,
     * typed and crossing letters keep their status.
     */
    public void unselectWord(Grid.Word word) {
        for (Grid.Letter letter: word.letters) {
            if ((letter.status != Grid.Letter.Status.FOUND &&
                letter.status != Grid.Letter.Status.INPUT_SELECTED) &&
                !letterIsSelected(letter)
            )
                setLetterStatus(Grid.Letter.Status.HIDDEN_UNSELECTED, letter);
        }
    }

    private void setLetterStatus(Grid.Letter.Status status, Grid.Letter letter) {
        // The old status is read before it changes so the color animation starts from what the
        // cell showed.
        Grid.Letter.Status fromStatus = letter.status;
        letter.status = status;
        applyStyleToLetterLayout(letter.idx, true, colorFromStatus(fromStatus));
    }

    private void applyStyleToLetterLayout(int idx, boolean animate, int fromColor) {
        FrameLayout letterLayout = letterLayouts.get(idx);
        Grid.Letter letter = mGridLevel.mLetters.get(idx);
        applyStyleToLetterLayout(letterLayout, letter, animate, fromColor);
    }

    private void applyStyleToLetterLayout(FrameLayout letterLayout, Grid.Letter letter, boolean animate, int fromColor) {
        // When an overlay exists, the grid cell is hidden and the text and color are applied to
        // the overlay instead.
        if (letter.userChoiceView != null) {
            letterLayout.setVisibility(View.INVISIBLE);
            letterLayout = (FrameLayout)letter.userChoiceView;
        }

        TextView textView = letterLayout.findViewById(R.id.textView);
        if (!letter.visible()) {
            textView.setText("");
        } else {
            textView.setText(String.valueOf(letter.userChoice));
        }

        // mutate gives this cell its own drawable state, so recoloring one background does not
        // recolor the others inflated from the same layout.
        final GradientDrawable textViewLetterBackgroundDraw = (GradientDrawable)textView.getBackground().mutate();
        if (animate) {
            int toColor = colorFromStatus(letter.status);
            // Fades between the two status colors over 200 ms using ARGB interpolation.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            colorAnimation.setDuration(200);
            colorAnimation.addUpdateListener(
                animator -> textViewLetterBackgroundDraw.setColor((int) animator.getAnimatedValue()));
            colorAnimation.start();
        } else {
            textViewLetterBackgroundDraw.setColor(colorFromStatus(letter.status));
        }
    }

    private int colorFromStatus(Grid.Letter.Status status) {
        Resources res = getResources();

        switch (status) {
            case HIDDEN_UNSELECTED:
                return res.getColor(R.color.hiddenUnselected);
            case HIDDEN_SELECTED:
                return res.getColor(R.color.hiddenSelected);
            case HIDDEN_SELECTED_FIRST:
                return res.getColor(R.color.white);
            case INPUT_SELECTED:
                return res.getColor(R.color.orange);
            case FOUND:
                return res.getColor(R.color.blue);
            default:
                // Covers VOID and any other status without its own color.
                return res.getColor(R.color.emptyLetterBackground);
        }
    }

    public void setJokerHighlight() {
    }

    private int getSign(int number) {
        if (number > 0) return 1;
        if (number < 0) return -1;
        return 0;
    }

    private int notMoreThan(int value, int more) {
        return (value > more) ? more : value;
    }

    /**
     * Maps a point to a clamped column and row. With 20 px padding and 130 px cells, x = 1100
     * gives 8, clamped to 7 on an 8-wide grid. Java division truncates toward zero, so x = 10
     * already gives 0, while x = -200 gives -1 and is raised to 0.
     */
    private int[] touchCoordinatesToCellPosition(Point point) {
        int x = point.x;
        int y = point.y;
        x -= mGridPadding;
        y -= mGridPadding;
        final int i = notMoreThan(x / mLetterSize, mGridLevel.mWidth - 1);
        final int j = notMoreThan(y / mLetterSize, mGridLevel.mHeight - 1);
        return new int[]{i < 0 ? 0 : i, j < 0 ? 0 : j};
    }


    /**
     * Row-major lookup: column 3 of row 2 on an 8-wide grid is index 19.
     */
    public View getViewWithCellPosition(int column, int row) {
        return letterLayouts.get(row * mGridLevel.mWidth + column);
    }

    public void enable() { touchEnabled = true; }
    public void disable() { touchEnabled = false; }

    /**
     * Springs the property back to 1 with low damping and stiffness, so the letter overshoots and
     * wobbles before it settles.
     */
    private SpringAnimation configureAnimation(View animatedView, DynamicAnimation.ViewProperty property) {
        float dampingRatio = 0.2f;
        float stiffness = 50f;
        float finalPosition = 1f;

        SpringForce springForce = new SpringForce(finalPosition)
            .setDampingRatio(dampingRatio)
            .setStiffness(stiffness);

        return new SpringAnimation(animatedView, property, finalPosition)
            .setSpring(springForce);
    }

    /**
     * Scales the view to 1.3 over 200 ms and returns Useful.delay for the same duration, so a then
     * callback runs once the grow is done.
     */
    private Promise animateGrow(View letterLayout) {
        final float scaleFactor = 1.3f;
        final int duration = 200;

        ViewPropertyAnimator growAnimation = letterLayout.animate();
        Interpolator interpolator = new DecelerateInterpolator();

        growAnimation
            .scaleX(scaleFactor)
            .scaleY(scaleFactor)
            .setDuration(duration)
            .setInterpolator(interpolator)
            .start();

        return Useful.delay(duration);
    }
    /**
     * The returned promise is a 70 ms delay, not the end of the grow and spring, so the animations
     * of successive letters overlap.
     */
    private Promise animateLetterWin(Grid.Letter letter) {
        final int duration = 70;

        View letterLayout = letterLayouts.get(letter.idx);
        if (letter.userChoiceView != null) {
            // A letter that is input by the user need to be rendered with an additional widget
            letterLayout.setVisibility(View.INVISIBLE);
            letterLayout = letter.userChoiceView;
        }

        final View animatedLetter = letterLayout;
        animateGrow(letterLayout)
        .then(o -> {
            configureAnimation(animatedLetter, DynamicAnimation.SCALE_X).start();
            configureAnimation(animatedLetter, DynamicAnimation.SCALE_Y).start();
        });

        return Useful.delay(duration);
    }

    /**
     * Animates the letters one after another. Each letter turns FOUND when its 70 ms delay ends,
     * and then the rest of the list is processed the same way, so a three-letter word starts its
     * letters about 0, 70 and 140 ms apart. An empty list resolves through a zero delay, which
     * ends the chain.
     */
    public Promise animateEachLetter(List<Grid.Letter> letters) {
        if (letters.size() == 0)
            return Useful.delay(0);

        return animateLetterWin(letters.get(0))
            .then(new DonePipe() {
                @Override
                public Promise pipeDone(Object result) {
                    setLetterStatus(Grid.Letter.Status.FOUND, letters.get(0));
                    return animateEachLetter(letters.subList(1, letters.size()));
                }
            });
    }

    public Promise animateWordFound(Grid.Word w) {
        return animateEachLetter(w.letters);
    }

    /**
     * Returns the index of the first letter that is neither FOUND nor INPUT_SELECTED, or null when
     * every letter is one of those.
     */
    private Integer computeLetterInput(Grid.Word word) {
        int idx = 0;
        for (Grid.Letter letter: word.letters) {
            if (letter.status == Grid.Letter.Status.FOUND || letter.status == Grid.Letter.Status.INPUT_SELECTED) {
                idx += 1;
                continue;
            }
            return idx;
        }
        return null;
    }

    /**
     * Requires a selected word. A false result means every slot of that word is filled.
     */
    public boolean canInputChar() {
        return (computeLetterInput(mSelectedWord) != null);
    }

    /**
     * True only for an unfound word in which every letter has a typed choice equal to its solution
     * character c.
     */
    public boolean checkWordIsValid(Grid.Word w) {
        if (w.found)
            return false;
        for (Grid.Letter letter : w.letters) {
            if (letter.userChoice != null && letter.c == letter.userChoice)
                continue;
            return false;
        }
        return true;
    }

    /**
     * Fills the selected word's first free slot and returns false, changing nothing, when the word
     * is full. The status is assigned directly without restyling the cell. The control letter
     * keeps a link to the grid letter so disableLetter can undo the input.
     */
    public boolean inputChar(ControlPanel.Letter controlLetter) {
        Grid.Word word = mSelectedWord;
        Integer idx = computeLetterInput(word);
        if (idx == null)
            return false;
        Grid.Letter letter = word.letters.get(idx);
        letter.userChoice = controlLetter.c;
        letter.status = Grid.Letter.Status.INPUT_SELECTED;
        controlLetter.gridLetter = letter;
        // Reselecting moves the first-slot marker to the next free letter and notifies observers.
        selectWord(word);
        return true;
    }

    private void removeInputLetter(Grid.Letter letter) {
        // Overlays are children of the grandparent FrameLayout, which is where giveLetterAnimated
        // adds them.
        FrameLayout mainLayout = (FrameLayout)getParent().getParent();
        mainLayout.removeView(letter.userChoiceView);
        letter.userChoiceView = null;
        letterLayouts.get(letter.idx).setVisibility(View.VISIBLE);
        letter.userChoice = '\0';
        // The freed slot goes back to HIDDEN_SELECTED with a color animation; the caller's
        // selectWord then recomputes which slot is first.
        setLetterStatus(Grid.Letter.Status.HIDDEN_SELECTED, letter);
    }

    /**
     * Undoes the input made by this control letter, then reselects the current word so its first
     * free slot is recomputed.
     */
    public void disableLetter(ControlPanel.Letter controlLetter) {
        removeInputLetter(controlLetter.gridLetter);
        selectWord(mSelectedWord);
    }

    /**
     * Returns the first unfound word in grid order, or null when every word is found.
     */
    public Grid.Word choseNextWord() {
        for (Grid.Word w : mGridLevel.words) {
            if (w.found)
                continue;
            return w;
        }
        return null;
    }

    public Point getLetterPositionOnScreen(Grid.Letter letter) {
        View lv = letterLayouts.get(letter.idx);
        Point letterPositionOnScreen = ViewHelpers.getLocation(lv);
        // Shifted up by the top bar height so the point matches the coordinates giveLetterAnimated
        // uses to place the overlay.
        letterPositionOnScreen.y -= getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        return letterPositionOnScreen;
    }

    /**
     * Creates the overlay for a typed letter. It starts over the cell at ten times its size and
     * half opacity, then shrinks to full size and opacity in 500 ms on an accelerating curve. The
     * view is added to the grandparent FrameLayout and styled from the letter at once, without a
     * color animation.
     */
    public View giveLetterAnimated(Grid.Letter letter) {
        FrameLayout letterLayout = (FrameLayout)LayoutInflater.from(getContext()).inflate(R.layout.letters, null);
        // One pixel larger than the grid letters
        final int letteSizeFixed = mLetterSize + 1;
        Resources res = getContext().getResources();

        int padding = res.getDimensionPixelSize(R.dimen.letter_padding);
        letterLayout.setPadding(padding, padding, padding, padding);

        letterLayout.setLayoutParams(new ViewGroup.LayoutParams(letteSizeFixed, letteSizeFixed));
        Point letterPositionOnScreen = getLetterPositionOnScreen(letter);

        letterLayout.setScaleX(10);
        letterLayout.setScaleY(10);
        letterLayout.setAlpha(0.5f);
        letterLayout.setX(letterPositionOnScreen.x);
        letterLayout.setY(letterPositionOnScreen.y);
        letterLayout.animate()
            .setDuration(500)
            .scaleX(1)
            .scaleY(1)
            .alpha(1)
            .setInterpolator(new AccelerateInterpolator())
            .start();

        FrameLayout mainLayout = (FrameLayout)getParent().getParent();
        mainLayout.addView(letterLayout);

        applyStyleToLetterLayout(letterLayout, letter, false, 0);
        return letterLayout;
    }

    public boolean isFirstWordSelected() {
        // Compares by reference with the first entry of words.
        return mSelectedWord != null && mSelectedWord == mGridLevel.words[0];
    }
}
