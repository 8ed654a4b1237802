/*
 * Adapter for an asynchronous layout inflation. The constructor captures a panel, a character,
 * positions, letter lists, a word and a deferred-object array. When inflation completes, it passes
 * all of them, together with the inflated view, resource id and parent, to the static
 * ControlPanel.setWordInflated. The listener keeps no state of its own beyond these final fields.
 */
package com.evledor.heightwordscross;

import android.view.View;
import android.view.ViewGroup;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import java.util.ArrayList;

import org.jdeferred.android.AndroidDeferredObject;

public final class ControlPanelInflateListener implements AsyncLayoutInflater.OnInflateFinishedListener {
    private final ControlPanel panel;
    private final Character character;
    private final int position;
    private final ArrayList<Grid.Letter> validLetters;
    private final ArrayList<ControlPanel.Letter> letters;
    private final int letterIndex;
    private final Grid.Word word;
    private final AndroidDeferredObject[] deferredView;

    /**
     * Stores every argument by reference, so the lists and the deferredView array are the caller's
     * own objects and not copies.
     */
    public ControlPanelInflateListener(ControlPanel panel, Character c, int position, ArrayList<Grid.Letter> validLetters, ArrayList<ControlPanel.Letter> letters, int letterIndex, Grid.Word word, AndroidDeferredObject[] deferredView) {
        this.panel = panel;
        this.character = c;
        this.position = position;
        this.validLetters = validLetters;
        this.letters = letters;
        this.letterIndex = letterIndex;
        this.word = word;
        this.deferredView = deferredView;
    }

    @Override
    public final void onInflateFinished(View view, int resid, ViewGroup parent) {
        // The inflater calls this once the view is ready; the work is delegated to the static
        // method with the captured context.
        ControlPanel.setWordInflated(this.panel, this.character, this.position, this.validLetters,
                this.letters, this.letterIndex, this.word, this.deferredView, view, resid, parent);
    }
}
