/*
 * Builds the ordered list of playable levels from a JSON array of image entries, keeping only
 * those whose picture is bundled under pictures_large and restoring each level's found words and
 * times from preferences. Each level remembers its position in the source array, which updateJSON
 * later uses to copy unlocked entries back out when merging a newer server list.
 */
package com.evledor.heightwordscross.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.evledor.heightwordscross.Grid;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelListModel {

	public List<LevelModel> levels = new ArrayList<>();
	private List<String> availableAssets;

	public LevelListModel(JSONArray imageUUIDs,
						  SharedPreferences prefs,
						  Context context) {
		for (int i=0; i<imageUUIDs.length(); i++) {
			LevelModel level = new LevelModel();
			try {
				JSONObject item = imageUUIDs.getJSONObject(i);
				level.imageId = item.getString("img_uuid");
				// check if the image is in assets
				boolean imageIsHere = assetIsHere(level.imageId, context);
				if (imageIsHere) {
					Boolean[] foundWords = new Boolean[8];
					Arrays.fill(foundWords, false);
					try {
						String foundWordsStr = prefs.getString("foundWords-" + level.imageId,
								new Gson().toJson(foundWords));
						foundWords = new Gson().fromJson(foundWordsStr, new TypeToken<Boolean[]>(){}.getType());
					} catch (JsonSyntaxException e) {
						Log.e("LevelListModel", "Inconsistency foundWords");
					}
					JSONObject translation = item.getJSONObject("grids");
					level.givenFirstLetterCount = item.getInt("given_first_letter_count");
					level.givenRandomLetterCount = item.getInt("given_random_letter_count");
					// No fallback exists here: a missing language key throws, and the outer catch
					// skips the whole entry.
					level.imageJSON = translation.getJSONObject(Useful.getLocaleLanguage());
					try {
						// The grid uses the full locale key. If it is absent, the English grid is
						// used instead.
						level.grid = new Grid(translation.getJSONObject(Useful.getLocale()), foundWords, level.givenFirstLetterCount, level.givenRandomLetterCount);
					} catch (JSONException e) {
						// if a translation for the grid is missing, show it in English.
						level.grid = new Grid(translation.getJSONObject("en"), foundWords, level.givenFirstLetterCount, level.givenRandomLetterCount);
					}
					level.timespent = prefs.getInt("elapsed-" + level.imageId, 0);
					level.lowestTimespent = prefs.getInt("lowest-elapsed-" + level.imageId, 0);
					// Index in the source array, not in levels.
					level.mIndex = i;
					levels.add(level);
				}
			} catch (JSONException e) {
				Log.e("LevelListModel", "Error parsing images JSON." + e.toString());
			}
		}
	}

	private boolean assetIsHere(String uuid, Context context) {
		try {
			// The asset listing is read once and cached. After an IOException the cache stays
			// null, so the next call lists again.
			if (availableAssets == null) {
				AssetManager assetManager = context.getResources().getAssets();
				availableAssets = Arrays.asList(assetManager.list("pictures_large"));
			}
			return availableAssets.contains(uuid + ".jpg");
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Linear scan that keeps going after a match. The result is true if any level in the list has
	 * the same imageId.
	 */
	private boolean testExists(LevelModel level, ArrayList<LevelModel> levelsToTest) {
		boolean valueToReturn = false;
		for (LevelModel l : levelsToTest) {
			if (l.imageId.equals(level.imageId)) valueToReturn = true;
		}
		return valueToReturn;
	}

	/**
	 * Only the first progress levels, the unlocked ones, are checked. It indexes levels directly,
	 * so progress must not exceed levels.size().
	 */
	public boolean checkIfImageExists(String imgUUID, int progress) {
		for (int i=0; i<progress; i++) {
			if (levels.get(i).imageId.equals(imgUUID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: with unlocked levels A,B (rangeToUpdate 2) and server list B,C,D, the result is
	 * A,B,C,D. Unlocked entries keep their current JSON and order, and every other server entry is
	 * appended in server order. On any JSON error the current array is returned unchanged.
	 */
	public JSONArray updateJSON(JSONArray currJSON, JSONArray updJSON, int rangeToUpdate) {
		// loop through the server images
		// if it's not among the unlocked levels, insert it
		try {
			JSONArray newJSONArray = new JSONArray();
			// first, make a copy of the current progress:
			for (int i=0; i<rangeToUpdate; i++) {
				// mIndex maps the level back to its entry in currJSON, since skipped assets make
				// list and array positions differ.
				if (i < levels.size()) newJSONArray.put(currJSON.get(levels.get(i).mIndex));
			}
			// then loop through the server's list:
			for (int j=0; j<updJSON.length(); j++) {
				// and if it isn't one of the unlocked levels, insert it also.
				if (!checkIfImageExists(updJSON.getJSONObject(j).getString("img_uuid"), rangeToUpdate)) {
					newJSONArray.put(updJSON.get(j));
				}
			}
			return newJSONArray;
		} catch (JSONException e) {
			Log.e("LevelListModel", e.toString());
			return currJSON;
		}
	}
}
