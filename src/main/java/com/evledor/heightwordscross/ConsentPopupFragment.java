/*
 * Shows a consent popup that can't be continued until its switch is turned on. Pressing continue
 * closes it and reports true to the activity's pending result callback. onCreateView recolours the
 * popup white, wires the continue button to dismissMe and ties the enabled state of both the
 * continue button and the activity's back button to the switch.
 */
package com.evledor.heightwordscross;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.easy.adri.JavaHelpers;

public class ConsentPopupFragment extends MyFragment {
    public static String TAG = "ConsentPopupFragment";

    public static ConsentPopupFragment newInstance() {
        ConsentPopupFragment fragment = new ConsentPopupFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void dismissMe() {
        // The callback is read before the fragment closes and is called with true after closing. A
        // null callback is skipped.
        JavaHelpers.CallBackWithArg<Boolean> callback = getMainActivity().mOnFragmentResultCb;
        backClose();
        if (callback != null) callback.call(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consent_popup, container, false);

        // newDrawable plus mutate gives this view its own copy, so making it white doesn't change
        // other views that share the same background resource.
        GradientDrawable localShape = (GradientDrawable) view.findViewById(R.id.popup).getBackground().getConstantState().newDrawable();
        localShape.mutate();
        localShape.setColor(Color.WHITE);
        view.findViewById(R.id.popup).setBackground(localShape);

        final Button continueButton = view.findViewById(R.id.play_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMe();
            }
        });

        final Switch switchConsent = view.findViewById(R.id.toggle_consent);
        switchConsent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both exits follow the switch, so the popup can't be left by continue or back
                // while consent is off.
                continueButton.setEnabled(isChecked);
                getMainActivity().findViewById(R.id.back_button).setEnabled(isChecked);
            }
        });

        getMainActivity().setupBlurryView(view.findViewById(R.id.blur_layout), null, false);

        return view;
    }
}
