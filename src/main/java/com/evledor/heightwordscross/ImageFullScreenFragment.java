/*
 * Shows a large picture from the assets over the fragment and closes the popup on any tap.
 * newInstance stores the image id in the arguments, and onCreateView reads it back to build the
 * asset path.
 */
package com.evledor.heightwordscross;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evledor.heightwordscross.useful.EasyAdri.Useful;

/**
 * The level's large picture over the whole screen; a tap closes it.
 */
public class ImageFullScreenFragment extends PopupFragment {

    public static ImageFullScreenFragment newInstance(String imageId) {
        ImageFullScreenFragment fragment = new ImageFullScreenFragment();
        Bundle args = new Bundle();
        args.putString("imageId", imageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_full_screen, container, false);
        ImageView image = view.findViewById(R.id.full_image);
        // Example: id "12" loads pictures_large/12.jpg. A missing file gives a null drawable, so
        // the image stays empty.
        image.setImageDrawable(Useful.drawableFromAsset("pictures_large/" + getArguments().getString("imageId") + ".jpg", getContext()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClose();
            }
        });
        return view;
    }
}
