package com.easy.adri;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base fragment with a few conveniences.
 */
public class EasyFragment extends Fragment {
    /** Resolved with true once the view given to registerDisplayLayout has been laid out. */
    public Promise<Boolean> mPromiseDisplayed = new Promise<>();

    /** True when the fragment is not added or has no activity: callers should return early. */
    protected boolean guardAttached() {
        return !isAdded() || getActivity() == null;
    }

    /** Resolves mPromiseDisplayed once layout has a size. */
    protected void registerDisplayLayout(View layout) {
        ViewHelpers.whenViewHasLayout(layout, () -> mPromiseDisplayed.resolve(true));
    }

    /** Replaces the content of containerId with fragment, on the back stack under tag. */
    public void pushFragment(Fragment fragment, int containerId, String tag) {
        getParentFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /** Called when this fragment is the top of the back stack again; does nothing by default. */
    public void onTopOfStack() {
    }
}
