/*
 * Shared base for the app's fragments. It casts the host to MainActivity, hides the status bar on
 * creation, and offers a back-navigation close that also clears the activity's pending result
 * callbacks.
 */
package com.evledor.heightwordscross;

import android.os.Bundle;

import com.easy.adri.EasyFragment;

public class MyFragment extends EasyFragment {
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMainActivity().hideStatusBar();
    }

    /**
     * Returns early without touching anything when guardAttached() reports true. Otherwise it pops
     * via onBackPressed and then clears mOnFragmentResult and mOnFragmentResultCb. Callers that
     * need those callbacks must read them before calling this.
     */
    public void backClose() {
        if (guardAttached())
            return;
        getActivity().onBackPressed();
        getMainActivity().mOnFragmentResult = null;
        getMainActivity().mOnFragmentResultCb = null;
    }
}
