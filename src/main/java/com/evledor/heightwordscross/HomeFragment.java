/*
 * Shows the home screen: an animated logo, a pulsing play button that opens the level list, and a
 * menu button that opens the menu. The layout is inflated first, because both button setups look
 * up their views in it. A GDPR consent popup is pushed on top when the player hasn't seen it and
 * the consent library reports an EEA or unknown location. loadLevels can push the level list with
 * or without the button animation and returns the new fragment to the caller.
 */
package com.evledor.heightwordscross;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;

import com.easy.adri.Promise;
import com.google.ads.consent.ConsentInformation;
import com.evledor.heightwordscross.useful.EasyAdri.FragmentUseful;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

public class HomeFragment extends MyFragment {
    public HomeFragment() {
        // Required empty public constructor
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    View playButton;
    View mLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        mLayout = inflater.inflate(R.layout.fragment_home, container, false);

        Useful.animateChillRotate(mLayout.findViewById(R.id.game_logo));
        setupPlayButton();
        setupMenuButton();

        if (!getMainActivity().mPlayer.hasSeenGdprPopup() && isUserInEurope())
            displayGdprPopup();

        // The back button is hidden here; LevelsFragment makes it visible again.
        getActivity().findViewById(R.id.back_button).setVisibility(View.INVISIBLE);
        registerDisplayLayout(mLayout);

        return mLayout;
    }

    private void setupMenuButton() {
        View menuButton = mLayout.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Useful.click(getContext());
                FragmentUseful.pushFragment(HomeFragment.this, MenuFragment.newInstance());
            }
        });
        Useful.animatePopsUp(menuButton, 1);
    }

    private boolean isUserInEurope() {
        return ConsentInformation.getInstance(getContext()).isRequestLocationInEeaOrUnknown();
    }

    private void displayGdprPopup() {
        FragmentUseful.pushFragmentOnTop(this, GdprPopupFragment.newInstance());
    }

    private void setupPlayButton()
    {
        playButton = mLayout.findViewById(R.id.play_button);
        playButton.setBackground(getResources().getDrawable(R.drawable.button_shape));

        Useful.animatePopsUp(playButton, 1, new Runnable() {
            @Override
            public void run() {
                // Passed as the animatePopsUp callback. It scales between 97% and 100% around the
                // button's center, and CycleInterpolator(1) gives one full pulse per 3-second
                // repeat, forever.
                ScaleAnimation scaleAnimation = new ScaleAnimation(
                        0.97f,1f, 0.97f, 1f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
                scaleAnimation.setRepeatCount(Animation.INFINITE);
                scaleAnimation.setInterpolator(new CycleInterpolator(1f));
                scaleAnimation.setDuration(3000);
                playButton.startAnimation(scaleAnimation);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Useful.click(getContext());
                loadLevels();
            }
        });
        // Sets the play button's press colors: orange, white, and the game background color.
        Useful.makeItAButton(playButton, getResources().getColor(R.color.orange), Color.WHITE, getResources().getColor(R.color.gameBackground));
    }

    public LevelsFragment loadLevels() {
        return loadLevels(true);
    }

    /**
     * Returns the new fragment at once. With animate true, it is pushed only when the play
     * button's animation callback runs, so a caller must not assume it is attached yet. With
     * false, it is pushed synchronously.
     */
    public LevelsFragment loadLevels(boolean animate) {
        final LevelsFragment levelsFragment = LevelsFragment.newInstance();
        Runnable cb = new Runnable() {
            @Override
            public void run() {
                // Pushed into the activity_main container under the fragment's TAG, so it can be
                // found again by that tag.
                pushFragment(levelsFragment, R.id.activity_main, levelsFragment.TAG);
            }
        };
        if (animate) {
            Useful.animatePopsUp(playButton, -1, cb);
        } else {
            cb.run();
        }

        return levelsFragment;
    }

    /**
     * Once the display promise resolves, removes every key in the "unique" preferences; commit
     * writes synchronously before the callback returns.
     */
    public Promise<Boolean> test() {
        return mPromiseDisplayed.then(new Promise.Callback() {
            @Override
            public Promise run(Object o) {
                SharedPreferences sp = getActivity().getSharedPreferences("unique", Context.MODE_PRIVATE);
                sp.edit().clear().commit();
                return null;
            }
        });
    }
}
