package com.evledor.heightwordscross;

import android.view.View;
import android.view.ViewGroup;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import java.util.ArrayList;

import org.jdeferred.android.AndroidDeferredObject;

/**
 * Holds the word-placement arguments across an asynchronous inflation and passes them, with the
 * inflated view, to ControlPanel.setWordInflated.
 */
public final class ControlPanelInflateListener implements AsyncLayoutInflater.OnInflateFinishedListener {
    private final ControlPanel panel;
    private final Character character;
    private final int position;
    private final ArrayList directions;
    private final ArrayList direction22;
    private final int gridX;
    private final Grid.Word word;
    /**
     * This stores the caller's array itself, not a copy, so changes made by either side are
     * visible to both.
     */
    private final AndroidDeferredObject[] previousWordDefer;

    public ControlPanelInflateListener(ControlPanel panel, Character c, int position, ArrayList direction, ArrayList direction2, int gridX, Grid.Word word, AndroidDeferredObject[] previousWordDefer) {
        this.panel = panel;
        this.character = c;
        this.position = position;
        this.directions = direction;
        this.direction22 = direction2;
        this.gridX = gridX;
        this.word = word;
        this.previousWordDefer = previousWordDefer;
    }

    @Override
    public final void onInflateFinished(View view, int resid, ViewGroup parent) {
        ControlPanel.setWordInflated(this.panel, this.character, this.position, this.directions,
                this.direction22, this.gridX, this.word, this.previousWordDefer, view, resid, parent);
    }
}
