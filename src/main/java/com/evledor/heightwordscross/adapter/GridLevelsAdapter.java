/*
 * Feeds a grid of level cells, where each cell shows its level number, a thumbnail loaded from
 * assets, a bold border for the player's selected level, and lock, replay and best-time markers.
 * The markers come from comparing the cell's zero-based position with the player's progress. The
 * cell at position p shows the number p + 1 and reads mLevels.get(p).
 */
package com.evledor.heightwordscross.adapter;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easy.adri.Useful;
import com.evledor.heightwordscross.MainActivity;
import com.evledor.heightwordscross.R;
import com.evledor.heightwordscross.model.LevelModel;

import java.util.List;

public class GridLevelsAdapter extends BaseAdapter {
    private MainActivity mActivity;
    private List<LevelModel> mLevels;

    public GridLevelsAdapter(List<LevelModel> levels, MainActivity activity) {
        this.mActivity = activity;
        this.mLevels = levels;
    }

    public int getCount() {
        // Caps the grid at 250 cells; below that it reports one fewer than the list size, e.g. 10
        // levels give 9 cells while 300 levels give 250.
        return mLevels.size() < 250 ? mLevels.size() - 1 : 250;
    }


    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // inflate (or reuse) a level cell showing its thumbnail, lock state and best time
    public View getView(final int position, View cellView, ViewGroup parent) {
        if (cellView == null) {
            cellView = LayoutInflater.from(mActivity).inflate(R.layout.grid_level_cell, null);
        }

        LevelModel level = mLevels.get(position);

        TextView textView = cellView.findViewById(R.id.count);
        textView.setText(Integer.toString(position + 1));
        int progress = mActivity.mPlayer.progress;
        ImageView imageView = cellView.findViewById(R.id.image);
        View borders = cellView.findViewById(R.id.borders);
        if (mActivity.mPlayer.selectedLevel == position)
            borders.setBackground(mActivity.getResources().getDrawable(R.drawable.white_borders_bold));
        else
            borders.setBackground(mActivity.getResources().getDrawable(R.drawable.white_borders));
        // Cells past the player's progress hide their thumbnail; with progress 3 the images show
        // for positions 0 through 3 only.
        if (progress < position) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        Drawable drawable = Useful.drawableFromAsset("pictures_thumbnails/thumb_" + level.imageId + ".jpg", mActivity);
        // A level with no thumbnail asset collapses its whole cell; visibility is set in both
        // directions because cells are reused.
        if (drawable == null) cellView.setVisibility(View.GONE);
        else cellView.setVisibility(View.VISIBLE);
        if (drawable != null) {
            // The cell whose position equals progress is the next level to play: its thumbnail is
            // darkened and the locked image is shown over it.
            if (progress == position) drawable.setColorFilter(0xff999999, PorterDuff.Mode.MULTIPLY);
            imageView.setImageDrawable(drawable);

            ImageView levelLockImage = cellView.findViewById(R.id.lock_image);
            if (progress == position) {
                levelLockImage.setVisibility(View.VISIBLE);
                levelLockImage.setImageDrawable(cellView.getResources().getDrawable(R.drawable.image_locked));
            } else {
                levelLockImage.setVisibility(View.INVISIBLE);
            }
            TextView timespent = cellView.findViewById(R.id.time);
            // A positive best time marks a finished level: the lock image is replaced by the
            // replay icon and the thumbnail darkened, overriding the lock state chosen just above.
            if (level.lowestTimespent > 0) {
                levelLockImage.setImageDrawable(cellView.getResources().getDrawable(R.drawable.icon_replay));
                levelLockImage.setVisibility(View.VISIBLE);
                timespent.setText(level.getLowestElapsedTimeString());
                timespent.setVisibility(View.VISIBLE);
                drawable.setColorFilter(0xff999999, PorterDuff.Mode.MULTIPLY);
            } else {
                timespent.setVisibility(View.GONE);
            }
        }

        return cellView;
    }
}
