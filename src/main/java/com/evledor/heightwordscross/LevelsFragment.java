/*
 * Shows the level list: a grid of thumbnails, a large image of the selected level, and a play
 * button. A chosen level is played through an interstitial ad and then an InLevelFragment. State
 * is shared through the main activity: the player's progress and selection, the level list, and
 * mOnFragmentResult, which holds the action a confirm popup runs. Tapping a level plays it when it
 * is unlocked and unfinished, offers a coin unlock when it is the next locked one, or offers a
 * paid replay that resets it when it is completed. A banner ad is shown unless ads are off or the
 * player has paid.
 */
package com.evledor.heightwordscross;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.easy.adri.JavaHelpers;
import com.kobakei.ratethisapp.RateThisApp;
import com.evledor.heightwordscross.adapter.GridLevelsAdapter;
import com.evledor.heightwordscross.model.LevelListModel;
import com.evledor.heightwordscross.model.LevelModel;
import com.evledor.heightwordscross.model.Player;
import com.evledor.heightwordscross.useful.Ad;
import com.evledor.heightwordscross.useful.EasyAdri.FragmentUseful;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

public class LevelsFragment extends MyFragment {
	private LinearLayout mLayout;
	private GridView mGridView;
	private GridLevelsAdapter mAdapter;
    public String TAG = "LevelsFragment";

	public LevelsFragment() {
		// Required empty public constructor
	}

	public static LevelsFragment newInstance() {
		LevelsFragment fragment = new LevelsFragment();
		return fragment;
	}

	private InLevelFragment play(int level) {
		final InLevelFragment fragment = InLevelFragment.newInstance(level);
		FragmentUseful.pushFragment(this, fragment);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		mLayout = (LinearLayout)inflater.inflate(R.layout.fragment_levels, container, false);
		View playButton = mLayout.findViewById(R.id.play_button);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays whatever level the player currently has selected.
				interstitialThenPlay(getMainActivity().mPlayer.selectedLevel);
			}
		});

		Useful.animatePopsUp(playButton, 1);
		playButton.setBackground(getResources().getDrawable(R.drawable.button_shape));

		getActivity().findViewById(R.id.back_button).setVisibility(View.VISIBLE);

		// Order matters here: progress is fixed before the grid is built, so the adapter sees the
		// updated value, and setGridLevels assigns mGridView, which adjustSelected then scrolls.
		quickfixLockedLevel(0);
		setGridLevels();
		adjustSelected();

		Useful.makeItAButton(playButton, getResources().getColor(R.color.orange), Color.WHITE, Color.TRANSPARENT);
		Useful.animatePopsUp(playButton, 1);

		registerDisplayLayout(mLayout);

		getActivity().findViewById(R.id.adView).setVisibility(View.VISIBLE);
		handleBannerOffset();

		final FrameLayout layout = getActivity().findViewById(R.id.adLayout);

		// The banner appears only when ads are enabled, the config allows them and the player
		// hasn't paid; otherwise both ad containers are hidden. When the suppress-banner promise
		// resolves, the ad layout is emptied.
		if (Ad.enabled && !getMainActivity().mConfig.noAd && !getMainActivity().mPlayer.isPaying) {
			Ad
			.showSuppressAdBanner(layout, getMainActivity())
			.then( x -> {layout.removeAllViews();})
			;

		} else {
			layout.setVisibility(View.GONE);
			getActivity().findViewById(R.id.adView).setVisibility(View.GONE);
		}

		// The rate-this-app library decides on its own whether to show its dialog.
		RateThisApp.showRateDialogIfNeeded(getContext());
		return mLayout;
	}

	// Advances the progress past levels whose unfound words have all their letters revealed
	private void quickfixLockedLevel(int nextLevels)
	{
		// Checks the level at index progress - 1 + nextLevels. For example, with progress 3 it
		// checks index 2; if that level has no hidden letter, progress becomes 4 and index 3 is
		// checked, until a hidden letter or the end of the list is reached.
		int p = getMainActivity().mPlayer.progress;
		int levelIndex = p -1 + nextLevels;
		if (levelIndex >= getMainActivity().mLevels.levels.size()) return;
		LevelModel level = getMainActivity().mLevels.levels.get(levelIndex);
		Grid.Word[] words = level.grid.words;
		boolean hasHiddenLetter = false;

		// The label lets the check move to the next word as soon as one hidden cell is found.
		nextWord:
		for(Grid.Word word: words) {
			if (word.found) continue;
			for(Grid.Letter l: word.letters) {
				if (l.status != Grid.Letter.Status.FOUND) {
					hasHiddenLetter = true;
					continue nextWord;
				}
			}
		}
		if (!hasHiddenLetter) {
			getMainActivity().mPlayer.setProgress(p + 1);
			quickfixLockedLevel(nextLevels);
		}
	}

	private void handleBannerOffset() {
		// Bottom padding equal to the banner height, with clipping off, lets the last row scroll
		// clear of the banner while items still draw inside the padding.
		final GridView gridView = mLayout.findViewById(R.id.grid_levels);
		gridView.setClipToPadding(false);
		gridView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.ad_banner_height));
	}

	public void adjustSelected() {
		// Does nothing when guardAttached returns true.
		if (guardAttached()) return;

		LevelListModel levels = getMainActivity().mLevels;

		int selectedLevel = getMainActivity().mPlayer.selectedLevel;

		// The clamped local value only decides which level's completion is checked; the stored
		// selection isn't changed by the clamp. An empty list returns before any lookup.
		if (selectedLevel < 0)
			selectedLevel = 0;
		if (selectedLevel >= levels.levels.size())
			selectedLevel = levels.levels.size() - 1;
		if (levels.levels.size() == 0) {
			return;
		}

		boolean alreadyComplete = levels.levels.get(selectedLevel).isCompleted();
		if (alreadyComplete) {
			// Searches back from the last unlocked level, and the first unfinished one becomes the
			// selection; if every level is completed, the selection stays as it is.
			for(int i = getMainActivity().mPlayer.progress - 1; i >= 0 && i < levels.levels.size() ; --i) {
				if(!levels.levels.get(i).isCompleted()) {
					getMainActivity().mPlayer.setSelectedLevel(i);
					break;
				}
			}
		}
		setSelectedLevel(getMainActivity().mPlayer.selectedLevel);
		// Scrolls to the position just before the selected one.
		mGridView.smoothScrollToPosition(getMainActivity().mPlayer.selectedLevel - 1);
	}

	private LevelListModel getLevels() {return getMainActivity().mLevels;}

	private void setSelectedLevel(final int position) {
		// Stores the selection on the player; tapping the large image then plays this same
		// position.
		getMainActivity().mPlayer.setSelectedLevel(position);
		ImageView iv = mLayout.findViewById(R.id.selected_image);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interstitialThenPlay(position);
			}
		});
		iv.setImageDrawable(
				Useful.drawableFromAsset(
						"pictures_large/" + getMainActivity().mLevels.levels.get(position).imageId + ".jpg",
						getActivity()
				)
		);
	}

	private void setGridLevels() {
		mGridView = mLayout.findViewById(R.id.grid_levels);
		// Limit levels to the count of preloaded images
		int imageCount = Useful.countAsset("pictures_thumbnails", getContext());
		int levelsCount = getLevels().levels.size();
		// For example, 120 levels and 100 thumbnails keep 100 levels.
		int maxImages = levelsCount < imageCount ? levelsCount : imageCount;
		// Replaces the shared model's list with a view over its first maxImages entries, so every
		// other user of mLevels sees the shortened list too.
		getLevels().levels = getLevels().levels.subList(0, maxImages);
		mAdapter = new GridLevelsAdapter(getLevels().levels, getMainActivity());
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, final int position, long id) {
				int progress = getMainActivity().mPlayer.progress;
				Useful.click(getContext());
				// A completed unlocked level fails this test and falls through to the replay
				// branch; a position beyond progress matches no branch and does nothing.
				if (position < progress && !getLevels().levels.get(position).isCompleted()) {
					setSelectedLevel(position);
					clickLevel(position);
				} else if (position == progress) {
					OkButtonPopupFragment popup = OkButtonPopupFragment.newInstance(
							getString(R.string.unlock_image_message_complete_previous_images) + "\n\n" +
									getString(R.string.unlock_image_message_unlock_with_coins),
							getMainActivity().mConfig.unlock_image_cost
					);
					popup.image = Useful.drawableFromAsset(
							"pictures_thumbnails/thumb_" + getLevels().levels.get(position).imageId + ".jpg",
							getMainActivity()
					);

					// Stored on the activity as the popup's confirm action: unlocking advances
					// progress by one and redraws the grid so the new level shows as unlocked.
					getMainActivity().mOnFragmentResult =
						new Runnable() {
							@Override
							public void run() {
								Player player = getMainActivity().mPlayer;
								player.setProgress(player.progress + 1);
								mAdapter.notifyDataSetChanged();
							}
						}
					;
					FragmentUseful.pushFragmentOnTop(LevelsFragment.this, popup);
				} else if (getLevels().levels.get(position).isCompleted()) {
					askReplayLevel(position);
				}
			}
		});
	}

	private void askReplayLevel(final int level) {
		OkButtonPopupFragment popup = OkButtonPopupFragment.newInstance(
				getResources().getString(R.string.replay),
				getMainActivity().mConfig.replay_cost
		);
		popup.logo = R.drawable.icon_replay;
		popup.logo_background = R.drawable.joker_background;
		popup.logo_padding = Useful.dpToPx(10, getContext());

		// The reset runs only when the popup's confirm action fires, never on cancel.
		getMainActivity().mOnFragmentResult =
				new Runnable() {
					@Override
					public void run() {
						LevelModel levelModel = getMainActivity().mLevels.levels.get(level);

						// Reset level
						levelModel.setElapsedTime(0, getContext());
						// Clearing Word.letters matters because initLetters appends to a word only
						// while its list is shorter than the word.
						for (Grid.Word word: levelModel.grid.words) {
							word.found = false;
							word.letters.clear();
						}
						// Saves the now all-false found flags, so the reset survives a reload.
						levelModel.saveFoundWords(getContext());
						// initLetters returns early on a non-empty list, so the cells must be
						// cleared for it to rebuild and reveal the given letters again.
						levelModel.grid.mLetters.clear();
						levelModel.grid.initLetters(levelModel.givenFirstLetterCount, levelModel.givenRandomLetterCount);

						interstitialThenPlay(level);
					}
				}
				;
		FragmentUseful.pushFragmentOnTop(this, popup);
	}

    @Override
    public void onTopOfStack() {
        adjustSelected();
    }

    public void clickLevel(int level) {
		interstitialThenPlay(level);
	}

	public void interstitialThenPlay(final int level)
	{
		Useful.animatePopsUp(mLayout.findViewById(R.id.play_button), -1, new Runnable() {
			@Override
			public void run() {
				// Play starts only from the interstitial's close callback; since this is a single
				// static field, a later call replaces this one.
				Ad.onInterstitialClose = new JavaHelpers.Callback() {
					@Override
					public void call() {
						play(level);
					}
				};
				// The second argument is true for levels below first_image_index_with_ads - 1;
				// with that config value set to 5, it is true for levels 0 to 3.
				Ad.showInterstitial(
						getMainActivity(),
						level < getMainActivity().mConfig.first_image_index_with_ads - 1,
						false
				);

			}
		});
		
	}
}
