package com.evledor.heightwordscross.useful.EasyAdri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evledor.heightwordscross.R;

/**
 * Screen and popup navigation in the main container, R.id.activity_main.
 */
public class FragmentUseful {
    /** Replaces the current screen with to, on the back stack. */
    public static void pushFragment(Fragment from, Fragment to) {
        from.getParentFragmentManager().beginTransaction()
                .replace(R.id.activity_main, to)
                .addToBackStack(null)
                .commit();
    }

    /** Adds the popup to over the current screen, on the back stack. */
    public static void pushFragmentOnTop(Fragment from, Fragment to) {
        pushFragmentOnTop(from.getParentFragmentManager(), to);
    }

    /** Adds the popup to over the current screen of manager, on the back stack. */
    public static void pushFragmentOnTop(FragmentManager manager, Fragment to) {
        manager.beginTransaction()
                .add(R.id.activity_main, to)
                .addToBackStack(null)
                .commit();
    }
}
