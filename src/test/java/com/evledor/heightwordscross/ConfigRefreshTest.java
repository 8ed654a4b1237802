package com.evledor.heightwordscross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.evledor.heightwordscross.model.LevelModel;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The config refresh from the config server stand-in. */
public class ConfigRefreshTest extends AppTestBase {
    private final SharedPreferences unique =
            RuntimeEnvironment.getApplication().getSharedPreferences("unique", Context.MODE_PRIVATE);

    private int storedReward() throws Exception {
        return new JSONObject(unique.getString("config", "{}")).getJSONObject("config").getInt("word_found_reward");
    }

    /** The download replaces and stores the config and its newer image list, which the next start uses. */
    @Test
    public void downloadStoresConfigAndImagesForNextStart() throws Exception {
        start();
        int levels = activity.mLevels.levels.size();
        for (int i = 0; i < 50 && !unique.contains("config"); i++) settle();
        assertEquals(3, storedReward());
        assertEquals(3, activity.mConfig.word_found_reward);
        assertEquals(2, unique.getInt("last_image_update", 0));
        assertEquals(levels, activity.mLevels.levels.size());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<LevelModel> list = activity.mLevels.levels;
        assertEquals(levels + 1, list.size());
        assertEquals("5e1f0c2a-7d3b-5a41-9c60-2f8e4b1d0a77", list.get(levels).imageId);
    }

    /** A stored config wins over the bundled one; an image list not newer than the stored one is not fetched. */
    @Test
    public void storedConfigWinsAndSameImageStampKeepsList() throws Exception {
        JSONObject json = new JSONObject(Useful.loadJSONFromAsset("config/config.json",
                RuntimeEnvironment.getApplication()));
        json.getJSONObject("config").put("initial_coin_count", 7);
        unique.edit().putString("config", json.toString()).putInt("last_image_update", 2).commit();
        // The download is held until the start is seen: it would race with Player reading the config.
        List<Runnable> download = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(download::add);
        start();
        assertEquals("7", ((TextView) activity.findViewById(R.id.coin_count)).getText().toString());
        Thread background = new Thread(download.get(0));
        background.start();
        background.join();
        settle();
        assertEquals(3, storedReward());
        assertFalse(unique.contains("images"));
    }
}
