package com.evledor.heightwordscross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evledor.heightwordscross.useful.billingHelpers.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The coin store. */
public class StoreTest extends AppTestBase {
    private ListView list;

    @After
    public void unpaidStore() {
        IabHelper.setApprovePurchasesForTest(false);
    }

    /** Opens the store as a player without coins does: by unlocking the next level. */
    private void openStore() {
        start();
        click(R.id.ok_button);
        click(R.id.play_button);
        activity.mPlayer.setCoin(0);
        GridView grid = activity.findViewById(R.id.grid_levels);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        idleFor(500);
        click(top(OkButtonPopupFragment.class).getView().findViewById(R.id.ok_button));
        list = top(BuyCoinPopupFragment.class).getView().findViewById(R.id.list_view);
    }

    /** The row at index, scrolled into view first as a player does. */
    private View row(int index) {
        if (index < list.getFirstVisiblePosition() || index > list.getLastVisiblePosition()) {
            list.setSelection(index);
            idleFor(100);
        }
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    private String text(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    /** The once-a-day video row, then the config's products with the store's prices. */
    @Test
    public void storeOffersTheDailyVideoAndTheConfigProducts() {
        openStore();
        // The video row and the four active products for this version (of six in the config).
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.store_rewarded_video_details), text(0, R.id.description));
        int reward = activity.mConfig.store_rewarded_video_reward;
        click(row(0));
        assertEquals(reward, activity.mPlayer.coinCount);
        assertEquals(activity.getString(R.string.store_no_reward_video_available), text(0, R.id.description));
        assertFalse(row(0).hasOnClickListeners());
        // Dragged down, the watched video row's cell is reused for the last product.
        list.scrollListBy(row(0).getBottom() + 1);
        idleFor(100);
        assertEquals("100 coins", text(1, R.id.name));
        assertEquals("€0.99", text(1, R.id.price));
        assertEquals("€4.99", text(4, R.id.price));
        // "No ads" only on the premium pack, the one that turns the ads off.
        for (int i = 1; i <= 4; i++) {
            assertEquals(i == 4, row(i).findViewById(R.id.no_ad_pic).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, row(i).findViewById(R.id.white_overlay).getVisibility());
        }
        assertEquals("500 coins and no more ads", text(4, R.id.description));
    }

    /** Unpaid or unreachable store adds nothing; approved buys add coins, premium ends ads. */
    @Test
    public void purchasesFailCleanlyUnlessTheStoreApproves() {
        openStore();
        click(row(1));
        assertEquals("Please try the purchase again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.mPlayer.coinCount);

        IabHelper.setApprovePurchasesForTest(true);
        click(row(1));
        assertEquals("100", ((TextView) activity.findViewById(R.id.coin_count)).getText().toString());
        assertFalse(activity.mConfig.noAd);
        click(row(4));
        assertEquals(600, activity.mPlayer.coinCount);
        assertTrue(activity.mConfig.noAd);
        SharedPreferences prefs = activity.getSharedPreferences("unique", 0);
        assertTrue(prefs.getBoolean("no_ad", false) && prefs.getBoolean("paid", false));

        // The store goes away after the list was shown.
        activity.mBilling.good = false;
        click(row(2));
        assertEquals("Purchase can't be done", ShadowToast.getTextOfLatestToast());
        assertEquals(600, activity.mPlayer.coinCount);
    }
}
