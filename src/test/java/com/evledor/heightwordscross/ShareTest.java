package com.evledor.heightwordscross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evledor.heightwordscross.useful.EasyAdri.FragmentUseful;

import org.junit.Test;

/** The share-for-coins popup. */
public class ShareTest extends AppTestBase {
    /** Pushes the popup the way the app pushes popups and waits (bounded) for the share link. */
    private View open(String uuid, int level) {
        FriendsHelpJokerFragment popup = FriendsHelpJokerFragment.newInstance(uuid, level);
        FragmentUseful.pushFragmentOnTop(activity.getSupportFragmentManager(), popup);
        for (int i = 0; i < 20 && popup.mLink == null; i++) idleFor(100);
        assertNotNull(top(FriendsHelpJokerFragment.class));
        return popup.getView();
    }

    /** Clicks a share button and answers the coins it paid. */
    private int share(View popup, int id) {
        int coins = activity.mPlayer.coinCount;
        click(popup.findViewById(id));
        return activity.mPlayer.coinCount - coins;
    }

    /** Facebook and Messenger each pay share_coin_reward once per level; Twitter is dimmed. */
    @Test
    public void sharePaysOncePerLevelAndChannel() {
        start();
        click(R.id.ok_button);
        String uuid = activity.mLevels.levels.get(0).imageId;
        View popup = open(uuid, 0);
        int reward = activity.mConfig.share_coin_reward;
        assertTrue(((TextView) popup.findViewById(R.id.share_reward)).getText().toString().contains(" " + reward + " "));
        assertEquals(0.4f, popup.findViewById(R.id.share_twitter).getAlpha(), 0.01f);
        assertEquals(0, share(popup, R.id.share_twitter));
        assertEquals(reward, share(popup, R.id.share_facebook));
        assertNull(top(FriendsHelpJokerFragment.class));
        assertFalse(activity.getSharedPreferences("unique", Context.MODE_PRIVATE).getBoolean("share-0-0", true));

        popup = open(uuid, 0);
        assertEquals(0.4f, popup.findViewById(R.id.share_facebook).getAlpha(), 0.01f);
        assertEquals(0, share(popup, R.id.share_facebook));
        assertEquals(reward, share(popup, R.id.share_messenger));

        popup = open(activity.mLevels.levels.get(1).imageId, 1);
        assertEquals(1f, popup.findViewById(R.id.share_facebook).getAlpha(), 0.01f);
    }

    /** Without a link (the share server refuses a null uuid) the buttons stay inert. */
    @Test
    public void noLinkLeavesButtonsInert() {
        start();
        click(R.id.ok_button);
        View popup = open(null, 0);
        assertEquals(0, share(popup, R.id.share_facebook));
        assertEquals(0, share(popup, R.id.share_messenger));
        assertNotNull(top(FriendsHelpJokerFragment.class));
    }
}
