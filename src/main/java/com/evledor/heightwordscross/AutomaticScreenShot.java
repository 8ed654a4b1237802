/*
 * Drives a scripted walkthrough that captures screenshots of the level list and four levels for
 * each of seven locales. trigger seeds the player's coins, progress and selected level, then
 * doAllLanguages walks the locale codes one at a time. For each code, doLanguage switches locale,
 * wipes the "unique" preferences, rebuilds the level list and loads home. doLevels then seeds
 * progress through setupLevels, captures the list and opens levels 27, 7, 6 and 19 through
 * doInLevel. Every step is a jdeferred promise with a fixed delay so the UI settles before a
 * capture, and each step starts only after the previous one resolves.
 */
package com.evledor.heightwordscross;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.easy.adri.Useful;
import com.evledor.heightwordscross.model.LevelListModel;
import com.evledor.heightwordscross.model.LevelModel;
import com.evledor.heightwordscross.useful.EasyAdri.FragmentUseful;

import java.util.Random;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.json.JSONArray;

public class AutomaticScreenShot {

    /**
     * Waits 500 ms for layout, then selects the grid's word at index 3. After another second it
     * captures a file such as "inlevel_27_de-DE.png" and closes the fragment, so the next level
     * opens over home again.
     */
    private static Promise doInLevel(final String languageCode, final MainActivity activity, int levelNumber) {
        Log.d("tester", "do in level");
        final InLevelFragment fragment = InLevelFragment.newInstance(levelNumber);
        FragmentUseful.pushFragmentOnTop(activity.getSupportFragmentManager(), fragment);

        return Useful.delay(500).then((DonePipe<Object, Object, Object, Object>) object -> {
            fragment.mGameGridView.selectWord(fragment.mGameGridView.mGridLevel.words[3]);

            return Useful.delay(1000).then(o -> {
                // screen shot
                Useful.takeScreenshot(activity, "inlevel_" + levelNumber + "_" + languageCode + ".png");

                fragment.backClose();
            });
        });
    }

    /**
     * The four levels opened here are the same ones setupLevels partly fills, so their screenshots
     * show progress. Each doInLevel promise is returned through a DonePipe, so a level opens only
     * after the previous one has closed.
     */
    private static Promise doLevels(final HomeFragment oldFragment, final String languageCode, final MainActivity activity) {
        oldFragment.loadLevels();

        return Useful.delay(500).then(object -> {
            // setup some levels
            setupLevels(activity);

            Log.d("tester", "okay screenshot");

            Useful.takeScreenshot(activity, "levels_" + languageCode + ".png");
        }).then((DonePipe<Object, Object, Object, Object>) object -> doInLevel(languageCode, activity, 27))
            .then((DonePipe<Object, Object, Object, Object>) object -> doInLevel(languageCode, activity, 7))
            .then((DonePipe<Object, Object, Object, Object>) object -> doInLevel(languageCode, activity, 6))
            .then((DonePipe<Object, Object, Object, Object>) object -> doInLevel(languageCode, activity, 19));
    }

    private static Promise doLanguage(final String languageCode, final MainActivity activity) {
        // "de-DE" gives language "de" and country "DE"; "it" has no dash, so the country is passed
        // as "".
        final String[] splits = TextUtils.split(languageCode, "-");

        activity.setLocale(splits[0], splits.length > 1 ? splits[1] : "");
        JSONArray img = activity.getCurrentImages();

        //reset all saved data
        activity.getSharedPreferences("unique", Context.MODE_PRIVATE).edit().clear().commit();
        activity.mLevels = new LevelListModel(img, activity.getSharedPreferences("unique", Context.MODE_PRIVATE), activity);

        final HomeFragment oldFragment = activity.loadHome();

        Log.d("tester", "do language: " + languageCode);
        // The delay lets home attach before doLevels calls loadLevels on it.
        return Useful.delay(500).then((DonePipe<Object, Object, Object, Object>) object -> {
            return doLevels(oldFragment, languageCode, activity);
        });
    }

    private static Promise doAllLanguages(final MainActivity activity, final int index) {
        String[] languageCodes = new String[]{
            "de-DE", //    German
            "en-US", //    English
            "es-ES", //    Spanish
            "fr-FR", //    French
            "it", //       Italian
            "nl-NL", //    Dutch
            "pt-BR" //     Portuguese
        };

        // Ends the recursion once index passes the last code (7), returning a zero-delay promise
        // so the chain still resolves.
        if (index >= languageCodes.length) return Useful.delay(0);

        // The next language starts only when this language's whole chain resolves, so index
        // advances 0, 1, … 7 in order.
        return doLanguage(languageCodes[index], activity)
            .then((DonePipe<Object, Object, Object, Object>) object -> doAllLanguages(activity, index + 1));
    }

    /**
     * Marks the levels at index 0 and 2 as finished, with elapsed times 68 and 238 and all words
     * found.
     */
    private static void setupLevels(MainActivity activity) {
        // finish a level
        LevelModel level = activity.mLevels.levels.get(0);
        level.setElapsedTime(68, activity);

        for (Grid.Word word : activity.mLevels.levels.get(0).grid.words) {
            word.found = true;
        }

        // finish another level
        activity.mLevels.levels.get(2).setElapsedTime(238, activity);

        for (Grid.Word word : activity.mLevels.levels.get(2).grid.words) {
            word.found = true;
        }

        // some words
        findSomeWords(activity, 27);
        findSomeWords(activity, 19);
        findSomeWords(activity, 6);
        findSomeWords(activity, 7);
    }

    /**
     * Reveals the words at index 2 and 4, and also index 1 when levelNumber is above 19 (of the
     * four callers, only 27). It then types part of word 3, the same word doInLevel later selects.
     */
    private static void findSomeWords(MainActivity activity, int levelNumber) {
        Grid.Word word3 = activity.mLevels.levels.get(levelNumber).grid.words[2];
        findWord(word3);
        Grid.Word word5 = activity.mLevels.levels.get(levelNumber).grid.words[4];

        findWord(word5);

        if (levelNumber > 19) {
            Grid.Word word2 = activity.mLevels.levels.get(levelNumber).grid.words[1];
            findWord(word2);
        }

        Grid.Word word4 = activity.mLevels.levels.get(levelNumber).grid.words[3];

        Random random = new Random();
        // nextInt(4) + 1 yields 1 to 4 letters, so the typed prefix can differ between runs.
        pressAFewLettersOfWord(word4, random.nextInt(4) + 1);
    }

    private static void findWord(Grid.Word word) {
        word.found = true;
        for (Grid.Letter letter : word.letters) {
            letter.status = Grid.Letter.Status.FOUND;
            letter.userChoice = letter.c;
        }
    }

    /**
     * Letters already FOUND, for example ones shared with a revealed crossing word, are skipped
     * and not counted. The loop returns once number letters are set, or stops at the word's end if
     * fewer are free.
     */
    private static void pressAFewLettersOfWord(Grid.Word word, int number) {
        int nbPressed = 0;

        for (Grid.Letter letter : word.letters) {
            if (letter.status == Grid.Letter.Status.FOUND) continue;

            letter.userChoice = letter.c;
            letter.status = Grid.Letter.Status.INPUT_SELECTED;

            nbPressed++;
            if (nbPressed >= number) return;
        }
    }

    /**
     * The player values are set once, before any language, so every screenshot shows 415 coins and
     * the same progress.
     */
    public static Promise trigger(final MainActivity activity) {
        activity.mPlayer.setCoin(415);
        activity.mPlayer.setProgress(5);
        activity.mPlayer.setSelectedLevel(1);

        return doAllLanguages(activity, 0);
    }
}
