/*
 * Shows the letter keys a player uses to fill the current grid word, plus two joker buttons, and
 * runs the tutorial overlays and the win sequence around them. setState is the entry point: it
 * applies the tutorial transition rules, then for WORD_ON slides the old keys out, builds or
 * reuses the keys of the new word through setWord and slides them back in, and for WORD_WIN
 * shrinks the keys and plays a reward view. Keys are inflated asynchronously, placed by
 * getLetterPlacementOnScreen on two rows of seven slots, added to the grandparent layout and
 * cached per word string in lettersOfWord, so revisiting a word reuses its views and their states.
 * setCorrectSize has to run before keys or jokers are built, because key size depends on the
 * padding it sets.
 */
package com.evledor.heightwordscross;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.easy.adri.Useful;
import com.easy.adri.ViewHelpers;
import com.evledor.heightwordscross.useful.EasyAdri.JavaHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.AndroidDeferredObject;
import org.jdeferred.multiple.MultipleResults;

public class ControlPanel extends FrameLayout {
    /**
     * In this class FLYING is only used to style the copy made by animateLetterFly; toggling moves
     * keys between ENABLED and DISABLED.
     */
    public enum LetterStatus {
        ENABLED,
        DISABLED,
        FLYING
    }

    /**
     * The four TUTO values show an overlay in place of the keys; WORD_ON shows the keys of
     * State.word, and WORD_WIN retracts them and plays the reward sequence.
     */
    public enum EState {
        TUTO_FIND_FIRST_WORD,
        TUTO_FIND_SECOND_WORD,
        TUTO_SELECT,
        TUTO_DESELECT,
        WORD_ON,
        WORD_WIN
    }

    /**
     * value is public and mutable because setState may rewrite a repeated tutorial request to
     * WORD_ON before storing the object; word stays null with the one-argument constructor.
     */
    public static class State {
        public State(EState eState, Grid.Word word) {
            value = eState;
            this.word = word;
        }

        public State(EState eState) {
            value = eState;
        }

        public EState value;
        public Grid.Word word;
    }

    /**
     * getCurrentLetters and most animations read its word, and toggleLetter does nothing unless
     * its value is WORD_ON.
     */
    public State mState;
    /**
     * Should be assigned before a word is first built, because setWord passes its value at that
     * moment to initOnLetterClickListener.
     */
    public JavaHelpers.CallBackWithArg<Letter> mOnLetterClickListener;

    /**
     * Created by createJokers and added to the root layout; hidden during tutorials and the reward
     * view, shown again by setWord.
     */
    public FrameLayout jokerFriend;
    public FrameLayout jokerLetter;

    /**
     * Together with the word index, keys the once-only deselect tutorial flag in toggleLetter.
     */
    public int mLevelIndex;

    /**
     * Keys built once per word string by setWord and reused on later visits, so DISABLED and
     * ENABLED states persist while the player moves between words.
     */
    private Map<String, ArrayList<Letter>> lettersOfWord = new HashMap<>();
    /**
     * Set by showTuto and cleared by removeTuto; while set, animateLettersOut does nothing because
     * the keys have already been slid away.
     */
    private boolean mTutoIsShowing = false;
    private int letterSpacing = this.getResources().getDimensionPixelSize(R.dimen.letter_margin);
    /**
     * Zero until setCorrectSize sets it to a eleventh of the screen width; key size and every slot
     * position depend on it.
     */
    private int gridHorizontalPadding;
    /**
     * The tutorial overlay currently added to this panel, or null when none is shown.
     */
    private LinearLayout mTutoTouchView;

    /**
     * One key: c is its character, v its inflated view, idx its slot (0 to 5 and 7 to 12), and
     * gridLetter the grid cell it fills while DISABLED, or null.
     */
    class Letter {
        char c;
        LetterStatus status;
        View v;
        int idx;
        Grid.Letter gridLetter;
        FrameLayout inputLetter;

        public Letter(char c, LetterStatus status, View v, int idx) {
            this.c = c;
            this.status = status;
            this.v = v;
            this.idx = idx;
        }

        /**
         * Also restyles the view; passing '\0' keeps the text already shown.
         */
        public void setStatus(LetterStatus el) {
            status = el;
            setLetterVisualState('\0', v, status);
        }
    }

    public ControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null when no word is set, and also when the current word's keys have not finished inflating
     * and are not yet cached.
     */
    public ArrayList<Letter> getCurrentLetters() {
        if (mState == null || mState.word == null) {
            return null;
        }
        return lettersOfWord.get(mState.word.str);
    }

    /**
     * Gives each current key a touch handler; returns without change when the current word has no
     * cached keys.
     */
    public void initOnLetterClickListener(JavaHelpers.CallBackWithArg<Letter> clickCallback) {
        if (getCurrentLetters() == null) {
            return;
        }

        for (Letter letter : getCurrentLetters()) {
            letter.v.setOnTouchListener((v, event) -> {
                // Only the press starts a toggle; returning false for other actions leaves them to
                // the view.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                // Keys disabled without a grid cell, or whose cell is already FOUND, swallow the
                // touch; a disabled key bound to an unfound cell still reaches the callback,
                // although toggleLetter then leaves it unchanged.
                if (letter.status == LetterStatus.DISABLED && (letter.gridLetter == null || letter.gridLetter.status == Grid.Letter.Status.FOUND)) {
                    return true;
                }
                // The callback runs before toggleLetter, so it sees the key's status before the
                // flip.
                clickCallback.call(letter);
                toggleLetter(letter, true);
                // performClick keeps accessibility click handling in step with the consumed touch.
                v.performClick();
                return true;
            });
        }
    }

    /**
     * Colours a key by status; the switch covers every value, so default only repeats the ENABLED
     * colours.
     */
    private void setLetterVisualState(char letter, View view, LetterStatus status) {
        int bgColor;
        int textColor;

        switch (status) {
            case ENABLED:
                bgColor = this.getResources().getColor(R.color.white);
                textColor = this.getResources().getColor(R.color.gameBackgroundDark);
                break;
            case DISABLED:
                bgColor = 0xFF525C67;
                textColor = 0xFF323A45;
                break;
            case FLYING:
                bgColor = this.getResources().getColor(R.color.orange);
                textColor = this.getResources().getColor(R.color.white);
                break;
            default:
                bgColor = this.getResources().getColor(R.color.white);
                textColor = this.getResources().getColor(R.color.gameBackgroundDark);
                break;
        }

        TextView textView = view.findViewById(R.id.textView);
        if (letter != '\0') {
            textView.setText(String.valueOf(letter));
        }

        // mutate gives this view its own background state, so recolouring one key does not
        // recolour others inflated from the same layout.
        GradientDrawable drawable = (GradientDrawable) textView.getBackground().mutate();
        drawable.setColor(bgColor);
        textView.setTextColor(textColor);
        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Signika-Semibold.otf"));
    }

    /**
     * Flips a key between ENABLED and DISABLED (a FLYING key becomes ENABLED) and returns the new
     * status, or null when the state is not WORD_ON.
     */
    public LetterStatus toggleLetter(Letter letter, boolean withSound) {
        final MainActivity act = (MainActivity) getContext();

        // A disabled key bound to a grid cell is locked; its status is returned before the state
        // check.
        if (letter.status == LetterStatus.DISABLED && letter.gridLetter != null) {
            return letter.status;
        }

        if (mState.value != EState.WORD_ON) {
            Log.e("ControlPanel", "Trying to toggle a letter but state is not WORD_ON");
            return null;
        }

        letter.setStatus(letter.status == LetterStatus.ENABLED ? LetterStatus.DISABLED : LetterStatus.ENABLED);
        if (withSound) {
            Useful.playSound(getContext(), R.raw.menu);
        }

        // Switches to the deselect tutorial once per word index and level, when the key's grid
        // cell holds a choice that differs from its correct character.
        if (!act.mConfig.getDeselectTutoDidShow(mState.word.index, mLevelIndex) && letter.gridLetter != null && letter.gridLetter.c != letter.gridLetter.userChoice) {
            setState(new State(EState.TUTO_DESELECT, mState.word));
            act.mConfig.setDeselectTutoDidShow(mState.word.index, mLevelIndex);
        }
        return letter.status;
    }

    /**
     * Seven keys share the width left after both paddings, each with a gap. Example: width 1080,
     * padding 98, spacing 10 gives (1080 − 10 − 196) / 7 − 10 = 124 − 10 = 114 px.
     */
    private int computeOptimalLetterSize() {
        int maxAvailableHorizontalSpace;

        maxAvailableHorizontalSpace = Useful.getScreenWidth((Activity) getContext()) - letterSpacing - gridHorizontalPadding * 2;
        maxAvailableHorizontalSpace /= 7;
        maxAvailableHorizontalSpace -= letterSpacing;

        return maxAvailableHorizontalSpace;
    }

    /**
     * Two rows and three gaps: with the example above, 114 × 2 + 10 × 3 = 258 px.
     */
    private int computeHeight() {
        return computeOptimalLetterSize() * 2 + letterSpacing * 3;
    }


    private void setLetterSize(View view, int pixelSize) {
        view.setLayoutParams(new FrameLayout.LayoutParams(pixelSize, pixelSize));
    }

    public void setCorrectSize() {
        // Must be set before computeHeight, which reads it through computeOptimalLetterSize.
        gridHorizontalPadding = Useful.getScreenWidth((Activity) getContext()) / 11;

        int lettersHeight = computeHeight();
        // LinearLayout params assume the parent is a LinearLayout.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lettersHeight));
        this.invalidate();
    }

    /**
     * Styles at most 12 keys, the number of free slots.
     */
    private void applyLetterValues(ArrayList<Letter> letters) {
        int i = 0;
        for (Letter letter : letters) {
            if (i >= 12) {
                break;
            }
            setLetterVisualState(letter.c, letter.v, letter.status);
            i++;
        }
    }

    /**
     * Returns the index of the first grid cell whose userChoice equals ch, or -1; ch is unboxed
     * for the comparison.
     */
    private int findLetterInWord(ArrayList<Grid.Letter> gridLetters, Character ch) {
        for (int i = 0; i < gridLetters.size(); i++) {
            if (gridLetters.get(i).userChoice == ch) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the current keys' characters equal word.inputLetters in the same order, in which
     * case setWordAnimated skips the slide; false when no keys are cached.
     */
    private boolean isAlreadySelected(final Grid.Word word) {
        ArrayList<Character> chars = new ArrayList<>();

        if (getCurrentLetters() == null) {
            return false;
        }

        for (Letter letter : getCurrentLetters()) {
            chars.add(letter.c);
        }

        return chars.equals(word.inputLetters);
    }

    /**
     * For a cached word, a key disabled for a grid cell that is now HIDDEN_SELECTED or
     * HIDDEN_SELECTED_FIRST is re-enabled and unbound, so the keys match the grid again.
     */
    private void checkForRemovedLetter(List<Letter> letters) {
        for (Letter el : letters) {

            if (el.status == LetterStatus.DISABLED && el.gridLetter != null) {
                if (el.gridLetter.status == Grid.Letter.Status.HIDDEN_SELECTED || el.gridLetter.status == Grid.Letter.Status.HIDDEN_SELECTED_FIRST) {
                    el.setStatus(LetterStatus.ENABLED);
                    el.gridLetter = null;
                }
            }

        }
    }

    /**
     * Direction is 1 when the new word's x is not left of the current one, and -1 when it is or
     * when no word is shown.
     */
    private Promise setWordAnimated(final Grid.Word word) {
        long direction;

        if (mState != null && mState.word != null && word.x >= mState.word.x) {
            direction = 1;
        } else {
            direction = -1;
        }

        if (isAlreadySelected(word)) {
            return setWord(word);
        }

        // animateLettersOut resolves after a quarter of its duration, so setWord starts while the
        // old keys are still moving away.
        return animateLettersOut(150, direction)
                .then((DonePipe<Object, Object, Object, Object>) result -> setWord(word))
                .then((DonePipe<Object, Object, Object, Object>) result -> animateLettersBackIn(150, direction));
    }

    /**
     * Makes the word current in mState and returns a promise that completes once its keys are
     * ready; a cached word only gets checkForRemovedLetter and an immediate promise.
     */
    private Promise setWord(final Grid.Word word) {
        jokerFriend.setVisibility(View.VISIBLE);
        jokerLetter.setVisibility(View.VISIBLE);

        mState.word = word;

        ArrayList<Letter> array = lettersOfWord.get(word.str);
        if (array != null) {
            checkForRemovedLetter(array);
            return Useful.delay(0);
        }

        // A copy, because setWordInflated removes each grid cell it binds, so two equal input
        // letters cannot claim the same cell.
        ArrayList<Grid.Letter> validLetters = new ArrayList<>(word.letters);

        // One deferred per possible key; setWordInflated resolves the one at its input position.
        AndroidDeferredObject<Void, Void, Void>[] deferredView = new AndroidDeferredObject[12];
        for (int i = 0, l = deferredView.length; i < l; i++) {
            deferredView[i] = new AndroidDeferredObject<>();
        }

        final ArrayList<Letter> letters = new ArrayList<>(0);
        int i = 0;
        int idx = 0;
        // i counts input letters and idx counts slots; e.g. the seventh input letter (i = 6) is
        // placed in slot 7.
        for (final Character c : word.inputLetters) {
            new AsyncLayoutInflater(getContext()).inflate(R.layout.letters, null,
                    new ControlPanelInflateListener(this, c, idx, validLetters, letters, i, word, deferredView));

            idx++;
            i++;
            // slot 6 is kept free for the letter joker
            if (idx == 6) {
                idx++;
            }
        }

        // The block runs once every deferred in the array is resolved; only then are the keys
        // added to the root layout, styled, cached and given touch handlers.
        return new AndroidDeferredManager().when(deferredView).then((MultipleResults results) -> {
            for (Letter letter : letters) {
                getRootLayout().addView(letter.v);
            }
            applyLetterValues(letters);
            lettersOfWord.put(word.str, letters);
            initOnLetterClickListener(mOnLetterClickListener);
        });
    }

    /**
     * Places one inflated panel letter; ControlPanelInflateListener calls it when the inflation of
     * a letter of setWord finishes.
     */
    static void setWordInflated(ControlPanel panel, Character c, int idx, ArrayList<Grid.Letter> validLetters, ArrayList<Letter> letters, int letterIndex,
                                Grid.Word word, AndroidDeferredObject[] deferredView, View view, int resid, ViewGroup parent) {
        // Recomputed for each key from the current screen width and padding.
        final int letterSize = panel.computeOptimalLetterSize();
        Letter letter = panel.new Letter(c, LetterStatus.ENABLED, view, idx);

        TextView tv = view.findViewById(R.id.textView);

        GradientDrawable shape = (GradientDrawable) tv.getBackground().mutate();
        // Corner radius is a third of the key size and text size half of it, converted from px to
        // sp. Example: a 114 px key with scaledDensity 3 gets radius 38 and text 57 / 3 = 19 sp.
        shape.setCornerRadius(letterSize / 3);
        tv.setTextSize((letterSize / 2) / panel.getResources().getDisplayMetrics().scaledDensity);

        // A key whose character matches a grid cell's userChoice starts DISABLED and bound to that
        // cell.
        int wordLetterIdx = panel.findLetterInWord(validLetters, c);
        if (wordLetterIdx != -1) {
            letter.status = LetterStatus.DISABLED;
            letter.gridLetter = validLetters.get(wordLetterIdx);
            validLetters.remove(wordLetterIdx);
        }
        letters.add(letter);
        panel.setLetterSize(view, letterSize);

        // Placement uses the slot idx, not the input position.
        Point pos = panel.getLetterPlacementOnScreen(idx);
        view.setX(pos.x);
        view.setY(pos.y);

        // Input positions from 12 upward have no deferred, so such a word is refused with an
        // exception.
        if (letterIndex >= 12) {
            throw new RuntimeException("crash too many letters on word " + word.str);
        }
        deferredView[letterIndex].resolve(null);
    }

    /**
     * Wraps a state value with no word.
     */
    public Promise setState(EState state) {
        return setState(new State(state));
    }

    /**
     * Applies the tutorial transition rules, runs the animation for the new state and stores it in
     * mState, returning a promise for that animation.
     */
    public Promise setState(final State state) {
        Promise promise = Useful.delay(0);

        // Any overlay is removed first, so each state starts without a tutorial.
        removeTuto();

        // Leaving the deselect tutorial toward a find-word tutorial returns to playing the current
        // word instead.
        if (mState != null && mState.value == EState.TUTO_DESELECT && (state.value == EState.TUTO_FIND_FIRST_WORD || state.value == EState.TUTO_FIND_SECOND_WORD)) {
            return setState(new State(EState.WORD_ON, mState.word));
        }

        // A second request for the same find-word tutorial becomes WORD_ON for the word it
        // carries; this rewrites the caller's State object.
        if (mState != null && mState.value == EState.TUTO_FIND_SECOND_WORD && state.value == EState.TUTO_FIND_SECOND_WORD) {
            state.value = EState.WORD_ON;
        }

        if (mState != null && mState.value == EState.TUTO_FIND_FIRST_WORD && state.value == EState.TUTO_FIND_FIRST_WORD) {
            state.value = EState.WORD_ON;
        }

        // From TUTO_SELECT, the second-word tutorial appears after 200 ms and mState is updated
        // only then; the switch below is skipped.
        if (mState != null && mState.value == EState.TUTO_SELECT && state.value == EState.TUTO_FIND_SECOND_WORD) {
            return Useful.delay(200).then(result -> {
                showTuto(R.layout.tutorial_bottom, getResources().getText(R.string.do_second_word).toString(), true, false);
                mState = state;
            });
        }

        switch (state.value) {
            case TUTO_SELECT:
                promise = showTuto(R.layout.tutorial_bottom, getResources().getText(R.string.touch_word).toString(), true, false);
                break;
            case TUTO_DESELECT:
                promise = showTuto(R.layout.tuto_deselect, getResources().getText(R.string.deselect_letter_message).toString(), false, false);
                break;
            case TUTO_FIND_FIRST_WORD:
                promise = showTuto(R.layout.tutorial_bottom,
                        String.format(getResources().getText(R.string.do_first_word).toString(), state.word.str.toUpperCase()),
                        true, true);
                break;
            case TUTO_FIND_SECOND_WORD:
                promise = showTuto(R.layout.tutorial_bottom, getResources().getText(R.string.do_second_word).toString(), true, false);
                break;
            // Keys slide in from the left only when there was no word, a different word, or the
            // deselect tutorial; mState is stored first so getCurrentLetters in
            // animateLettersBackIn reads the new word.
            case WORD_ON:
                promise = setWordAnimated(state.word);
                if (mState == null || mState.word == null || !state.word.str.equals(mState.word.str) || mState.value == EState.TUTO_DESELECT) {
                    this.mState = state;
                    animateLettersBackIn(150, -1);
                }
                break;
            case WORD_WIN:
                // The promise completes after the reward view has been removed.
                promise = animateLettersRetract().then((DonePipe<Object, Object, Object, Object>) result -> showWellPlayedView());
                break;
        }

        // Winning the first tutorial word leads on to TUTO_SELECT once the reward finishes; mState
        // stays TUTO_FIND_FIRST_WORD until then instead of becoming WORD_WIN.
        if (mState != null && mState.value == EState.TUTO_FIND_FIRST_WORD && state.value == EState.WORD_WIN) {
            return promise.then(result -> {
                setState(new State(EState.TUTO_SELECT));
            });
        }

        mState = state;
        return promise;
    }

    /**
     * The field is cleared at once while the local copy keeps the overlay for its removal 200 ms
     * later, after it has slid one screen width to the right.
     */
    public void removeTuto() {
        mTutoIsShowing = false;
        if (mTutoTouchView != null) {
            int screenWidth = Useful.getScreenWidth((Activity) getContext());
            final LinearLayout tutoView = mTutoTouchView;

            mTutoTouchView.animate()
                    .translationX(screenWidth)
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
            Useful.delay(200).then(result -> { removeView(tutoView); });
            mTutoTouchView = null;
        }
    }

    /**
     * Each key starts one panel width off in the given direction (−1 is to the left) and slides to
     * its slot; the counter skips slot 6 as setWord does, and the promise completes after the full
     * duration.
     */
    public Promise animateLettersBackIn(long duration, long direction) {
        if (getCurrentLetters() == null) return Useful.delay(0);

        int i = 0;
        for (Letter letter : getCurrentLetters()) {
            Point pos = getLetterPlacementOnScreen(i);

            letter.v.setTranslationX((pos.x) + getWidth() * direction);
            letter.v.setScaleX(1);
            letter.v.setScaleY(1);

            letter.v.animate()
                    .translationX(pos.x)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();

            i++;

            if (i == 6) i++;
        }

        return Useful.delay(duration);
    }

    /**
     * Keys slide to −width × direction, so direction 1 moves them left; the promise completes
     * after duration / 4, e.g. 37 ms for 150.
     */
    public Promise animateLettersOut(long duration, long direction) {
        if (mTutoIsShowing || getCurrentLetters() == null) return Useful.delay(0);

        for (Letter letter : getCurrentLetters()) {
            letter.v.animate()
                    .translationX(-getWidth() * direction)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }

        return Useful.delay(duration / 4);
    }

    public void animateLetterRetract(View view, int duration) {
        view.animate().scaleX(0).scaleY(0)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(duration)
                .start();
    }

    /**
     * Keys shrink to zero over 250 ms but the promise completes after 200 ms; mState must be
     * non-null here.
     */
    public Promise animateLettersRetract() {
        if (mState.word == null) {
            return Useful.delay(0);
        }

        for (Letter letter : getCurrentLetters()) {
            animateLetterRetract(letter.v, 250);
        }

        return Useful.delay(200);
    }

    /**
     * Passes the negated reward and the point from ViewHelpers.getLocationCenter for this panel,
     * then waits 2 s.
     */
    private Promise animatePay(int payIncrement) {
        final MainActivity act = (MainActivity) getContext();

        act.mPlayer.pay(-payIncrement, ViewHelpers.getLocationCenter(this));

        return Useful.delay(2000);
    }

    /**
     * After 200 ms the reward view is inflated with the reward amount, jokers are hidden and the
     * view fades in; after the pay step it slides left for 200 ms and is removed 100 ms into that
     * slide.
     */
    private Promise showWellPlayedView() {
        return Useful.delay(200)
                .then((DonePipe<Object, Object, Object, Object>) result -> {
                    final View view = LayoutInflater.from(getContext()).inflate(R.layout.well_played, null);

                    final int wordReward = ((MainActivity) getContext()).mConfig.word_found_reward;

                    ((TextView) view.findViewById(R.id.text_win_coin)).setText(
                            String.format(getContext().getResources().getString(R.string.word_found_message), wordReward)
                    );
                    jokerFriend.setVisibility(INVISIBLE);
                    jokerLetter.setVisibility(INVISIBLE);

                    addView(view);

                    view.setAlpha(0);
                    view.animate().alpha(1).start();

                    return animatePay(wordReward)
                            .then((DonePipe<Object, Object, Object, Object>) payResult -> {
                                int screenWidth = Useful.getScreenWidth((Activity) getContext());

                                view.animate()
                                        .translationX(-screenWidth)
                                        .setDuration(200)
                                        .setInterpolator(new AccelerateDecelerateInterpolator())
                                        .start();

                                return Useful.delay(100);
                            })
                            .then((DonePipe<Object, Object, Object, Object>) hideResult -> {
                                removeView(view);
                                return Useful.delay(0);
                            });
                });
    }

    /**
     * Slot i sits in row i / 7 and column i % 7, offset from the panel's left and top edges.
     * Example with key 114, spacing 10, padding 98: slot 8 is row 1, column 1, so top = y + 20 +
     * 114 and left = x + 98 + 20 + 114. Slots 6 and 13 hold the jokers.
     */
    private Point getLetterPlacementOnScreen(int i) {
        Point posMiddle = ViewHelpers.getPosMiddle(this);
        int y = posMiddle.y - getHeight() / 2;
        int x = posMiddle.x - getWidth() / 2;

        int row = i / 7;
        int col = i % 7;

        int top = y + letterSpacing * (row + 1) + computeOptimalLetterSize() * row;
        int left = x + gridHorizontalPadding + letterSpacing * (col + 1) + computeOptimalLetterSize() * col;

        return new Point(left, top);
    }

    /**
     * Keys, jokers and flying copies are added to the grandparent, which must be a FrameLayout for
     * this cast.
     */
    private FrameLayout getRootLayout() {
        return (FrameLayout) getParent().getParent();
    }

    /**
     * Scales by physical xdpi over 160; e.g. 15 dp at xdpi 320 gives 30 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Adds a FLYING-styled copy of the key at its slot to the root layout and moves it to toPos in
     * 200 ms; the key itself is untouched and the caller owns the returned view.
     */
    public View animateLetterFly(Letter letter, Point toPos, int letterSize) {
        Point pos = getLetterPlacementOnScreen(letter.idx);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.letters, null);

        computeOptimalLetterSize();

        int letterPad = getContext().getResources().getDimensionPixelSize(R.dimen.letter_padding);
        view.setPadding(letterPad, letterPad, letterPad, letterPad);

        view.setLayoutParams(new ViewGroup.LayoutParams(letterSize, letterSize));

        view.setX(pos.x);
        view.setY(pos.y);

        setLetterVisualState(letter.c, view, LetterStatus.FLYING);

        getRootLayout().addView(view);
        view.animate()
                .setInterpolator(new DecelerateInterpolator())
                .x(toPos.x)
                .y(toPos.y)
                .setDuration(200)
                .start();

        return view;
    }

    /**
     * Keys are slid out before mTutoIsShowing is set, so this slide is not suppressed by the flag.
     */
    public Promise showTuto(int layout, String text, boolean animate, boolean hasArrow) {
        animateLettersOut(150, 1);
        mTutoIsShowing = true;

        mTutoTouchView = (LinearLayout) LayoutInflater.from(getContext()).inflate(layout, null);
        // The overlay takes this panel's layout params so it covers the same area.
        mTutoTouchView.setLayoutParams(this.getLayoutParams());

        ((TextView) mTutoTouchView.findViewById(R.id.tuto_label)).setText(text);
        if (hasArrow) {
            final LinearLayout tutoView = mTutoTouchView;
            // Widths are only known after layout. Example: overlay 1000 px, 15 dp = 30 px,
            // triangle 40 px gives a left margin of 500 − 30 − 20 = 450.
            ViewHelpers.whenViewHasLayout(tutoView).then(result -> {
                View triangle = tutoView.findViewById(R.id.tuto_triangle);

                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) triangle.getLayoutParams();

                param.leftMargin = tutoView.getWidth() / 2 - dpToPx(15) - triangle.getWidth() / 2;
                triangle.setLayoutParams(param);
            });
        }
        // A tutorial may be shown before createJokers has run, when both are still null.
        if (this.jokerLetter != null && this.jokerFriend != null) {
            jokerFriend.setVisibility(INVISIBLE);
            jokerLetter.setVisibility(INVISIBLE);
        }

        // The overlay starts one panel width to the right and slides in over 300 ms; the promise
        // completes after 200 ms.
        mTutoTouchView.setTranslationX(getWidth());
        this.addView(mTutoTouchView);
        mTutoTouchView.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .translationX(0)
                .setDuration(300)
                .start();

        return Useful.delay(200);
    }


    /**
     * Alphas are out of 255; mutate keeps the change off other users of the same drawables.
     */
    public void setJokerFriendsGreyedOut() {
        Drawable jokerBackground = jokerFriend.getBackground().mutate();
        jokerBackground.setAlpha(130);

        Drawable jokerButton = ((ImageButton) jokerFriend.findViewById(R.id.joker_friend_button)).getDrawable().mutate();
        jokerButton.setAlpha(150);
    }

    /**
     * Places the friend joker in slot 13 and the letter joker in slot 6, so positions depend on
     * setCorrectSize and the panel's current size; both stay hidden until setWord shows them.
     */
    public void createJokers(View.OnClickListener friendJokerClickListener, View.OnClickListener findLetterClickListener) {
        jokerFriend = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.joker_friends, null);
        setLetterSize(jokerFriend, computeOptimalLetterSize());

        Point pos = getLetterPlacementOnScreen(13);
        jokerFriend.setX(pos.x);
        jokerFriend.setY(pos.y);

        jokerLetter = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.joker_letter, null);
        setLetterSize(jokerLetter, computeOptimalLetterSize());
        pos = getLetterPlacementOnScreen(6);
        jokerLetter.setX(pos.x);
        jokerLetter.setY(pos.y);

        jokerFriend.findViewById(R.id.joker_friend_button).setOnClickListener(friendJokerClickListener);
        jokerLetter.setOnClickListener(findLetterClickListener);

        getRootLayout().addView(jokerFriend);
        getRootLayout().addView(jokerLetter);

        jokerFriend.setVisibility(INVISIBLE);
        jokerLetter.setVisibility(INVISIBLE);
    }


    public boolean nothingIsPressed() {
        if (getCurrentLetters() == null) {
            // False when no word is shown; otherwise true when every non-enabled letter has a grid
            // cell and it is FOUND.
            return false;
        }

        for (Letter letter : getCurrentLetters()) {
            if (letter.status != LetterStatus.ENABLED && (letter.gridLetter == null || letter.gridLetter.status != Grid.Letter.Status.FOUND)) {
                return false;
            }
        }
        return true;
    }
}
