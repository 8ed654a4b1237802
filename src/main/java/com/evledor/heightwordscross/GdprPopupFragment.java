/*
 * Shows a data-privacy notice popup on a white background, with an OK button and a button that
 * opens the privacy page in a browser. OK records on the player that the popup was seen, closes it
 * and then reports true to up to two result callbacks held by the main activity.
 */
package com.evledor.heightwordscross;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.easy.adri.JavaHelpers;

public class GdprPopupFragment extends MyFragment {
    static public String TAG = "GdprPopupFragment";

    static public GdprPopupFragment newInstance() {
        GdprPopupFragment f = new GdprPopupFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Both callbacks are read before backClose and then called with true. Only the second is
     * cleared afterward, so the first stays set on the activity.
     */
    private void dismissMe() {
        JavaHelpers.CallBackWithArg<Boolean> cb = getMainActivity().mOnFragmentResultCb;
        JavaHelpers.CallBackWithArg<Boolean> cb2 = getMainActivity().mOnFragmentResultCb2;
        backClose();
        if (cb != null) {
            cb.call(true);
        }
        if (cb2 != null) {
            cb2.call(true);
            getMainActivity().mOnFragmentResultCb2 = null;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_gdpr_popup, container, false);
        View popup = inflatedView.findViewById(R.id.popup);
        // The background is copied from its constant state and mutated, so making it white does
        // not change other views sharing that drawable.
        Drawable d = popup.getBackground().getConstantState().newDrawable();
        GradientDrawable background = (GradientDrawable) d.mutate();
        background.setColor(Color.WHITE);
        popup.setBackground(background);

        inflatedView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The seen flag is stored before dismissal, so it is already set when any result
                // callback runs.
                getMainActivity().mPlayer.setSawGdprPopup();
                dismissMe();
            }
        });

        inflatedView.findViewById(R.id.privacy_link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an https URI lets the system choose the app that opens the
                // page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.wordgame.example"));
                startActivity(browserIntent);
            }
        });
        return inflatedView;
    }
}
