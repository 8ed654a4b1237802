/*
 * Player state backed by the "unique" preferences: coin balance (mirrored into the coin text
 * view), number of unlocked levels and selected level. One-time flags for the tutorial, popups,
 * daily video and per-level hints are kept in the activity's own preferences. The constructor
 * needs the activity's config already built for default values, and progress changes rely on the
 * activity's level list, which Config may also update in the background.
 */
package com.evledor.heightwordscross.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.evledor.heightwordscross.MainActivity;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

import java.util.Calendar;
import java.util.List;

public class Player {
	MainActivity mMainActivity;
	public int coinCount;
	public int progress;
	public int selectedLevel = 0;
	public boolean isPaying;
	/**
	 * Reset in the constructor to the config's ads_words_interval, so 7 applies only before
	 * construction finishes.
	 */
	public int remainingWordsBeforeAd = 7;

	public Player(MainActivity mainActivity) {
		mMainActivity = mainActivity;
		// -1 marks "never saved", so a first launch starts with the config's initial_coin_count,
		// which is then persisted by setCoin.
		coinCount = getPrefs().getInt("coinCount", -1);
		// if coin value not saved, set to default
		setCoin(coinCount == -1 ? mMainActivity.mConfig.initial_coin_count : coinCount );
		progress = getPrefs().getInt("progress", 1);
		selectedLevel = getPrefs().getInt("selectedLevel", 0);
		remainingWordsBeforeAd = mainActivity.mConfig.ads_words_interval;
		isPaying = getPrefs().getBoolean("paid",false);
	}

	public void savePaid(){
		Useful.saveBoolPref(mMainActivity, "paid", true);
	}

	private SharedPreferences getPrefs() {
		return mMainActivity.getSharedPreferences("unique", Context.MODE_PRIVATE);
	}

	/**
	 * A negative price adds coins and animates from decreaseFrom to the coin icon. A positive
	 * price animates from the icon to a copy of decreaseFrom. A price that would go below zero
	 * returns false with no change, e.g. 60 against a balance of 50. decreaseFrom must have at
	 * least two entries.
	 */
	public boolean pay(int price, int[] decreaseFrom) {
		if (coinCount - price < 0) {
			return false;
		}
		int[] iconLocation = Useful.getLocationCenter(mMainActivity.mCoinImage);
		int[] startLocation, endLocation;
		if (price < 0) { // we are buying coins
			startLocation = decreaseFrom;
			endLocation = iconLocation;
		} else { // we are paying
			startLocation = iconLocation;
			endLocation = new int[2];
			System.arraycopy(decreaseFrom, 0, endLocation, 0, 2);
		}
		Useful.animateCoins(mMainActivity, startLocation, endLocation);
		setCoin(coinCount-price);
		return true;
	}

	public void setCoin(int newCount) {
		coinCount=newCount;
		mMainActivity.mCoinTextView.setText(Integer.toString(newCount));
		Useful.saveIntPref(mMainActivity, "coinCount", newCount);
	}

	public void setProgress(int newProgress) {
		// Values above 250 are stored as 250.
		if (newProgress > 250) {
			// progress is capped at 250
			setProgress(250);
			return;
		}
		Useful.saveIntPref(mMainActivity, "progress", newProgress);
		progress = newProgress;
	}

	public void setSelectedLevel(int levelIndex) {
		selectedLevel = levelIndex;
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt("selectedLevel", levelIndex);
		editor.commit();
	}

	/**
	 * progress counts unlocked levels, so progress-1 is the last unlocked one. The next level
	 * unlocks when that level, or every unlocked level, is complete, and nothing happens once
	 * progress reaches the level count.
	 */
	public void unlockLevelIfAllDone() {
		if (progress >= mMainActivity.mLevels.levels.size()) {
			return;
		} else if (allLevelsAreComplete()
				   || mMainActivity.mLevels.levels.get(progress-1).isCompleted()) {
			setProgress(progress+1);
		}
	}

	private boolean allLevelsAreComplete() {
		List<LevelModel> levels = mMainActivity.mLevels.levels;
		for (int i=0; i<progress; i++) {
			if (!levels.get(i).isCompleted()) {
				return false;
			}
		}
		return true;
	}

	public void setWatchedVideo() {
		Calendar c = Calendar.getInstance();
		SharedPreferences.Editor editor = mMainActivity.getPreferences(Context.MODE_PRIVATE).edit();
		// Only the day of the year is stored, so the check below matches the same calendar day
		// number in any year.
		editor.putInt("video_reward_day", c.get(Calendar.DAY_OF_YEAR));
		editor.commit();
	}

	public boolean hasWatchedVideoToday()
	{
		Calendar c = Calendar.getInstance();
		SharedPreferences prefs = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		int today = c.get(Calendar.DAY_OF_YEAR);
		int day = prefs.getInt("video_reward_day", -1);
		return day == today;
	}

	public boolean hasSeenTutorial() {
		SharedPreferences prefs = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		return prefs.getBoolean("seen_tutorial", false);
	}

	public void setHasSeenTutorial() {
		SharedPreferences prefs = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		prefs.edit().putBoolean("seen_tutorial", true).commit();
	}

	public boolean hasSeenJokerPopup() {
		SharedPreferences prefs = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		return prefs.getBoolean("seen_joker_popup", false);
	}

	public void setHasSeenJokerPopup() {
		SharedPreferences prefs = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		prefs.edit().putBoolean("seen_joker_popup", true).commit();
	}

	public void setSawGdprPopup() {
		SharedPreferences sharedPref = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("hasSeenGdprPopup", true);
		editor.apply();
	}

	public boolean hasSeenGdprPopup() {
		SharedPreferences sharedPref = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		return sharedPref.getBoolean("hasSeenGdprPopup", false);
	}

	public boolean hasWatchedHintforLevel(String levelId) {
		SharedPreferences sharedPref = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		// setWatchHintForLevel increments a counter, so any count of 1 or more means the hint was
		// used.
		return sharedPref.getInt("hint" + levelId, 0) >= 1;
	}

	public void setWatchHintForLevel(String levelId) {
		SharedPreferences sharedPref = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		int currentCount = sharedPref.getInt("hint" + levelId, 0);
		editor.putInt("hint" + levelId, currentCount+1);
		editor.apply();
	}
}
