/*
 * Inflates the letters layout on every getView call and returns the text view found inside its
 * frame, ignoring the recycled view and the position. getCount reports zero items, and getItem and
 * getItemId return fixed null and 0.
 */
package com.evledor.heightwordscross.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evledor.heightwordscross.Grid;
import com.evledor.heightwordscross.R;

public class LettersAdapter extends BaseAdapter {
    private Context mContext;
    private Grid mGrid;

    public LettersAdapter(Context ctx, Grid grid) {
        this.mContext = ctx;
        this.mGrid = grid;
    }

    public int getCount() {
        return 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // inflate the letters layout and return its text view
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The returned view is the inner text view, not the frame that is the layout's root.
        View view = LayoutInflater.from(mContext).inflate(R.layout.letters, null);
        FrameLayout frame = (FrameLayout) view;
        TextView textView = frame.findViewById(R.id.textView);
        return textView;
    }
}
