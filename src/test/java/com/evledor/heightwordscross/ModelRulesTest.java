/*
 * Checks the game model under Robolectric, mostly without screens. Tests cover a hand-built 13 x 9
 * Grid read from inline JSON, LevelModel word lookup and time records, LevelListModel filtering
 * and merging, Player coins, progress and the daily video, and Config and Product parsing. Before
 * each test the AsyncTask executor is replaced by one that drops every task. After each test the
 * default locale and the static LevelModel.timeout are put back, because tests change both. Stored
 * state is read from and written to the "unique" shared preferences.
 */
package com.evledor.heightwordscross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evledor.heightwordscross.Grid.Letter.Status;
import com.evledor.heightwordscross.model.Config;
import com.evledor.heightwordscross.model.LevelListModel;
import com.evledor.heightwordscross.model.LevelModel;
import com.evledor.heightwordscross.model.Player;
import com.evledor.heightwordscross.model.Product;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The model rules the game rests on. The config download is held back, so values are the app's own. */
public class ModelRulesTest extends AppTestBase {
    /**
     * Read when the test instance is built, before any test runs, so restore() can undo the
     * Locale.setDefault in levelListKeepsPlayableLevels.
     */
    private final Locale locale = Locale.getDefault();
    private final int timeout = LevelModel.timeout;

    @Before
    @SuppressWarnings("deprecation")
    public void holdDownload() {
        // The executor accepts queued tasks and never runs them, so the config download cannot
        // replace the bundled values.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        LevelModel.timeout = timeout;
    }

    /** 13 x 9 cells: CAT crosses TOP on its T, DOG twice, a 12- and a 13-letter word, "ICE CREAM". */
    private static Grid grid(int foundMask, int first, int random) throws Exception {
        // Bit i of foundMask marks word i found. For example, 0b100 marks only word 2, the first
        // DOG.
        Boolean[] found = new Boolean[8];
        for (int i = 0; i < 8; i++) found[i] = (foundMask >> i & 1) == 1;
        // Each entry reads as [text, row, column, direction], with 1 going down: TOP starts at row
        // 0, column 2 on CAT's T and runs down, so its O is cell 1 * 13 + 2 = 15.
        return new Grid(new JSONObject("{'width':13,'height':9,'words':[['CAT',0,0,0],['TOP',0,2,1],"
                + "['DOG',3,0,0],['DOG',4,0,0],['ABCDEFGHIJKL',5,0,0],['ICE CREAM',6,0,0],['OWL',7,0,0],"
                + "['ABCDEFGHIJKLM',8,0,0]]}"), found, first, random);
    }

    private static int found(List<Grid.Letter> letters) {
        int n = 0;
        for (Grid.Letter l : letters) if (l.status == Status.FOUND) n++;
        return n;
    }

    private SharedPreferences unique() {
        return activity.getSharedPreferences("unique", Context.MODE_PRIVATE);
    }

    /** Grid: cells row by row, a shared crossing, found words, given first and random letters, 12-letter rule, input pool. */
    @Test
    public void gridBuildsLettersAndGivesLetters() throws Exception {
        // Only word 2 is found by the mask; first is 2 and random is 0.
        Grid g = grid(0b100, 2, 0);
        // Every cell gets a Letter, empty ones too: 13 * 9 = 117.
        assertEquals(117, g.mLetters.size());
        assertEquals('A', g.mLetters.get(1).c);
        assertEquals('O', g.mLetters.get(15).c); // x 2, y 1
        // Cell 13 is row 1, column 0, which no word covers.
        assertEquals(Status.VOID, g.mLetters.get(13).status);
        assertSame(g.words[0].letters.get(2), g.words[1].letters.get(0));
        assertEquals(2, g.mLetters.get(2).words.size());
        // The letters of a word found from the mask hold their own character as the player's
        // choice.
        for (Grid.Letter l : g.words[2].letters) assertEquals(Character.valueOf(l.c), l.userChoice);
        assertEquals(3, found(g.words[2].letters));
        assertEquals(Status.FOUND, g.words[0].letters.get(0).status);
        assertEquals(Status.FOUND, g.mLetters.get(2).status);
        // The second DOG stays hidden even though its text matches the found first DOG.
        assertEquals(Status.HIDDEN_UNSELECTED, g.words[3].letters.get(0).status);
        assertFalse(g.words[4].found);
        assertTrue(g.words[7].found);
        // 13 letters of word 7, 3 of the found DOG, and 2 given because first is 2.
        assertEquals(13 + 3 + 2, found(g.mLetters));

        // With first at 0 and random at 3, exactly three letters are added to word 7's 13.
        assertEquals(13 + 3, found(grid(0, 0, 3).mLetters));
        g = grid(0, 0, 100);
        // Even 100 requested random letters never complete any of words 0 to 6.
        for (int i = 0; i < 7; i++) assertTrue(found(g.words[i].letters) < g.words[i].letters.size());
        assertEquals(1, found(g.words[0].letters)); // the crossing T is a lone candidate: never given

        Grid.Word w = new Grid.Word();
        w.setWordStr("CAT");
        // The input pool is filled to 12 letters and always holds the word's own letters.
        assertEquals(12, w.inputLetters.size());
        assertTrue(w.inputLetters.containsAll(Arrays.asList('C', 'A', 'T')));
        // 0b11101111 sets every bit but bit 4, so word 4 is the only unfound word; 20 draws check
        // that the random pick never returns another word.
        g = grid(0b11101111, 0, 0);
        for (int i = 0; i < 20; i++) assertSame(g.words[4], g.getRandomUnfoundWord());
    }

    /** LevelModel: validateWord, score, elapsed time and best time. */
    @Test
    public void levelModelValidatesWordsAndKeepsBestTime() throws Exception {
        LevelModel level = new LevelModel();
        // The preference keys below become "elapsed-t" and "lowest-elapsed-t".
        level.imageId = "t";
        level.grid = grid(0b100, 0, 0);
        // The typed word has no space, yet it matches "ICE CREAM".
        assertSame(level.grid.words[5], level.validateWord("ICECREAM"));
        // The match is words[3], the unfound DOG, not words[2], which is already found.
        assertSame(level.grid.words[3], level.validateWord("DOG"));
        assertNull(level.validateWord("CAX"));
        // validateWord only looks words up and doesn't mark them, so the score stays at the two
        // found at build time: word 2 and word 7.
        assertEquals(2, level.getScore());
        assertFalse(level.isCompleted());
        for (Grid.Word w : level.grid.words) w.found = true;
        assertTrue(level.isCompleted());

        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("unique", Context.MODE_PRIVATE);
        // The best time goes 95, stays 95 when 120 comes in, then drops to 60; the last elapsed
        // time is always stored.
        for (int t : new int[] {95, 120, 60}) {
            level.setElapsedTime(t, app);
            assertEquals(t, prefs.getInt("elapsed-t", 0));
            level.refreshLowestTimespent(app);
            assertEquals(t == 120 ? 95 : t, prefs.getInt("lowest-elapsed-t", 0));
        }
        // 125 seconds is 2 minutes and 5 seconds, with the seconds padded to two digits.
        assertEquals("2:05", level.secondsToTimeString(125));
    }

    /** LevelListModel: missing picture or language drops a level, found words restored, English grid fallback, updateJSON. */
    @Test
    public void levelListKeepsPlayableLevels() throws Exception {
        Locale.setDefault(new Locale("de", "AT"));
        start();
        JSONArray all = activity.getCurrentImages(), images = new JSONArray();
        for (int i = 0; i < 4; i++) images.put(all.getJSONObject(i));
        images.getJSONObject(1).put("img_uuid", "no-picture");
        images.getJSONObject(2).getJSONObject("grids").remove("de");
        String b = images.getJSONObject(3).getString("img_uuid");
        unique().edit().putString("foundWords-" + b, "[true,false,false,false,false,false,false,true]").commit();

        LevelListModel list = new LevelListModel(images, unique(), activity);
        assertEquals(2, list.levels.size());
        LevelModel first = list.levels.get(0), last = list.levels.get(1);
        assertEquals("CAT", first.grid.words[0].str); // no de_AT grid: English, not "de"
        assertEquals("KATZE", first.imageJSON.getJSONArray("words").getJSONArray(0).getString(0));
        assertEquals(b, last.imageId);
        // mIndex keeps the level's position in the source array (3), not in the filtered list (1).
        assertEquals(3, last.mIndex);
        assertEquals(2, last.getScore());

        JSONArray server = new JSONArray("[{'img_uuid':'C'},{'img_uuid':'D'}]");
        // The server list repeats b and adds C and D. The merge is expected to list b once,
        // keeping the local playable levels first, then the new ids in server order.
        JSONArray merged = list.updateJSON(images, new JSONArray().put(images.get(3)).put(server.get(0))
                .put(server.get(1)), 2);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < merged.length(); i++) ids.add(merged.getJSONObject(i).getString("img_uuid"));
        assertEquals(Arrays.asList(first.imageId, b, "C", "D"), ids);
    }

    /** Player: pay refusal, coins added, progress cap, unlock rule, once-a-day video. */
    @Test
    public void playerRules() {
        start();
        Player p = activity.mPlayer;
        int coins = p.coinCount;
        // Asking for more coins than the player holds is refused and changes nothing.
        assertFalse(p.pay(coins + 1, new int[2]));
        assertEquals(coins, p.coinCount);
        // A negative price adds coins: -5 pays in 5, which is shown on the coin view and saved
        // under "coinCount".
        assertTrue(p.pay(-5, new int[2]));
        assertEquals(String.valueOf(coins + 5), activity.mCoinTextView.getText().toString());
        assertEquals(coins + 5, unique().getInt("coinCount", 0));
        p.setProgress(300);
        // Progress above the cap is stored as 250.
        assertEquals(250, unique().getInt("progress", 0));

        p.setProgress(2);
        for (int level = 0; level < 2; level++) { // unlocks once level 1, the last open one, is done
            for (Grid.Word w : activity.mLevels.levels.get(level).grid.words) w.found = true;
            p.unlockLevelIfAllDone();
            // Finishing level 0 leaves progress at 2; finishing level 1 raises it to 3.
            assertEquals(2 + level, p.progress);
        }

        assertFalse(p.hasWatchedVideoToday());
        p.setWatchedVideo();
        assertTrue(p.hasWatchedVideoToday());
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Moving the stored video day back by one makes the daily video available again.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("video_reward_day", today - 1).commit();
        assertFalse(p.hasWatchedVideoToday());
    }

    /** Config: int fields from config.json, timeout, stored config wins; Product.parseProducts of its coin store. */
    @Test
    public void configAndProducts() throws Exception {
        start();
        JSONObject bundled = new JSONObject(Useful.loadJSONFromAsset("config/config.json", activity));
        JSONObject values = bundled.getJSONObject("config");
        // Each public int field of Config must equal the same-named key in the bundled
        // config.json.
        for (Field f : Config.class.getFields()) {
            if (f.getType() == int.class) assertEquals(f.getName(), values.getInt(f.getName()), f.getInt(activity.mConfig));
        }
        assertEquals(values.getInt("time_bonus_goal"), LevelModel.timeout);

        // Copied through toString, so adding products here leaves mConfig.coinStore as it was.
        JSONObject store = new JSONObject(activity.mConfig.coinStore.toString());
        JSONArray products = store.getJSONArray("products");
        // This clone of product 1 gets a new id and loses its "pt" detail; it is not among the
        // parsed ids.
        JSONObject noPt = new JSONObject(products.getJSONObject(1).toString()).put("product_id", "Coins_X");
        noPt.getJSONObject("details").remove("pt");
        products.put(noPt).put(new JSONObject(products.getJSONObject(0).toString()).put("product_id", "COINS_100")
                .put("count", 150));
        List<String> ids = new ArrayList<>();
        List<Product> parsed = Product.parseProducts(store); // Coins_50 inactive, Coins_5000 min_version 30
        for (Product p : parsed) ids.add(p.id);
        // Ids come out lower-cased with "new." in front; the added COINS_100 copy is last, keeping
        // its count of 150.
        assertEquals(Arrays.asList("new.coins_500", "new.pack_vip", "new.tv.evledor.crosswords.packpremium1",
                "new.coins_100"), ids);
        assertEquals(150, parsed.get(3).count);
        assertEquals("Meilleur prix", parsed.get(0).description.get("fr"));

        values.put("word_found_reward", 7).put("time_bonus_goal", 99).remove("replay_cost");
        // A config stored under "config" in the prefs wins over the bundled one: its
        // word_found_reward of 7 and its timeout of 99 are read back.
        unique().edit().putString("config", bundled.toString()).commit();
        Config stored = new Config(activity);
        assertEquals(7, stored.word_found_reward);
        assertEquals(99, LevelModel.timeout);
        assertEquals(values.getInt("bonus_letter_cost"), stored.bonus_letter_cost);
        assertEquals(0, stored.replay_cost); // a missing key keeps the field's old value, not the bundled one
    }
}
