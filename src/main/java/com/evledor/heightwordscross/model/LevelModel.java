/*
 * Per-level state for one eight-word image puzzle: its grid, time spent and best time, plus
 * helpers that match a typed string against unfound words and format times. Found words and times
 * are written to the "unique" preferences under keys suffixed with imageId, the same keys
 * LevelListModel reads back when building levels.
 */
package com.evledor.heightwordscross.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.evledor.heightwordscross.Grid;
import com.evledor.heightwordscross.Grid.Word;

import java.util.Locale;

import org.json.JSONObject;

public class LevelModel {
	public JSONObject imageJSON;
	public Grid grid;
	public int timespent = 0;
	public int lowestTimespent = 0;
	public int mIndex = 0;
	public String imageId;
	public int givenFirstLetterCount;
	public int givenRandomLetterCount;
	/**
	 * Overwritten by Config with time_bonus_goal whenever a configuration is loaded.
	 */
	public static int timeout = 100;

	public void saveFoundWords(Context context) {
		SharedPreferences.Editor prefs = context.getSharedPreferences("unique", Context.MODE_PRIVATE).edit();
		prefs.putString("foundWords-" + imageId, new Gson().toJson(grid.getFoundWordsAsBoolArray()));
		prefs.apply();
	}

	/**
	 * The input is compared with each word with its spaces removed, so "ICE CREAM" matches
	 * "ICECREAM". The first unfound match is returned, or null if none matches. It assumes the
	 * grid has at least eight words.
	 */
	public Word validateWord(String s) {
		Word matchedWord = null;
		for (int i=0; i<8; i++) {
			if (!isWordFound(i) && s.equals(grid.words[i].str.replace(" ", ""))) {
				matchedWord = grid.words[i];
				break;
			}
		}
		return matchedWord;
	}

	public int getScore() {
		int score = 0;
		for (Word w: grid.words) {
			if (w.found) score++;
		}
		return score;
	}

	public boolean isCompleted() {
		// A level counts as complete once all eight words are found.
		return (getScore() >= 8);
	}

	public int getElapsedMinutes(int t) {
		return t/60;
	}

	public int getElapsedSeconds(int t) {
		return t%60;
	}

	public boolean isWordFound(int i) {
		return grid.words[i].found;
	}

	public void setElapsedTime(int elapsedSeconds, Context context) {
		if (context == null || context.getSharedPreferences("unique", Context.MODE_PRIVATE) == null) return;
		timespent = elapsedSeconds;
		SharedPreferences.Editor prefs = context.getSharedPreferences("unique", Context.MODE_PRIVATE).edit();
		prefs.putInt("elapsed-" + imageId, timespent);
		prefs.apply();
	}

	public void refreshLowestTimespent(Context context) {
		// The best time is replaced when none is recorded yet (0) or the current time is lower.
		// For example, a best of 90 with a current time of 75 stores 75, while a current time of
		// 120 leaves it at 90.
		if ((timespent >= lowestTimespent) && (lowestTimespent > 0)) return;
		if (context == null || context.getSharedPreferences("unique", Context.MODE_PRIVATE) == null) return;
		lowestTimespent = timespent;
		SharedPreferences.Editor prefs = context.getSharedPreferences("unique", Context.MODE_PRIVATE).edit();
		prefs.putInt("lowest-elapsed-" + imageId, timespent);
		prefs.apply();
	}

	public String secondsToTimeString (int sec) {
		// Formats seconds as minutes:seconds, e.g. 125 gives "2:05".
		return String.format(Locale.getDefault(), "%d:%02d", getElapsedMinutes(sec), getElapsedSeconds(sec));
	}

	public String getElapsedTimeString() {
		return secondsToTimeString(timespent);
	}

	public String getLowestElapsedTimeString() {
		return secondsToTimeString(lowestTimespent);
	}

}
