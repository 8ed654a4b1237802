/*
 * Runs one level of a picture word-cross game. It loads the level chosen by index, links the
 * photo, the letter grid view and the control panel, and times the player against a timeout shown
 * as a shrinking progress bar. Letter taps on the panel go into the grid, and each input, joker or
 * hint then calls checkForWin. That walks the level's words in order and runs winWord for each
 * valid one, which animates and saves the word and then either continues the level or ends it with
 * popups and ads. Elapsed time is the stored seconds plus the current session since tStart,
 * switched off and on by pauseTime and playTime around popups and lifecycle calls, while a hint
 * handler and a repeating tutorial timer restart on each interaction to show tooltips, tutorial
 * steps or rewarded-hint offers after idle periods.
 */
package com.evledor.heightwordscross;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easy.adri.JavaHelpers;
import com.easy.adri.Patterns.Observer;
import com.easy.adri.Useful;
import com.easy.adri.ViewHelpers;
import com.evledor.heightwordscross.model.LevelModel;
import com.evledor.heightwordscross.useful.Ad;
import com.evledor.heightwordscross.useful.EasyAdri.FragmentUseful;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;

/**
 * Callbacks and timers share state through the fields below. The views and the level are set in
 * onCreateView, and paused and tStart decide how getElapsedTime counts the running session.
 */
public class InLevelFragment extends MyFragment {

    /**
     * Cached in onCreate and used for config, player, the level list and the popup result
     * callbacks that the popups below hand their outcome to.
     */
    MainActivity mActivity;
    ControlPanel mControlPanel;
    GameGridView mGameGridView;
    LevelModel mLevel;
    ImageView photo;
    View progressBar;

    FrameLayout mLayout;
    ImageView arrowTip;
    FrameLayout toolTip;
    CountDownTimer beforeToolTipTimer;
    ImageButton jokerFriends;

    /**
     * Wall-clock millis at which the current unpaused session began; playTime resets it, so time
     * spent paused is never counted.
     */
    long tStart;
    /**
     * While true, getElapsedTime ignores the session and counts only the stored seconds; it also
     * makes winWord and showRewardForHint return early.
     */
    boolean paused = false;
    /**
     * Set in onPause from paused so onResume restarts the clock only if it was running before the
     * app went to the background.
     */
    boolean pausedBeforeBackground = false;
    /**
     * Counts hint offers started by the tutorial timer; only calls made while it is below 3 show
     * an offer, and nothing here resets it, so a fragment instance shows at most three.
     */
    int rewardShown = 0;
    /**
     * While true, winWord returns at once without marking or animating the word.
     */
    boolean takingScreenshot = false;

    /**
     * Posted by refreshTooltipTimer and removed in onDestroy; after an idle period it runs
     * showToolTip, which decides on its own whether a tip is due.
     */
    Handler mHintHandler = new Handler();
    Runnable mHintRunnable = new Runnable() {
        @Override
        public void run() {
            showToolTip();
        }
    };

    CountDownTimer mTutoSelectTimer;

    boolean testMode = false;

    /**
     * The index is stored under "levelId" and read back in onCreateView to pick from
     * mActivity.mLevels.levels, so it must be a valid position in that list.
     */
    public static InLevelFragment newInstance(int levelIndex) {
        InLevelFragment fragment = new InLevelFragment();
        Bundle args = new Bundle();
        args.putInt("levelId", levelIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be a MainActivity, otherwise this cast throws a
        // ClassCastException.
        mActivity = (MainActivity) getActivity();
    }

    /**
     * Letters left in any selection state by an earlier visit go back to HIDDEN_UNSELECTED without
     * a choice or view. Found letters keep their choice but drop the view reference, since any
     * view they point to belongs to an earlier layout, not the one inflated now.
     */
    private void cleanLevel() {
        for (Grid.Letter letter : mLevel.grid.mLetters) {
            if (letter.status == Grid.Letter.Status.INPUT_SELECTED ||
                    letter.status == Grid.Letter.Status.HIDDEN_SELECTED_FIRST ||
                    letter.status == Grid.Letter.Status.HIDDEN_SELECTED) {
                letter.status = Grid.Letter.Status.HIDDEN_UNSELECTED;
                letter.userChoice = null;
                letter.userChoiceView = null;
            }
            if (letter.status == Grid.Letter.Status.FOUND) {
                letter.userChoiceView = null;
            }
        }
    }

    /**
     * Draws a round numbered badge labelled wordIndex + 1. Example with levelIndex 2: words 0 and
     * 1 get a gray fill, word 2 gets an orange fill with white text and the label "3", and word 3
     * gets only a gray outline with gray text.
     */
    private void setupRounded(int wordIndex, int levelIndex, TextView view) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(100);

        if (levelIndex > wordIndex) {
            shape.setColor(Color.GRAY);
        } else if (levelIndex == wordIndex) {
            shape.setColor(getResources().getColor(R.color.orange));
            view.setTextColor(Color.WHITE);
        } else {
            shape.setStroke(2, Color.GRAY);
            view.setTextColor(Color.GRAY);
        }

        view.setBackground(shape);

        view.setText(Integer.toString(wordIndex + 1));
    }

    /**
     * Must run before anything calls pauseTime or playTime, since both animate progressBar. When
     * the timeout has already passed, the bar is hidden and the clock is not started.
     */
    private void setTimeoutBar() {
        progressBar = mLayout.findViewById(R.id.progress_bar);

        if (timesUp()) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            playTime();

        }
    }

    /**
     * Only binds the grid view to the level's grid and the activity; populateLetters runs later in
     * setImage, once the surrounding views have their size.
     */
    private void setLetters() {
        mGameGridView = mLayout.findViewById(R.id.letters);
        mGameGridView.mGridLevel = mLevel.grid;
        mGameGridView.mainActivity = mActivity;
    }

    private void setImage() {
        ViewHelpers.whenViewHasLayout(photo, new JavaHelpers.Callback() {
            @Override
            public void call() {
                // The photo is made half as tall as it is wide, for example 1080 px wide gives 540
                // px tall. The layout is then requested again so the views below can resize.
                photo.getLayoutParams().height = photo.getWidth() / 2;
                final View linearLayout = mLayout.findViewById(R.id.linear);
                linearLayout.invalidate();
                linearLayout.requestLayout();

                DefaultDeferredManager dm = new DefaultDeferredManager();
                // The grid is filled only after both the main linear layout and the control panel
                // have layout, then fades in from 30% to full opacity. mControlPanel is assigned
                // later in onCreateView, but this callback runs only after the photo has layout,
                // by which time it is set.
                dm.when(ViewHelpers.whenViewHasLayout(linearLayout), ViewHelpers.whenViewHasLayout(mControlPanel)).then(results -> {

                    mGameGridView.populateLetters();
                    mGameGridView.setAlpha(.3f);
                    mGameGridView.animate().alpha(1).start();
                });

            }
        });

        // Falls back to the thumbnail asset when decoding the large picture runs out of memory.
        try {
            photo.setImageDrawable(Useful.drawableFromAsset("pictures_large/" + mLevel.imageId + ".jpg", getContext()));
        } catch (OutOfMemoryError e) {
            photo.setImageDrawable(Useful.drawableFromAsset("pictures_thumbnails/thumb_" + mLevel.imageId + ".jpg", getContext()));
            Log.e("InLevelFragment", "Out of memory loading asset");
        }

        // Both the photo and the activity's zoom view open the full-screen image; the zoom view is
        // shown here and hidden again in onDestroy.
        View.OnClickListener clickCallback = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentUseful.pushFragmentOnTop(InLevelFragment.this, ImageFullScreenFragment.newInstance(mLevel.imageId));
            }
        };
        photo.setOnClickListener(clickCallback);

        View zoomView = mActivity.findViewById(R.id.zoom);
        zoomView.setVisibility(View.VISIBLE);
        zoomView.setOnClickListener(clickCallback);
    }

    /**
     * Returns true when the level is complete. It then unlocks progress and builds the end
     * message, which includes the time bonus when the timeout has not passed, and chains popups:
     * the end popup, then a rewarded-video offer, then on success a thank-you popup. Every path
     * through that chain ends in backClose. When the level is not complete, it restarts the clock
     * and returns false.
     */
    private boolean checkLevelComplete() {
        if (mLevel.isCompleted()) {
            MainActivity.trackSeriesEvent(getMainActivity(), -1, "ugurx3", 1, "2b9695", 5, "gkjwda", 10, "alhg4r", 25, "o7cej7");
            MainActivity.trackSeriesEvent(getMainActivity(), 50, "p20it4", -2, "", -2, "", -2, "", -2, "");

            mActivity.mPlayer.unlockLevelIfAllDone();
            String message = String.format(getString(R.string.game_end_default_message), mLevel.getElapsedTimeString());

            // With the timeout passed the reward stays 0 and the default message, showing only the
            // elapsed time, is used.
            int reward = 0;
            if (!timesUp()) {
                reward = mActivity.mConfig.time_bonus_reward;
                message = String.format(getString(R.string.game_end_time_reward_message),
                        mLevel.secondsToTimeString(LevelModel.timeout),
                        mLevel.secondsToTimeString(getElapsedTime()),
                        reward);
            }

            // The reward is passed negated as the popup's amount; the runnable stored in
            // mOnFragmentResult2 is left for the activity to run when that popup is done.
            OkButtonPopupFragment f = OkButtonPopupFragment.newInstance(message, -reward);
            mActivity.mOnFragmentResult2 = new Runnable() {
                @Override
                public void run() {
                    // Stores the final elapsed time before offering the video, so the saved time
                    // does not include the time spent in the ad popups.
                    mLevel.setElapsedTime(getElapsedTime(), getContext());
                    String secondary = String.format(Locale.getDefault(), getString(R.string.free_coins_message), mActivity.mConfig.image_end_rewarded_video_reward);
                    OkButtonPopupFragment popup = OkButtonPopupFragment.newInstance(String.format(Locale.getDefault(), getString(R.string.image_end_rewarded_video_details), secondary), 0, true);
                    popup.logo = R.drawable.rewarded_video_large;
                    popup.logo_background = R.drawable.joker_background;
                    popup.logo_padding = Useful.dpToPx(10, getContext());
                    FragmentUseful.pushFragmentOnTop(mActivity.getSupportFragmentManager(), popup);

                    mActivity.mOnFragmentResultCb = new JavaHelpers.CallBackWithArg<Boolean>() {
                        @Override
                        public void call(Boolean arg) {
                            boolean cancelled = arg;

                            // A cancelled offer closes the level straight away. Accepting plays
                            // the video; if the video fails, the error is logged and the level
                            // closes too.
                            if (cancelled) {
                                backClose();
                            } else {
                                Ad.rewardVideo(getMainActivity())
                                        .then(o -> {
                                            OkButtonPopupFragment thanksPopup = OkButtonPopupFragment.newInstance(String.format(Locale.getDefault(), getString(R.string.rewarded_video_thank_you), ""), -mActivity.mConfig.image_end_rewarded_video_reward, true);
                                            thanksPopup.logo = R.drawable.rewarded_video_large;
                                            thanksPopup.logo_background = R.drawable.joker_background;
                                            thanksPopup.logo_padding = Useful.dpToPx(10, getContext());
                                            FragmentUseful.pushFragmentOnTop(mActivity.getSupportFragmentManager(), thanksPopup);

                                            mActivity.mOnFragmentResultCb = new JavaHelpers.CallBackWithArg<Boolean>() {
                                                @Override
                                                public void call(Boolean arg) {
                                                    backClose();
                                                }
                                            };
                                            return null;
                                        })
                                        .fail(result -> {
                                            Log.e("appdebug", result.toString());
                                            backClose();
                                        });
                            }

                        }
                    };
                }
            };
            FragmentUseful.pushFragmentOnTop(getFragmentManager(), f);

            return true;
        } else {
            playTime();
            return false;
        }
    }

    /**
     * While paused or screenshotting, returns an already finished promise without marking the
     * word, so a checkForWin chain still moves on. Otherwise it freezes the clock, marks the word
     * found and saves it. Because isCompleted is checked after the flag is set, the last word
     * plays the image-completed sound.
     */
    private Promise winWord(Grid.Word word) {
        if (paused || takingScreenshot) {
            return Useful.delay(0);
        }

        pauseTime();

        word.found = true;
        Useful.playSound(getContext(), mLevel.isCompleted() ? R.raw.image_completed : R.raw.word_completed);
        mLevel.saveFoundWords(getContext());
        // The grid stays disabled through the found-word animation and the WORD_WIN panel state,
        // and is enabled again only if the level continues.
        mGameGridView.disable();

        return mGameGridView.animateWordFound(word).then((DonePipe) o -> {
            return mControlPanel.setState(ControlPanel.EState.WORD_WIN);
        }).then(o -> {
            resetTutoSelectTimer();

            if (!checkLevelComplete()) {
                mGameGridView.enable();

                // When the level continues, either a random unfound word is selected or, early in
                // the first level, the panel shows TUTO_SELECT instead. The clock then restarts.
                boolean selectWordForUser = shouldSelectWordForTheUser();
                if (selectWordForUser) {
                    Grid.Word randomNotFoundWord = mLevel.grid.getRandomUnfoundWord();
                    mGameGridView.selectWord(randomNotFoundWord);
                } else {
                    mControlPanel.setState(ControlPanel.EState.TUTO_SELECT);
                }

                playTime();
            } else {
                mLevel.refreshLowestTimespent(getContext());

                Ad.onInterstitialClose = new JavaHelpers.Callback() {
                    @Override
                    public void call() {
                    }
                };

                // The second argument is true only for level indexes below
                // first_image_index_with_ads minus one. For example, with a value of 5, levels 0
                // to 3 pass true and level 4 onward pass false.
                Ad.showInterstitial(getMainActivity(), mLevel.mIndex < mActivity.mConfig.first_image_index_with_ads - 1, true);
            }
        });
    }

    /**
     * Returns false when no word is selected or when every letter of it is already found or
     * already typed correctly. Otherwise it reveals one such letter chosen at random, animates it,
     * starts a win check and returns true. The letter-joker listener undoes the charge when this
     * returns false.
     */
    public boolean grantLetterJoker() {
        if (mControlPanel.mState.word == null)
            return false;

        // Shuffles a copy, so the word's own letter order is left untouched.
        List<Grid.Letter> randomLetters = new ArrayList<>(mControlPanel.mState.word.letters);
        Collections.shuffle(randomLetters);
        for (Grid.Letter letter: randomLetters) {
            if (letter.status != Grid.Letter.Status.FOUND &&
                    !(letter.status == Grid.Letter.Status.INPUT_SELECTED && letter.userChoice == letter.c)) {
                letter.status = Grid.Letter.Status.FOUND;
                letter.userChoice = letter.c;
                letter.userChoiceView = null;

                mGameGridView.giveLetterAnimated(letter);
                checkForWin();

                return true;
            }
        }

        return false;
    }

    /**
     * Checks the words one at a time. For a valid word it waits for winWord's promise before
     * recursing on the rest, so found-word animations play one after another, and subList passes
     * views of the list without copying. Example [A, B, C] with only B valid: A is skipped, B
     * wins, after its animation [C] is checked, C is skipped, and the empty list returns a
     * finished promise.
     */
    private Promise checkForWin(List<Grid.Word> wordsToCheck) {
        if (wordsToCheck.size() == 0)
            return Useful.delay(0);
        if (mGameGridView.checkWordIsValid(wordsToCheck.get(0))) {
            return winWord(wordsToCheck.get(0)).then((DonePipe) o -> {
                return checkForWin(wordsToCheck.subList(1, wordsToCheck.size()));
            });
        } else {
            return checkForWin(wordsToCheck.subList(1, wordsToCheck.size()));
        }
    }

    /**
     * Entry point used after any input or joker; it checks every word of the grid.
     */
    final Promise checkForWin() {
        return checkForWin(Arrays.asList(mGameGridView.mGridLevel.words));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters here. The level is loaded and cleaned first, the session clock starts, and
        // setTimeoutBar needs progressBar before playTime can animate it.
        mLevel = mActivity.mLevels.levels.get(getArguments().getInt("levelId"));
        cleanLevel();
        tStart = System.currentTimeMillis();

        mLayout = (FrameLayout) inflater.inflate(R.layout.fragment_in_level, container, false);
        photo = mLayout.findViewById(R.id.image);

        setTimeoutBar();
        setLetters();
        setImage();

        refreshTooltipTimer();

        mControlPanel = mLayout.findViewById(R.id.control_panel);
        mControlPanel.mLevelIndex = mLevel.mIndex;
        mControlPanel.setCorrectSize();

        // Once the grid has layout, a random unfound word is picked and selected 100 ms later.
        ViewHelpers.whenViewHasLayout(mGameGridView).then(o -> {
            Grid.Word randomNotFoundWord = mGameGridView.mGridLevel.getRandomUnfoundWord();

            Useful.delay(100).then(o2 -> {
                mGameGridView.selectWord(randomNotFoundWord);
            });
        });

        ViewHelpers.whenViewHasLayout(mControlPanel).then(o -> {

            // The first listener is for the friends joker: it restarts both timers, offers a
            // rewarded hint if none was watched for this image, and checks for a win. The second
            // is for the letter joker and does nothing while no word is selected.
            mControlPanel.createJokers(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshTooltipTimer();
                    resetTutoSelectTimer();

                    if (!mActivity.mPlayer.hasWatchedHintforLevel(mLevel.imageId)) {
                        showRewardForHint();
                    }

                    checkForWin();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetTutoSelectTimer();

                    if (mControlPanel.mState.word == null) return;

                    OkButtonPopupFragment fragment = OkButtonPopupFragment.newInstance(getResources().getString(R.string.free_letter), mActivity.mConfig.bonus_letter_cost);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            mActivity.mPlayer.setHasSeenJokerPopup();

                            // If no letter could be given, the negated cost is passed to pay,
                            // undoing the charge.
                            if (!grantLetterJoker()) {
                                mActivity.mPlayer.pay(-mActivity.mConfig.bonus_letter_cost, ViewHelpers.getLocationCenter(mControlPanel.jokerLetter));
                            }

                            refreshTooltipTimer();

                            MainActivity.trackSeriesEvent(getContext(), -1, "ko7o9j", 1, "2d2s13", 5, "2virek", 10, "bflul4", -1, "");
                        }
                    };

                    fragment.logo = R.drawable.joker_letter;
                    fragment.logo_background = R.drawable.joker_background;
                    fragment.logo_padding = Useful.dpToPx(15, getContext());

                    // After the first confirmation, the cost is charged straight away and a failed
                    // payment opens the coin shop instead. The first time, the confirmation popup
                    // is shown and the runnable is left in mOnFragmentResult for its result.
                    if (mActivity.mPlayer.hasSeenJokerPopup()) {

                        if (mActivity.mPlayer.pay(mActivity.mConfig.bonus_letter_cost, ViewHelpers.getLocationCenter(mControlPanel.jokerLetter))) {
                            runnable.run();
                        } else {
                            BuyCoinPopupFragment f = BuyCoinPopupFragment.newInstance();
                            FragmentUseful.pushFragmentOnTop(InLevelFragment.this, f);
                        }
                    } else {
                        mActivity.mOnFragmentResult = runnable;
                        FragmentUseful.pushFragmentOnTop(InLevelFragment.this, fragment);
                    }

                }
            });

            // Greys out the friends joker when the hint for this image was already watched.
            if (mActivity.mPlayer.hasWatchedHintforLevel(mLevel.imageId)) {
                mControlPanel.setJokerFriendsGreyedOut();
            }
        });

        // Every letter tap restarts the tutorial timer before the letter is handled.
        mControlPanel.mOnLetterClickListener = letter -> {
            resetTutoSelectTimer();
            pressLetterOnControlPanel(letter);
        };

        // The grid notifies with the selected word, or null. Each notification restarts both
        // timers and removes any tooltip; a non-null word also sets the panel state chosen for the
        // tutorial stage.
        mGameGridView.obs.registerObserving(new Observer.Observing() {
            @Override
            public void onNotification(Object o) {
                refreshTooltipTimer();
                resetTutoSelectTimer();
                hideToolTip();

                if (o != null) {
                    ControlPanel.EState state = getControlPanelStateAfterWordSelection();
                    if (state == ControlPanel.EState.TUTO_FIND_FIRST_WORD || state == ControlPanel.EState.TUTO_FIND_SECOND_WORD) {
                        // In the two tutorial states, the panel switches to WORD_ON after 3 s and
                        // may then play the letter tutorial. This happens only if the panel still
                        // exists and the same word, compared by its string, is still selected.
                        Useful.delay(3000)
                                .then(o2 -> {
                                    if (o == null || mControlPanel == null || mControlPanel.mState.word == null) {
                                        return;
                                    }
                                    Grid.Word word = (Grid.Word) o;

                                    if (!word.str.equals(mControlPanel.mState.word.str)) {
                                        return;
                                    }

                                    ControlPanel.State newState = new ControlPanel.State(ControlPanel.EState.WORD_ON, word);
                                    mControlPanel.setState(newState).then(o3 -> { tryShowTutorial(word); });
                                });
                    }
                    ControlPanel.State newState = new ControlPanel.State(state, (Grid.Word) o);
                    mControlPanel.setState(newState);
                }

            }
        });

        // Shows the 1-based image number, so level index 0 is labelled 1.
        String imageLabel = getString(R.string.image_number);
        mActivity.setBackLabelText(String.format(Locale.getDefault(), imageLabel, mLevel.mIndex + 1));

        registerDisplayLayout(mLayout);

        handleAdOffset();

        return mLayout;
    }

    // Method that determines the control panel state based on where the user is in the tutorial and where he is in the level
    final ControlPanel.EState getControlPanelStateAfterWordSelection() {

        // Tutorial states appear only on level index 0 with a score of 0 or 1 and while nothing
        // has been typed into the selected word. Examples: index 0, score 0, nothing typed gives
        // TUTO_FIND_FIRST_WORD; score 1 gives TUTO_FIND_SECOND_WORD; once typing has started, or
        // on index 3, it gives WORD_ON.
        if (mLevel.mIndex >= 1 || mLevel.getScore() > 1)
            return ControlPanel.EState.WORD_ON;

        if (mLevel.getScore() == 0 && !mGameGridView.mSelectedWord.hasStartedWriting()) {
            return ControlPanel.EState.TUTO_FIND_FIRST_WORD;
        } else if (mLevel.getScore() == 1 && !mGameGridView.mSelectedWord.hasStartedWriting()) {
            return ControlPanel.EState.TUTO_FIND_SECOND_WORD;
        } else {
            return ControlPanel.EState.WORD_ON;
        }

    }

    /**
     * Ignores a null letter, which findLetterInCP returns when nothing matches, and any letter
     * that is not ENABLED. When the grid accepts input, the char is entered, a win check runs if
     * inputChar reports true, and the letter flies to its grid slot using the first letter
     * layout's width. The resulting view is kept on the grid letter. When the grid cannot accept
     * input, the panel letter is toggled instead.
     */
    private void pressLetterOnControlPanel(ControlPanel.Letter letter) {
        if (letter == null)
            return;
        if (letter.status == ControlPanel.LetterStatus.ENABLED) {
            if (mGameGridView.canInputChar()) {
                if (mGameGridView.inputChar(letter)) {
                    checkForWin();
                }

                letter.gridLetter.userChoiceView = mControlPanel.animateLetterFly(letter, mGameGridView.getLetterPositionOnScreen(letter.gridLetter), mGameGridView.letterLayouts.get(0).getWidth());

            } else {
                mControlPanel.toggleLetter(letter, false);
            }
        }
    }

    /**
     * Returns the first enabled panel letter with that char, in panel order, so with duplicate
     * chars the earliest one is used; it returns null when the panel has no current letters.
     */
    private ControlPanel.Letter findLetterInCP(char letter) {
        if (mControlPanel.getCurrentLetters() == null)
            return null;

        for (ControlPanel.Letter l : mControlPanel.getCurrentLetters()) {
            if (l.c == letter && l.status == ControlPanel.LetterStatus.ENABLED) {
                return l;
            }
        }

        return null;
    }

    /**
     * Plays once per player, because the flag is set before anything is shown. After 500 ms, it
     * schedules presses for each unfound letter at 300 ms steps: letter 0 at 300 ms, letter 1 at
     * 600 ms, and so on. The nothingIsPressed check runs when the presses are scheduled, not when
     * each one fires.
     */
    private Promise tryShowTutorial(Grid.Word word) {
        if (!mActivity.mPlayer.hasSeenTutorial()) {
            mActivity.mPlayer.setHasSeenTutorial();

            return Useful.delay(500).then(o -> {
                for (int i = 0; i < word.letters.size(); i++) {
                    if (!mControlPanel.nothingIsPressed())
                        break;
                    final int j = i;
                    if (word.letters.get(j).status != Grid.Letter.Status.FOUND)
                        Useful.delay(300L * (j + 1)).then(o2 -> {
                            pressLetterOnControlPanel(findLetterInCP(word.letters.get(j).c));
                        });
                }
            });
        } else {
            return Useful.delay(0);
        }

    }

    /**
     * When ads are off, either in config or globally, the main layout's bottom margin is set to
     * zero so the content reaches the bottom edge.
     */
    private void handleAdOffset() {
        if (mActivity.mConfig.noAd || !Ad.enabled) {
            FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) mLayout.findViewById(R.id.linear).getLayoutParams());
            layoutParams.bottomMargin = 0;
        }
    }

    /**
     * Counts ticks of the current tutorial timer; enableTutoSelectTimer sets it back to zero on
     * every restart.
     */
    int tutoSelectFirstTick = 0;

    private void enableTutoSelectTimer() {
        tutoSelectFirstTick = 0;
        // With a Long.MAX_VALUE duration this acts as a repeating 15 s timer. CountDownTimer ticks
        // once right at start, and skipping that first tick means the first action comes about 15
        // s after the last reset.
        mTutoSelectTimer = new CountDownTimer(Long.MAX_VALUE, 15000) {
            @Override
            public void onTick(long l) {
                if (tutoSelectFirstTick++ < 1) {
                    return;
                }

                // On the first level the timer replays the select-word hint; on other levels it
                // offers a rewarded hint, limited by rewardShown.
                if (mLevel.mIndex != 0) {
                    if (rewardShown++ < 3) {
                        showRewardForHint();
                    }
                } else {
                    showTutoSelectWord();
                }
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Shows TUTO_SELECT for 1.5 s, then returns to WORD_ON with whatever word is selected at that
     * moment.
     */
    private void showTutoSelectWord() {
        mControlPanel.setState(new ControlPanel.State(ControlPanel.EState.TUTO_SELECT));
        Useful.delay(1500).then(o -> {
            mControlPanel.setState(new ControlPanel.State(ControlPanel.EState.WORD_ON, mGameGridView.mSelectedWord));
        });
    }

    /**
     * Stops when guardAttached returns true, when the hint for this image was already watched, or
     * while the clock is paused. Otherwise it pauses the clock and shows the offer. Any result of
     * the offer popup restarts the clock through mOnFragmentResultCb. Accepting plays a video, and
     * its success replaces that callback with one that restarts the clock, gives a letter, records
     * the watched hint and greys out the joker.
     */
    final void showRewardForHint() {
        if (guardAttached()) return;

        if (mActivity.mPlayer.hasWatchedHintforLevel(mLevel.imageId) || paused) {
            return;
        }

        pauseTime();

        OkButtonPopupFragment f = OkButtonPopupFragment.newInstance(getString(R.string.reward_hint), 0, true);

        f.logo = R.drawable.rewarded_video_large;
        f.logo_background = R.drawable.tuto_bubble_background;
        f.logo_padding = Useful.dpToPx(10, getContext());
        mActivity.mOnFragmentResult = new Runnable() {
            @Override
            public void run() {
                Ad.rewardVideo(mActivity)
                        .then(o -> {
                            OkButtonPopupFragment f = OkButtonPopupFragment.newInstance(String.format(getString(R.string.rewarded_video_thank_you), getString(R.string.free_letter)), 0);
                            f.logo = R.drawable.rewarded_video_large;
                            f.logo_background = R.drawable.tuto_bubble_background;
                            f.logo_padding = Useful.dpToPx(10, getContext());
                            FragmentUseful.pushFragmentOnTop(getFragmentManager(), f);

                            mActivity.mOnFragmentResultCb = new JavaHelpers.CallBackWithArg<Boolean>() {
                                @Override
                                public void call(Boolean arg) {
                                    playTime();

                                    grantLetterJoker();
                                    MainActivity.trackAdjustEvent("7hwosn");

                                    mActivity.mPlayer.setWatchHintForLevel(mLevel.imageId);
                                    mControlPanel.setJokerFriendsGreyedOut();
                                }
                            };
                            return null;
                        });
            }
        };

        mActivity.mOnFragmentResultCb = new JavaHelpers.CallBackWithArg<Boolean>() {
            @Override
            public void call(Boolean arg) {
                playTime();
            }
        };

        FragmentUseful.pushFragmentOnTop(getFragmentManager(), f);
    }

    /**
     * Cancels any pending tooltip and posts a new one after hint_tip_interval times 1200 ms; for
     * example, an interval of 10 gives 12 s.
     */
    final void refreshTooltipTimer() {
        mHintHandler.removeCallbacks(mHintRunnable);
        mHintHandler.postDelayed(mHintRunnable, mActivity.mConfig.hint_tip_interval * 1200L);
    }

    /**
     * Each interaction replaces the timer, so its 15 s idle count and the skipped first tick start
     * over.
     */
    final void resetTutoSelectTimer() {
        if (mTutoSelectTimer != null)
            mTutoSelectTimer.cancel();
        mTutoSelectTimer = null;

        enableTutoSelectTimer();
    }

    /**
     * Whole seconds since tStart, rounded down; for example, 45,300 ms gives 45.
     */
    private int getElapsedTimeForSession() {
        return (int) (System.currentTimeMillis() - tStart) / 1000;
    }


    /**
     * Stores the elapsed time and stops the hint handler and both timers, so none of their
     * callbacks run after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mActivity.findViewById(R.id.zoom).setVisibility(View.INVISIBLE);
        mActivity.setBackLabelText("");

        mLevel.setElapsedTime(getElapsedTime(), getContext());
        mHintHandler.removeCallbacks(mHintRunnable);

        if (beforeToolTipTimer != null) {
            beforeToolTipTimer.cancel();
            beforeToolTipTimer = null;
        }

        if (mTutoSelectTimer != null) {
            mTutoSelectTimer.cancel();
            mTutoSelectTimer = null;
        }
    }

    /**
     * Stored seconds plus the running session. Example: timespent 40 and 25 s running gives 65;
     * while paused it gives only 40.
     */
    final int getElapsedTime() {
        int timePlayed = mLevel.timespent;
        if (!paused)
            timePlayed += getElapsedTimeForSession();
        return timePlayed;
    }

    /**
     * Strictly greater, so elapsed time exactly equal to the timeout does not count as up.
     */
    private boolean timesUp() {
        return getElapsedTime() > LevelModel.timeout;
    }

    /**
     * Fraction of time left, from 0 to 1. Example with timeout 120: elapsed 30 gives 0.75, and
     * elapsed 150 is clamped to 0.
     */
    private float getProgressBarLength() {
        int remainingSeconds = LevelModel.timeout - getElapsedTime();
        if (remainingSeconds < 0) remainingSeconds = 0;
        return remainingSeconds / (float) LevelModel.timeout;
    }

    private void pauseTime() {
        progressBar.clearAnimation();
        // The total must be stored before paused is set, because once paused, getElapsedTime stops
        // counting the session and that time would be lost.
        mLevel.setElapsedTime(getElapsedTime(), getContext());
        paused = true;

        if (mTutoSelectTimer != null) {
            mTutoSelectTimer.cancel();
            mTutoSelectTimer = null;
        }

        // Very long animation keeps the bar visually frozen at its current length
        ScaleAnimation animation = new ScaleAnimation(getProgressBarLength(), 0f, 1, 1);
        animation.setDuration(100000000);
        progressBar.startAnimation(animation);
    }

    /**
     * The session restarts now, so time spent paused is skipped, and the tutorial timer is
     * restarted as well.
     */
    final void playTime() {
        tStart = System.currentTimeMillis();
        paused = false;

        resetTutoSelectTimer();

        float progressBarLength = getProgressBarLength();
        // When no time is left, no animation is started.
        if (progressBarLength > 0) {
            // The view scale is reset so the animation is the only thing that scales the bar.
            progressBar.setScaleX(1);
            ScaleAnimation animation = new ScaleAnimation(progressBarLength, 0f, 1, 1);
            animation.setInterpolator(new LinearInterpolator());
            // The bar shrinks linearly from the current fraction to zero over the remaining
            // seconds and stays empty when finished. Example: timeout 120 and timespent 30 run
            // from 0.75 to 0 over 90 s.
            animation.setDuration((LevelModel.timeout - mLevel.timespent) * 1000);
            animation.setFillAfter(true);
            progressBar.startAnimation(animation);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mTutoSelectTimer != null) {
            mTutoSelectTimer.cancel();
            mTutoSelectTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers whether the clock was already stopped, for example by a popup, before stopping
        // it for the background.
        pausedBeforeBackground = paused;
        pauseTime();

        if (mTutoSelectTimer != null) {
            mTutoSelectTimer.cancel();
            mTutoSelectTimer = null;
        }
    }

    @Override
    public void onResume() {
        // playTime already resets the tutorial timer. A clock that was stopped before the pause,
        // by a popup or the level's end, stays stopped.
        super.onResume();
        if (!pausedBeforeBackground)
            playTime();
        resetTutoSelectTimer();
    }

    /**
     * Removes both parts of the tooltip; it is called on each grid notification and by the 8 s
     * timer of showToolTip.
     */
    void hideToolTip() {
        mLayout.removeView(toolTip);
        mLayout.removeView(arrowTip);
    }

    /**
     * Does nothing without a context. It builds a tip bubble and a down arrow, adds them to the
     * root layout and positions each once it has layout, then removes them after 8 s if the
     * fragment is still added.
     */
    void showToolTip(int letterX, int letterY, String text) {
        if (getContext() == null)
            return;

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        toolTip = (FrameLayout) inflater.inflate(R.layout.tip, null);
        TextView tv = toolTip.findViewById(R.id.text_view);

        if (text != null) tv.setText(text);

        arrowTip = new ImageView(getContext());
        arrowTip.setScaleType(ImageView.ScaleType.FIT_XY);
        arrowTip.setAdjustViewBounds(true);
        arrowTip.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));

        final int arrowWidth = Useful.dpToPx(20, getContext());
        arrowTip.setLayoutParams(new ViewGroup.LayoutParams(arrowWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));

        ViewHelpers.whenViewHasLayout(arrowTip, new JavaHelpers.Callback() {
            @Override
            public void call() {
                if (guardAttached()) return;

                // The arrow is shifted up by the top bar height and its own height so its bottom
                // ends at the given point, and it is centered on letterX.
                int finalArrowY = letterY - getResources().getDimensionPixelSize(R.dimen.top_bar_height) - arrowTip.getHeight();
                int finalArrowX = letterX - (arrowWidth / 2);
                arrowTip.setX(finalArrowX);
                arrowTip.setY(finalArrowY);

                arrowTip.invalidate();
            }
        });

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        toolTip.setLayoutParams(layoutParams);

        mLayout.addView(toolTip);
        mLayout.addView(arrowTip);

        ViewHelpers.whenViewHasLayout(toolTip, new JavaHelpers.Callback() {
            @Override
            public void call() {
                if (guardAttached()) return;

                // The bubble sits above the arrow, centered on letterX and kept inside the screen.
                // Example: letterX 50 with a bubble 300 px wide gives -100, which is clamped to 4
                // dp from the left edge. Overflow on the right puts it 4 dp from the right edge
                // instead.
                int finalY = letterY - getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height) - (toolTip.getHeight() + arrowTip.getHeight());
                int finalX = letterX - (toolTip.getWidth() / 2);

                if (finalX < 0)
                    finalX = Useful.dpToPx(4, getContext());
                else if (finalX + toolTip.getWidth() > Useful.getScreenWidth(getActivity()))
                    finalX = Useful.getScreenWidth(getActivity()) - Useful.dpToPx(4, getContext()) - toolTip.getWidth();

                toolTip.setX(finalX);
                toolTip.setY(finalY);

                toolTip.invalidate();
            }
        });

        Handler h = new Handler();
        h.postDelayed(() -> {
            if (isAdded())
                hideToolTip();
        }, 8000);
    }


    void showToolTip() {
        // Shows only on level index 0 once the score reaches 3, and only once per install: the
        // "tutoLetterShown" preference is set before the tip is shown.
        if (mLevel.getScore() < 3 || mLevel.mIndex > 0) return;
        if (guardAttached()) return;

        SharedPreferences prefs = getContext().getSharedPreferences("unique", Context.MODE_PRIVATE);

        if (prefs.getBoolean("tutoLetterShown", false))
            return;

        prefs.edit().putBoolean("tutoLetterShown", true).apply();

        int[] jokerLetterLocationCenter = ViewHelpers.getLocationCenter(mControlPanel.jokerLetter);

        // Points at the letter joker: horizontally at its center, and vertically one button height
        // above its center.
        showToolTip(jokerLetterLocationCenter[0], jokerLetterLocationCenter[1] - mControlPanel.jokerLetter.getHeight(), getString(R.string.tooltip_bonus_letter_tutorial));

        TextView tv = toolTip.findViewById(R.id.text_view);
        tv.setTextSize(22);

        ScaleAnimation animation = new ScaleAnimation(1.1f, 1f, 1.1f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new CycleInterpolator(1f));
        animation.setDuration(2000);
    }

    /**
     * Outside the first level this is always true. On the first level it is false at score 1 and
     * true from score 2, so the early wins there show TUTO_SELECT instead.
     */
    private boolean shouldSelectWordForTheUser() {
        return mLevel.mIndex != 0 || mLevel.getScore() > 1;
    }

    /**
     * Once mPromiseDisplayed resolves, the chain passes along a new promise built with true, then
     * on the UI thread closes the fragment with backClose and yields true.
     */
    public com.easy.adri.Promise<Boolean> test() {
        return mPromiseDisplayed
                .then(new com.easy.adri.Promise.Callback() {
                    @Override
                    public Object run(Object something) {
                        com.easy.adri.Promise p = new com.easy.adri.Promise(true);

                        for(Grid.Word word : mGameGridView.mGridLevel.words)
                        {
                        }

                        return p;
                    }
                }).thenOnUI(this.getActivity(), new com.easy.adri.Promise.Callback() {
                    @Override
                    public Object run(Object something) {
                        backClose();
                        return true;
                    }
                });
    }
}
