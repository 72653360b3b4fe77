/*
 * Shows a centred five-star bar that moves in whole-star steps. When Next is tapped it opens
 * CommentDialogFragment with the chosen rating and the item's id and name. The Item is passed
 * serialized in the arguments, and the rating is read only at the moment Next is tapped.
 */
package me.welretor.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import me.welretor.R;
import me.welretor.model.Item;

/**
 * First step of rating an item: one to five stars. Going on opens the review step, which sends
 * both.
 */
public class RatingDialogFragment extends DialogFragment {

    private static final String ITEM = "item";

    public static RatingDialogFragment createInstance(Item item) {
        RatingDialogFragment fragment = new RatingDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // createInstance must have been given a non-null item, because getName() and getId() are
        // called on it without a check.
        final Item item = (Item) getArguments().getSerializable(ITEM);
        final RatingBar ratingBar = new RatingBar(getActivity());
        ratingBar.setNumStars(5);
        // With whole-star steps the int cast below loses nothing; for example, a rating of 3.0
        // becomes 3.
        ratingBar.setStepSize(1f);
        FrameLayout container = new FrameLayout(getActivity());
        container.addView(ratingBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));

        return new AlertDialog.Builder(getActivity())
                .setTitle(item.getName())
                .setView(container)
                .setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int rating = (int) ratingBar.getRating();
                        // Zero stars means nothing was picked, so the dialog simply closes without
                        // opening the review step.
                        if (rating > 0) {
                            CommentDialogFragment.createInstance(item.getId(), item.getName(), rating)
                                    .show(getFragmentManager(), "CommentDialogFragment");
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
