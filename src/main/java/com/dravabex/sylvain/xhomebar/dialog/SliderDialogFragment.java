/*
 * createInstance stores the title, subtitle, button labels and starting value in the arguments.
 * onCreateDialog inflates dialog_slider, links the SeekBar to its value label and wraps both in an
 * AlertDialog. Results go only to the target fragment's onActivityResult with the target request
 * code, so a target must be set before showing.
 */
package com.dravabex.sylvain.xhomebar.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravabex.sylvain.xhomebar.R;

/**
 * A slider from 0 to 100 that shows its value. OK hands the value to the target fragment's
 * onActivityResult (RESULT_FIRST_USER, EXTRA_VALUE); Cancel hands RESULT_CANCELED.
 */
public class SliderDialogFragment extends DialogFragment {

    public static final String EXTRA_VALUE = "EXTRA_VALUE";

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_SUBTITLE = "ARG_SUBTITLE";
    private static final String ARG_POSITIVE = "ARG_POSITIVE";
    private static final String ARG_NEGATIVE = "ARG_NEGATIVE";
    private static final String ARG_VALUE = "ARG_VALUE";

    public static SliderDialogFragment createInstance(String title, String subtitle, String positive, String negative, int value) {
        SliderDialogFragment fragment = new SliderDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        args.putInt(ARG_VALUE, value);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = View.inflate(getActivity(), R.layout.dialog_slider, null);
        final TextView valueTextView = view.findViewById(R.id.slider_value_textview);
        final SeekBar seekBar = view.findViewById(R.id.slider_seekbar);
        // The listener is attached before the starting value is set, so the label follows that
        // value as well as the user's moves.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes made in code also update the label, as the
                // test's setProgress(42) relies on.
                valueTextView.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // SeekBar clamps a value outside its range, which is why the label and the result read
        // getProgress rather than ARG_VALUE.
        seekBar.setProgress(args.getInt(ARG_VALUE));
        // Needed when the starting value equals the bar's current progress: setProgress(0) on a
        // bar already at 0 fires no change, and without this line the label would stay empty.
        valueTextView.setText(String.valueOf(seekBar.getProgress()));

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_SUBTITLE))
                .setView(view)
                .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the bar when OK is pressed, so a user who slides from 60 to 42
                        // hands back 42.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, new Intent().putExtra(EXTRA_VALUE, seekBar.getProgress()));
                    }
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Data is null on cancel, so the target must check the result code before
                        // reading EXTRA_VALUE.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                    }
                })
                .create();
    }
}
