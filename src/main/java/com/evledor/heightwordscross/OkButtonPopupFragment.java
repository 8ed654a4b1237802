/*
 * Modal popup with a description, an optional image or logo, and an OK button that may charge a
 * coin cost. Cost and flags arrive through the fragment arguments. Clicking OK pays through the
 * activity's player; if payment fails, a coin purchase popup opens instead. On success, after an
 * animation delay, the popup closes and runs whichever result callbacks the activity holds.
 * Dismissing without OK reports true to the result callback, while OK reports false. When no
 * callback exists, a positive cost is reimbursed.
 */
package com.evledor.heightwordscross;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easy.adri.JavaHelpers;
import com.evledor.heightwordscross.model.Player;
import com.evledor.heightwordscross.useful.EasyAdri.FragmentUseful;
import com.evledor.heightwordscross.useful.EasyAdri.Useful;

import eightbitlab.com.blurview.BlurView;

public class OkButtonPopupFragment extends PopupFragment {
    public static String TAG = "OkButtonPopupFragment";
    String mDescription;
    int mCost;
    public Integer logo;
    public Integer logo_background;
    public int logo_padding = 0;
    public Drawable image;
    public TextView text;

    /**
     * When true, the close button and background tap stay available even for a cost of zero or
     * less.
     */
    private boolean forceCanHide = false;
    boolean drawBorder = true;
    /**
     * Set once a payment succeeds, so dismissMe() cannot close the popup during the delay before
     * the result callbacks run.
     */
    boolean paymentInProgress = false;

    public static OkButtonPopupFragment newInstance(String description, int cost) {
        return newInstance(description, cost, false);
    }

    public static OkButtonPopupFragment newInstance(String description, int cost, boolean forceCanHide) {
        OkButtonPopupFragment fragment = new OkButtonPopupFragment();
        Bundle args = new Bundle();
        args.putString("description", description);
        args.putInt("cost", cost);
        args.putBoolean("forceCanHide", forceCanHide);
        fragment.setArguments(args);
        return fragment;
    }

    public void reimburse() {
        // The condition holds only for a positive cost: with mCost 50, pay(-50, {0, 0}) is called,
        // and a cost of zero or less does nothing.
        if (-mCost < 0) {
            getMainActivity().mPlayer.pay(-mCost, new int[]{0, 0});
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDescription = getArguments().getString("description");
        mCost = getArguments().getInt("cost");
        forceCanHide = getArguments().getBoolean("forceCanHide");
    }

    private void dismissMe() {
        if (paymentInProgress)
            return;

        // Read before backClose() because backClose() nulls mOnFragmentResultCb on the activity.
        JavaHelpers.CallBackWithArg<Boolean> fragmentResultCb = getMainActivity().mOnFragmentResultCb;
        backClose();
        if (fragmentResultCb != null) {
            fragmentResultCb.call(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_popup, container, false);

        // The background drawable is copied from its constant state and mutated, so setColor
        // affects only this popup and not other views sharing that drawable.
        GradientDrawable background = (GradientDrawable) v.findViewById(R.id.popup).getBackground().getConstantState().newDrawable().mutate();
        background.setColor(Color.WHITE);
        v.findViewById(R.id.popup).setBackground(background);


        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMe();
            }
        });

        View root_fragment_popup = v.findViewById(R.id.blur_layout);
        // Background tap dismisses only for a non-negative cost or forceCanHide. A negative cost
        // can then be closed only through OK.
        if (mCost >= 0 || forceCanHide) {
            root_fragment_popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissMe();
                }
            });
        }

        ((TextView) v.findViewById(R.id.content_text)).setText(mDescription);

        final View ok = v.findViewById(R.id.ok_button);

        Useful.makeItAButton(ok, getResources().getColor(R.color.grayPopup), getResources().getColor(R.color.orange));


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v_unused) {
                ok.setOnClickListener(null); // prevent 2 clicks consecutively
                int[] pos = Useful.getLocationCenter(v.findViewById(R.id.button_image));
                Player player = getMainActivity().mPlayer;
                boolean animFromEdge = false;
                // A cost of 0 skips payment and closes at once (delay 0). Any other cost,
                // including negative, goes through pay() and waits 1100 ms.
                if (mCost != 0) {
                    if (!player.pay(mCost, pos)) {
                        BuyCoinPopupFragment fragment = BuyCoinPopupFragment.newInstance();
                        FragmentUseful.pushFragmentOnTop(OkButtonPopupFragment.this, fragment);
                        return;
                    }
                    paymentInProgress = true;
                    animFromEdge = true;
                }
                long delay = animFromEdge ? 1100 : 0;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (guardAttached())
                            return;

                        // All three callbacks are captured before backClose(), which clears two of
                        // them. mOnFragmentResult2 is not cleared there, so it is nulled by hand
                        // after it runs.
                        Runnable fragmentResult = getMainActivity().mOnFragmentResult;
                        Runnable fragmentResult2 = getMainActivity().mOnFragmentResult2;
                        JavaHelpers.CallBackWithArg<Boolean> fragmentResultCb = getMainActivity().mOnFragmentResultCb;

                        backClose();
                        if (fragmentResult != null) {
                            fragmentResult.run();
                        }
                        if (fragmentResult2 != null) {
                            fragmentResult2.run();
                            getMainActivity().mOnFragmentResult2 = null;
                        }
                        if (fragmentResultCb != null) {
                            fragmentResultCb.call(false);
                        }
                        if (fragmentResult == null && fragmentResult2 == null && fragmentResultCb == null) {
                            // Nothing consumed the payment, so give the coins back
                            reimburse();
                        }
                    }
                }, delay);
            }
        });

        ok.setBackground(getResources().getDrawable(R.drawable.bottom_rounded_corders));

        if (image != null) {
            v.findViewById(R.id.image).setVisibility(View.VISIBLE);
            ImageView i = v.findViewById(R.id.image_thumbnail);
            i.setImageDrawable(image);

            v.findViewById(R.id.game_logo).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.image).setVisibility(View.GONE);
            v.findViewById(R.id.game_logo).setVisibility(View.VISIBLE);
        }

        if (logo != null) {
            ImageView gameLogo = v.findViewById(R.id.game_logo);
            gameLogo.setImageDrawable(getResources().getDrawable(logo));
            if (!drawBorder) {
                gameLogo.setBackground(null);
            }

            if (logo_padding != 0) {
                int p = logo_padding;
                gameLogo.setPadding(p, p, p, p);
            }
            if (logo_background != null) {
                gameLogo.setBackground(getResources().getDrawable(logo_background));
            }
        }

        // Shows the price on the button only for positive costs; other costs keep the layout's
        // default label.
        if (mCost > 0) {
            text = ok.findViewById(R.id.button_text);
            text.setText(String.format(getString(R.string.coin_cost_format), mCost));
        }

        // For example, cost 0 without forceCanHide hides the close button but keeps the background
        // tap, while a negative cost removes both.
        if (mCost <= 0 && !forceCanHide) {
            v.findViewById(R.id.close).setVisibility(View.GONE);
        }

        BlurView blurView = v.findViewById(R.id.blur_layout);

        getMainActivity().setupBlurryView(blurView, null, false);
        return v;
    }
}
