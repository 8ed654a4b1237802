/*
 * Tests the menu that Home opens: the sound switch, the contact, rate and privacy links, the
 * premium purchase and the consent popup. openMenu starts the app and accepts the consent popup
 * only on its first call in a test; later calls reopen the menu from wherever the test left the
 * activity. Results are read from the activity's preferences, the "unique" preferences, the
 * AudioManager's notification stream and the intents recorded by the Robolectric shadow. The
 * purchase flag set on IabHelper is static, so resetStore clears it after every test.
 */
package com.evledor.heightwordscross;

import static android.media.AudioManager.STREAM_NOTIFICATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageButton;

import com.evledor.heightwordscross.useful.billingHelpers.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The menu opened from Home. */
public class MenuTest extends AppTestBase {
    /**
     * Without this, an approval set by one test would leak into the next, since the flag is
     * static.
     */
    @After
    public void resetStore() {
        IabHelper.setApprovePurchasesForTest(false);
    }

    private void openMenu() {
        // On a later call the activity is already past consent, so only the menu button is pressed
        // again.
        if (activity == null) {
            start();
            click(R.id.ok_button);
        }
        click(R.id.menu_button);
        assertNotNull(top(MenuFragment.class));
    }

    private ImageButton sound() {
        return activity.findViewById(R.id.sound_control);
    }

    /** The sound switch is stored, changes its icon, mutes the notification stream and is kept on reopening. */
    @Test
    public void soundSwitchIsStoredAndKept() {
        openMenu();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // The switch starts on, shown by the selected checkbox icon.
        assertEquals(R.drawable.checkbox_selected, shadowOf(sound().getDrawable()).getCreatedFromResId());
        click(sound());
        assertFalse(prefs.getBoolean("sound_enabled", true));
        assertTrue(audio.isStreamMute(STREAM_NOTIFICATION));
        // Leaving and reopening the menu checks that the stored setting, not the menu's own state,
        // drives the icon and the mute.
        click(R.id.back_button);
        openMenu();
        assertEquals(R.drawable.checkbox, shadowOf(sound().getDrawable()).getCreatedFromResId());
        assertTrue(audio.isStreamMute(STREAM_NOTIFICATION));
        click(sound());
        // The false default means this passes only if true was actually stored.
        assertTrue(prefs.getBoolean("sound_enabled", false));
        assertFalse(audio.isStreamMute(STREAM_NOTIFICATION));
        assertEquals(R.drawable.checkbox_selected, shadowOf(sound().getDrawable()).getCreatedFromResId());
    }

    /** Contact starts an e-mail chooser with the version block, rate the store page, privacy the browser. */
    @Test
    public void contactRateAndPrivacyStartActivities() {
        openMenu();
        ShadowActivity shadow = shadowOf(activity);
        click(R.id.contact_us);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent, which is read back from EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The trailing newline makes the check match the whole version line, not just a prefix of
        // it.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0\n"));
        click(R.id.rate_button);
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market", rate.getData().getScheme());
        click(R.id.privacy_link);
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
    }

    /** The store answers unpaid and nothing changes; a test-approved purchase turns ads off and stores paid. */
    @Test
    public void premiumPurchaseNeedsThePayment() {
        openMenu();
        SharedPreferences unique = activity.getSharedPreferences("unique", Context.MODE_PRIVATE);
        // The first purchase runs before approval is set, so the store answers unpaid and neither
        // model nor preferences may change.
        click(R.id.purchase);
        assertFalse(activity.mConfig.noAd || activity.mPlayer.isPaying);
        // Neither key may even exist, since a failed purchase must write nothing.
        assertFalse(unique.contains("no_ad") || unique.contains("paid"));
        IabHelper.setApprovePurchasesForTest(true);
        click(R.id.purchase);
        assertTrue(activity.mConfig.noAd && activity.mPlayer.isPaying);
        assertTrue(unique.getBoolean("no_ad", false) && unique.getBoolean("paid", false));
    }

    /** The consent popup's switch enables Continue and the back button; Continue closes it. */
    @Test
    public void consentSwitchEnablesContinue() {
        openMenu();
        click(R.id.privacy_consent);
        assertNotNull(top(ConsentPopupFragment.class));
        View cont = activity.findViewById(R.id.play_button);
        View back = activity.findViewById(R.id.back_button);
        // Continue stays disabled until the switch is turned on.
        assertFalse(cont.isEnabled());
        click(R.id.toggle_consent);
        assertTrue(cont.isEnabled() && back.isEnabled());
        click(R.id.toggle_consent);
        // Turning the switch off again disables both buttons.
        assertFalse(cont.isEnabled() || back.isEnabled());
        // Switched on a third time so that Continue can be pressed and closes the popup.
        click(R.id.toggle_consent);
        click(cont);
        assertNotNull(top(MenuFragment.class));
    }
}
