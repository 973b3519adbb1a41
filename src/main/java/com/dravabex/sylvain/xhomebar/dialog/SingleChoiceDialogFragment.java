/*
 * A reusable list dialog: createInstance stores the title, the button labels and the items in the
 * arguments, and onCreateDialog rebuilds the AlertDialog from them, so the system can recreate it.
 * The target fragment, set by the caller before showing, both receives the result and serves as
 * the SingleChoiceListener. Pressing a row only records it in choice; the buttons report it.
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

import java.util.ArrayList;

/**
 * Lists items with one checked. OK hands the checked index to the target fragment's
 * onActivityResult (RESULT_FIRST_USER, EXTRA_CHOICE), then to the listener, which is the target
 * fragment.
 */
public class SingleChoiceDialogFragment extends DialogFragment {

    public static final String EXTRA_CHOICE = "EXTRA_CHOICE";

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_POSITIVE = "ARG_POSITIVE";
    private static final String ARG_NEGATIVE = "ARG_NEGATIVE";
    private static final String ARG_ITEMS = "ARG_ITEMS";

    /**
     * Nothing is checked until an item is pressed; OK then hands -1.
     */
    private int choice = -1;

    public static SingleChoiceDialogFragment createInstance(String title, String positive, String negative, ArrayList<String> items) {
        SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        args.putStringArrayList(ARG_ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The cast runs while the dialog is built, so a target that does not implement
        // SingleChoiceListener throws ClassCastException before any button is pressed.
        final SingleChoiceListener listener = (SingleChoiceListener) getTargetFragment();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setSingleChoiceItems(args.getStringArrayList(ARG_ITEMS).toArray(new String[0]), choice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the row; a single-choice list does not close the dialog, so
                        // the user still has to press a button.
                        choice = which;
                    }
                })
                .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both channels get the same index, onActivityResult first. If no row was
                        // pressed, both get -1, which the settings test expects to leave the
                        // stored action unchanged.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, new Intent().putExtra(EXTRA_CHOICE, choice));
                        listener.onPositiveButtonPressed(SingleChoiceDialogFragment.this, choice);
                    }
                })
                .setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reaches only the listener, not onActivityResult; the dialog
                        // closes itself after either button.
                        listener.onNegativeButtonPressed(SingleChoiceDialogFragment.this);
                    }
                })
                .create();
    }

    public interface SingleChoiceListener {
        void onPositiveButtonPressed(SingleChoiceDialogFragment dialogFragment, int choice);
        void onNegativeButtonPressed(SingleChoiceDialogFragment dialogFragment);
    }
}
