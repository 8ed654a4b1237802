/*
 * Settings menu screen. The sound checkbox persists its state in the activity's private
 * preferences and mutes or unmutes the notification stream to match. A static flag keeps mute
 * requests from being issued twice. Other buttons open a pre-filled email chooser, rate the app,
 * start a premium purchase through the activity's billing object, push a consent popup on top, or
 * open a browser. Each button is wired in onCreateView.
 */
package com.evledor.heightwordscross;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evledor.heightwordscross.useful.EasyAdri.FragmentUseful;
import com.evledor.heightwordscross.useful.EasyAdri.JavaHelpers;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

public class MenuFragment extends MyFragment {

    ImageButton mSoundStatus;
    // Mute requests add up and end with the process, so this process holds at most one.
    private static boolean sMuted = false;

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Preferences are scoped to the hosting activity, so every fragment reading them through
     * getMainActivity() sees the same "sound_enabled" value.
     */
    private SharedPreferences getPrefs() {
        return getMainActivity().getPreferences(Context.MODE_PRIVATE);
    }

    private void mute() {
        if (sMuted)
            return;
        sMuted = true;
        AudioManager audioManager = (AudioManager) getActivity()
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
    }

    /**
     * Clears the flag and unmutes without checking it first, so repeated calls are harmless.
     * Calling it from setSoundStatus(true) also lets a later mute() go through again.
     */
    public void unmute() {
        sMuted = false;
        AudioManager audioManager = (AudioManager) getActivity()
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
    }

    private boolean getSoundStatus() {
        // Absent key defaults to true, so a fresh install starts with sound on.
        return getPrefs().getBoolean("sound_enabled", true);
    }

    private void setSoundStatus(boolean enabled) {
        // commit() writes synchronously, so the value is stored before the icon and stream state
        // change below.
        getPrefs().edit().putBoolean("sound_enabled", enabled).commit();
        int resId = enabled ? R.drawable.checkbox_selected : R.drawable.checkbox;
        mSoundStatus.setImageDrawable(getResources().getDrawable(resId));
        if (enabled) {
            unmute();
        } else {
            mute();
        }
    }

    private void toggleSound() {
        setSoundStatus(!getSoundStatus());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_menu, container, false);
        getActivity().findViewById(R.id.back_button).setVisibility(View.VISIBLE);

        mSoundStatus = root.findViewById(R.id.sound_control);
        // Re-applies the stored value on every view creation. This syncs the checkbox icon and,
        // when enabled, unmutes the stream even if nothing changed.
        setSoundStatus(getSoundStatus());

        mSoundStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSound();
                Useful.click(getContext());
            }
        });

        root.findViewById(R.id.contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept as the reported version when the package lookup throws
                // NameNotFoundException.
                String appVersion = "Inconnue";
                try {
                    PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    appVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                String infos =
                        "-----------------------\n" +
                        "Android version: " + Build.VERSION.RELEASE + "\n" +
                        "App version: " + appVersion + "\n" +
                        "Device: " + Build.DEVICE + "\n" +
                        "-----------------------\n\n";
                Log.d("devlog", infos);

                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email,
                // and the device details go in as the body text.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.fromParts("mailto", "contact@support.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_contact_us_subject));
                intent.putExtra(Intent.EXTRA_TEXT, infos);
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });

        root.findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Useful.rateApp(getContext());
            }
        });

        root.findViewById(R.id.purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().mBilling.queryForItem("tv.evledor.wordssearch.packpremium", new JavaHelpers.CallBackWithArg<Boolean>() {
                    @Override
                    public void call(Boolean arg) {
                        // The purchase callback can deliver null or false; only an explicit true
                        // disables ads, saves the paid state and sets isPaying.
                        if (arg != null && arg) {
                            getMainActivity().mConfig.disableAd();
                            Toast.makeText(getContext(), "Success!", Toast.LENGTH_SHORT).show();
                            getMainActivity().mPlayer.savePaid();
                            getMainActivity().mPlayer.isPaying = true;
                        }
                    }
                });
            }
        });

        root.findViewById(R.id.privacy_consent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsentPopupFragment ppf = ConsentPopupFragment.newInstance();
                FragmentUseful.pushFragmentOnTop(MenuFragment.this, ppf);
            }
        });

        root.findViewById(R.id.privacy_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example"));
                startActivity(browserIntent);
            }
        });
        return root;
    }
}
