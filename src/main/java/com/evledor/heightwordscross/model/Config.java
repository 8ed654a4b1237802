/*
 * Holds the game's tunable numbers and ad, tutorial and interstitial flags, read at startup from a
 * cached JSON string or the bundled config/config.json and then refreshed from a remote copy on a
 * background task. loadConfig is the single parsing path for both sources: it fills the int fields
 * by reflection, reads the coin store and pushes the time goal into LevelModel. Only when run off
 * the main thread does it also fetch a newer image list, store it and merge it into the activity's
 * level list and player progress. Both the fields and the activity's levels and player are
 * therefore shared with that background task.
 */
package com.evledor.heightwordscross.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.evledor.heightwordscross.MainActivity;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
	public int initial_coin_count;
	public int bonus_letter_cost;
	public int first_image_index_with_ads;
	public int replay_cost;
	public int ads_words_interval;
	public int time_bonus_reward;
	public int time_bonus_goal;
	public int daily_coin_reward;
	public int daily_coin_reward_b1;
	public int daily_coin_reward_b2;
	public int daily_coin_reward_b3;
	public int daily_coin_reward_b4;
	public int word_found_reward;
	public int hint_notification_interval;
	public int store_rewarded_video_reward;
	public int image_end_rewarded_video_reward;
	public int interval_between_ads;
	public JSONObject coinStore;
	public long hint_tip_interval = 15;
	public int unlock_image_cost;
	public int share_coin_reward;
	public boolean noAd = false;

	private MainActivity mActivity;

	public Config(final MainActivity activity) {
		mActivity = activity;
		// The cached copy is only written after a successful remote load, so the bundled asset is
		// used until the first download works.
		String jsonStr = activity.getSharedPreferences("unique", Context.MODE_PRIVATE).getString("config", null);
		noAd = activity.getSharedPreferences("unique", Context.MODE_PRIVATE).getBoolean("no_ad", false);
		if (jsonStr == null) jsonStr = Useful.loadJSONFromAsset("config/config.json", activity);
		try {
			// Parsing runs first on the main thread, so the image-list branch in loadConfig is
			// skipped here. If this throws, the catch below also skips starting the download.
			loadConfig(new JSONObject(jsonStr));
			new AsyncTask<Void, Void, Void>() {
				@Override
				public Void doInBackground(Void... voids) {
					JSONObject json = Useful.loadJSONFromInternet("https://static.puzzlehost.example/config_1.2.json");
					if (json != null) {
						try {
							// If the image download in loadConfig returns null, loadConfig still
							// returns normally and this config is cached. "last_image_update" is
							// not stored in that case, so the image fetch is retried on the next
							// launch.
							loadConfig(json);
							activity.getSharedPreferences("unique", Context.MODE_PRIVATE).edit().putString("config", json.toString()).apply();
						} catch (JSONException e) {
							Log.e("Config", "Could not download configuration: " + e.toString());
						}
					}
					return null;
				}
			}.execute();
		} catch (JSONException e) {
			Log.e("Config", "Error loading JSON for configuration: " + e.toString());
		}
	}

	private void loadConfig(JSONObject jsonObject) throws JSONException {
		// Every declared int field is looked up under "config" by its exact field name. A missing
		// or non-numeric key is only logged and leaves that field's previous value. The long
		// hint_tip_interval and the boolean noAd are not of type int, so JSON never sets them.
		for (Field field : getClass().getDeclaredFields()) {
			if (field.getType()==int.class) {
				try {
					field.setInt(this, jsonObject.getJSONObject("config").getInt(field.getName()));
					Log.d("Config", "Loaded number " + field.getName() + " = " + field.getInt(this));
				} catch (IllegalAccessException | JSONException e) {
					Log.d("Config", "Loading field failed " + e.toString());
				}
			}
		}
		coinStore = jsonObject.getJSONObject("coin_store");
		// Other code reads this as a static, so each config load, local or remote, overrides its
		// default of 100.
		LevelModel.timeout = time_bonus_goal;
		// The image list is only updated when called from a background thread:
		if (Looper.myLooper() != Looper.getMainLooper()) {
			int lastImageUpdate = jsonObject.getInt("last_image_update");
			SharedPreferences sharedPreferences = mActivity.getSharedPreferences("unique", Context.MODE_PRIVATE);
			// Images are refreshed only when the server's stamp is strictly greater than the
			// stored one (0 if none). For example, 3 against a stored 3 does nothing.
			if (lastImageUpdate > sharedPreferences.getInt("last_image_update", 0)) {
				JSONObject imagesJSON = Useful.loadJSONFromInternet("https://static.puzzlehost.example/images_1.2.json");
				if (imagesJSON == null) return;
				JSONArray imagesArray = imagesJSON.getJSONArray("images");
				JSONObject myImageList = new JSONObject();
				myImageList.put("images", imagesArray);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("last_image_update", lastImageUpdate);
				editor.putString("images", myImageList.toString());
				editor.apply();
				// update levels
				int rangeToUpdate = mActivity.getSharedPreferences("unique", Context.MODE_PRIVATE).getInt("progress", 1);
				mActivity.mLevels.updateJSON(mActivity.getCurrentImages(), imagesArray, rangeToUpdate);
				// If the player had unlocked everything, progress is set to the new level count.
				if (rangeToUpdate >= mActivity.mLevels.levels.size()) mActivity.mPlayer.setProgress(mActivity.mLevels.levels.size());
			}
		}
	}

	public void disableAd() {
		noAd = true;
		mActivity.getSharedPreferences("unique", Context.MODE_PRIVATE).edit().putBoolean("no_ad", true).apply();
	}

	public boolean getDeselectTutoDidShow(int word_index, int level_index) {
		return mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("deselectTutoDidShow-word-#" + word_index + "-level-#" + level_index, false);
	}
	public void setDeselectTutoDidShow(int word_index, int level_index) {
		// commit() writes synchronously, unlike the apply() calls elsewhere. These keys live in
		// the activity's own preferences, not the "unique" file.
		mActivity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("deselectTutoDidShow-word-#" + word_index + "-level-#" + level_index, true).commit();
	}
	/**
	 * Alternates on each call: the first call returns true (the default), the next false, then
	 * true again.
	 */
	public boolean intersitialCarry(SharedPreferences sharedPrefs) {
		boolean carry = sharedPrefs.getBoolean("interstitialCarry", true);
		sharedPrefs.edit().putBoolean("interstitialCarry", !carry).commit();
		return carry;
	}
}
