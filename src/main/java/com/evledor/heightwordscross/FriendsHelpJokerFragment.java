/*
 * Shows a popup that rewards the player for sharing the current level through Facebook or
 * Messenger. When the view is created it posts the level's board, the player uuid, a one-based
 * level number and the language to a share endpoint. Only when a share_url comes back does it wire
 * the share buttons and dim the channels already used. A successful share marks that channel as
 * used in the "unique" preferences, pays the configured coin reward through the player and closes
 * the popup a second later. Each channel is tracked once per level under keys of the form
 * share-<level>-<type>.
 */
package com.evledor.heightwordscross;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easy.adri.Api;
import com.easy.adri.JavaHelpers;
import com.easy.adri.Useful;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.evledor.heightwordscross.model.LevelModel;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsHelpJokerFragment extends PopupFragment {
    /**
     * Share URL from the server, assigned only when requestLink succeeds and before any share
     * button gets a listener.
     */
    String mLink;
    /**
     * Zero-based level index taken from the "index" argument. It selects the LevelModel, is sent
     * to the server as index + 1 and is part of every share preference key.
     */
    int mLevelId;
    public static int SHARE_INTENT_RESULT = 42;

    /**
     * Packs the player uuid and the level index into the arguments that onCreateView reads back
     * under the same keys.
     */
    static public FriendsHelpJokerFragment newInstance(String uuid, int level) {
        FriendsHelpJokerFragment f = new FriendsHelpJokerFragment();
        Bundle args = new Bundle();
        args.putString("uuid", uuid);
        args.putInt("index", level);
        f.setArguments(args);
        return f;
    }

    private void facebookShare(String link, View shareView, boolean messenger) {
        // The share_message_text resource is a format string that receives the link, and the same
        // link is set as the content URL.
        String shareMessage = String.format(Locale.getDefault(), getString(R.string.share_message_text), link);
        ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentTitle(getString(R.string.home_app_name))
            .setContentDescription(shareMessage)
            .setContentUrl(Uri.parse(link))
            .build();

        // Both branches register the same kind of callback on the activity's callback manager.
        // They differ only in the dialog used and the channel type recorded: 0 for the feed dialog
        // and 1 for Messenger.
        if (!messenger) {
            ShareDialog shareDialog = new ShareDialog(getActivity());
            shareDialog.registerCallback(getMainActivity().cbm, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // Marking the channel first means that reopening the popup for this level
                    // shows this button dimmed and without a listener.
                    disableShareForLevel(0);
                    int reward = getMainActivity().mConfig.share_coin_reward;
                    int[] positionXY = new int[2];
                    // The tapped button's screen position is passed to pay together with the
                    // negated reward amount.
                    shareView.getLocationOnScreen(positionXY);
                    getMainActivity().mPlayer.pay(-reward, positionXY);
                    // The popup closes one second after the success callback rather than at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backClose();
                        }
                    }, 1000);
                }

                @Override
                public void onCancel() {
                    Log.d("devlog", "canceled");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.e("FriendsHelpJoker", error.toString());
                }
            });
            shareDialog.show(content);
        } else {
            MessageDialog messageDialog = new MessageDialog(getActivity());
            messageDialog.registerCallback(getMainActivity().cbm, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // Same success handling as the feed dialog, but the Messenger channel is
                    // recorded as type 1.
                    disableShareForLevel(1);
                    int reward = getMainActivity().mConfig.share_coin_reward;
                    int[] positionXY = new int[2];
                    shareView.getLocationOnScreen(positionXY);
                    getMainActivity().mPlayer.pay(-reward, positionXY);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backClose();
                        }
                    }, 1000);
                }

                @Override
                public void onCancel() {
                    Log.d("devlog", "canceled");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.e("FriendsHelpJoker", error.toString());
                }
            });
            messageDialog.show(content);
        }
    }

    private void requestLink(String uuid, final JavaHelpers.CallBackWithArg<String> callback) {
        try {
            JSONObject request = new JSONObject();
            // Reads mLevelId, so onCreateView must set it from the arguments before calling this
            // method.
            LevelModel levelModel = getMainActivity().mLevels.levels.get(mLevelId);
            request.put("uuid", uuid);
            request.put("board", levelModel.imageJSON);
            // The server receives a one-based level number, so mLevelId 0 is sent as 1.
            request.put("index", mLevelId + 1);
            request.put("lang", Useful.getLocaleLanguage());
            Api api = new Api("http://api.wordgame.example");
            Log.d("devlog", request.toString(2));

            // The callback gets either the share_url string or null. Null is passed when the
            // response is null, when it has no share_url string, or when building the request
            // fails.
            api.post("/share", request, new JavaHelpers.CallBackWithArg<JSONObject>() {
                @Override
                public void call(JSONObject arg) {
                    if (arg == null) {
                        callback.call(null);
                    } else {
                        try {
                            String shareUrl = arg.getString("share_url");
                            callback.call(shareUrl);
                        } catch (JSONException e) {
                            Log.e("FriendsHelpJoker", e.toString());
                            callback.call(null);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // A failure while building the request also ends in callback.call(null), so the caller
            // handles every failure the same way.
            Log.e("FriendsHelpJokerFrgmnt", e.toString());
            callback.call(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_friends_help_popup, container, false);

        inflatedView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClose();
            }
        });
        inflatedView.findViewById(R.id.blur_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        TextView shareRewardView = inflatedView.findViewById(R.id.share_reward);
        // The share_reward text is used as a format pattern and filled with the configured coin
        // reward; for example, a %d in the text with a reward of 50 shows 50.
        shareRewardView.setText(String.format(
            Locale.getDefault(),
            shareRewardView.getText().toString(),
            getMainActivity().mConfig.share_coin_reward));

        Bundle args = getArguments();
        // This must be assigned before requestLink, which reads it for the level lookup and the
        // index field.
        mLevelId = args.getInt("index");
        String uuid = args.getString("uuid");

        // The share buttons are only wired once the share link is known
        final View v = inflatedView;
        requestLink(uuid, new JavaHelpers.CallBackWithArg<String>() {
            @Override
            public void call(String arg) {
                // Without a link the share buttons never get listeners, so tapping them does
                // nothing.
                if (arg == null) {
                    return;
                }
                mLink = arg;

                v.findViewById(R.id.share_messenger).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        facebookShare(mLink, view, true);
                    }
                });

                v.findViewById(R.id.share_twitter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                v.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        facebookShare(mLink, view, false);
                    }
                });

                // Runs after the listeners are attached, so a channel that was already used loses
                // its listener again and is shown at 40% opacity.
                setEnableStatus(v, R.id.share_facebook, 0);
                setEnableStatus(v, R.id.share_messenger, 1);
                // Marks type 2 as used just before its status check. The share_twitter button is
                // therefore dimmed and has its listener removed whenever the preference write is
                // not skipped.
                disableShareForLevel(2);
                setEnableStatus(v, R.id.share_twitter, 2);
            }
        });

        return inflatedView;
    }

    private void setEnableStatus(View v, int resource, int type) {
        // A channel already shared for this level is dimmed to 0.4 alpha and its click listener
        // removed. An unused channel is left untouched.
        if (!getShareAuthorization(type)) {
            v.findViewById(resource).setAlpha(0.4f);
            v.findViewById(resource).setOnClickListener(null);
        }
    }

    private boolean getShareAuthorization(int type) {
        // When guardAttached() is true this returns false without reading preferences, and
        // setEnableStatus then treats the channel as already used.
        if (guardAttached())
            return false;
        SharedPreferences statsSharedPref = getActivity().getSharedPreferences("unique", Context.MODE_PRIVATE);
        // Missing keys default to true, so a channel stays available until disableShareForLevel
        // writes false. For example, level 3 on Messenger uses the key share-3-1.
        return statsSharedPref.getBoolean("share-" + mLevelId + "-" + type, true);
    }

    private void disableShareForLevel(int type) {
        if (guardAttached())
            return;
        SharedPreferences statsSharedPref = getActivity().getSharedPreferences("unique", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the success handler goes on to
        // the payment.
        statsSharedPref.edit().putBoolean("share-" + mLevelId + "-" + type, false).commit();
    }
}
