/*
 * Builds a dialog with a multi-line text field whose Submit button sends one item's star rating
 * and trimmed review text, then reports the outcome with a toast. The item id, item name and
 * rating travel in the fragment arguments written by createInstance, so they survive the fragment
 * being recreated. onCreateDialog reads them back and captures them for the button listener, which
 * is the only caller of sendReview. On success the returned ItemRating goes into the user context
 * cache before the thank-you toast.
 */
package me.welretor.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.action.Reviewer;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.ItemRating;
import me.welretor.ui.util.UIUtils;

/**
 * Second step of rating an item: an optional review, then the rating and review are sent and the
 * user's rating is kept in the user context.
 */
public class CommentDialogFragment extends DialogFragment {

    /**
     * Argument keys that createInstance writes and onCreateDialog reads, so both sides must use
     * these same constants.
     */
    private static final String ITEM_ID = "item_id";
    private static final String ITEM_NAME = "item_name";
    private static final String RATING = "rating";

    /**
     * Use this factory rather than the bare constructor, because the values go into the arguments
     * Bundle, which the framework restores when it recreates the fragment.
     */
    public static CommentDialogFragment createInstance(String itemId, String itemName, int rating) {
        CommentDialogFragment fragment = new CommentDialogFragment();
        Bundle args = new Bundle();
        args.putString(ITEM_ID, itemId);
        args.putString(ITEM_NAME, itemName);
        args.putInt(RATING, rating);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once and captured as finals for the click listener. This assumes the fragment was
        // built by createInstance, since otherwise there are no arguments to read.
        final String itemId = getArguments().getString(ITEM_ID);
        final int rating = getArguments().getInt(RATING);
        final EditText commentText = new EditText(getActivity());
        commentText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentText.setMinLines(3);
        commentText.setHint(R.string.write_a_review);
        FrameLayout container = new FrameLayout(getActivity());
        // A 16 dp padding in pixels, used on the sides, with half of it on top and none at the
        // bottom. For example, at a density of 2 this gives 32 px on the sides and 16 px on top.
        int padding = UIUtils.convertDPtoPX(16, getActivity());
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(commentText);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ITEM_NAME))
                .setView(container)
                .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed, so a review of only spaces is sent as an empty
                        // string alongside the rating.
                        sendReview(itemId, rating, commentText.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void sendReview(String itemId, int rating, String comment) {
        // The application context is taken now, while the fragment is attached, because the review
        // callbacks can run after the dialog is gone, and they only need a context for toasts.
        final Context appContext = getActivity().getApplicationContext();
        // The tap is tracked before the request starts, so it is counted whether or not the review
        // later succeeds.
        MetricBuilder.create().setMetricType("action").setIdentifier("rateButton")
                .addMetadata("ItemId", itemId).addMetadata("Rating", rating).track();
        new Reviewer(itemId).review(rating, comment, new Reviewer.ReviewerListener() {
            @Override
            public void onReviewSuccess(ItemRating itemRating) {
                UserContextCacheImpl.getInstance().storeRating(itemRating);
                Toast.makeText(appContext, R.string.thanks_for_rating, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReviewError(ResponseException exception) {
                // Shows the server's message when the exception carries one, and falls back to the
                // generic error string when it is null.
                Toast.makeText(appContext, exception.getMessage() != null ? exception.getMessage()
                        : appContext.getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
