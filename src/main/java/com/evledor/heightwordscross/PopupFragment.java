package com.evledor.heightwordscross;

/**
 * Adds no members to MyFragment; OkButtonPopupFragment extends it.
 */
public class PopupFragment extends MyFragment {
}
