package me.welretor.ui.agenda;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.Item;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Cursor-backed list adapter for agenda rows. The static newView and bindView overloads let other
 * lists render the same row from an Item without a cursor.
 */
public class AgendaCursorAdapter extends CursorAdapter {

	/**
	 * Non-greedy, so each img tag is matched up to its own closing bracket instead of swallowing
	 * the text between two tags.
	 */
	private static final Pattern IMG_PATTERN = Pattern.compile("<img.*?>", Pattern.CASE_INSENSITIVE);

	private Context mContext;
	private boolean mShowAddToMyAgenda;
	private Drawable mAddedDrawable;

	/**
	 * @param context
	 *            The context where the ListView associated with this
	 *            adapter is running
	 * @param c
	 *            The database cursor. Can be null if the cursor is not available
	 *            yet.
	 * @param flags
	 *            Flags used to determine the behavior of the adapter, as per
	 *            {@link CursorAdapter#CursorAdapter(android.content.Context, android.database.Cursor, int)}.
	 */
	public AgendaCursorAdapter(Context context, Cursor c, int flags, boolean showAddToMyAgenda, Drawable addedDrawable) {
		super(context, c, flags);
		WelreTorApplication.getInstance().inject(this);
		mContext = context;
		mShowAddToMyAgenda = showAddToMyAgenda;
		mAddedDrawable = addedDrawable;
	}

	public static View newView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.agenda_list_item, parent, false);
	}

	/**
	 * Binds every field on each call, since recycled rows carry state from the item shown before.
	 */
	public static void bindView(final Context context, View view, final Item item, @Nullable Drawable addedDrawable) {

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startItemOnClickActivity(item, context);
			}
		});

		TextView waitlistTextView = (TextView) view.findViewById(R.id.agenda_list_item_waitlist_text);
		TextView title = (TextView) view.findViewById(R.id.agenda_list_item_title_text);
		TextView time = (TextView) view.findViewById(R.id.agenda_list_item_time_text);
		TextView loc = (TextView) view.findViewById(R.id.agenda_list_item_location_text);
		BookmarkButton buttonAdd = (BookmarkButton) view.findViewById(R.id.agenda_list_bookmark_button);

		// Show waitlist text if user is waitlisted for this item
		waitlistTextView.setVisibility((UserContextCacheImpl.getInstance().isWaitlisted(item.getId()) ? View.VISIBLE : View.GONE));

		// A null addedDrawable falls back to the default add and added drawables below.
		buttonAdd.setData(item, addedDrawable);
		if (addedDrawable == null) {
			buttonAdd.setDrawables(R.drawable.add_to_agenda, R.drawable.added_to_agenda);
		}

		if (StringUtils.isBlank(item.getLocation())) {
			loc.setVisibility(View.GONE);
		} else {
			loc.setVisibility(View.VISIBLE);
			loc.setText(item.getLocation());
		}

		Date end_time = item.getEndDate();
		Date start_time = item.getStartDate();

		title.setText(item.getName());
		time.setVisibility(View.VISIBLE);

		if (end_time != null && start_time != null) {
			if (!DateUtils.isInPast(end_time)) {
				// Past items turn these views gray, so upcoming items must reset the color;
				// otherwise a recycled row stays gray.
				time.setTextColor(context.getResources().getColor(R.color.dark_text_color));
				title.setTextColor(context.getResources().getColor(R.color.dark_text_color));
				loc.setTextColor(context.getResources().getColor(R.color.dark_text_color));
				time.setText(DateUtils.getPeriod(start_time, end_time, CloudConfigFileManager.getEventConfig(context).getTimeZone()));
			} else {
				time.setText(DateUtils.getFriendlyTime(end_time));
				time.setTextColor(context.getResources().getColor(R.color.gray_text_color));
				title.setTextColor(context.getResources().getColor(R.color.gray_text_color));
				// Location is grayed here and reset to the normal color for upcoming items above.
				loc.setTextColor(context.getResources().getColor(R.color.gray_text_color));
			}
		} else {

			// item has a null start/end date.  Here, we will display the item description
			// in place of the start/end time labels
			if (item.getDescription() != null) {
				String description = item.getDescription();
				// Images are removed before the Html conversion, because fromHtml would otherwise
				// leave a placeholder character for each one.
				Matcher matcher = IMG_PATTERN.matcher(description);
				description = matcher.replaceAll("");
				time.setText(Html.fromHtml(description).toString());
			} else {
				// Hidden here; it is made visible again before the date check on every bind.
				time.setVisibility(View.GONE);
			}
		}

		// A null or empty colors string gives null or an empty array, and then the side indicator
		// stays empty.
		String[] colors = StringUtils.split(item.getColors(), ",");
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.agenda_list_item_side_indicator);
		// Clears the color strips left by the previous item before adding new ones.
		ll.removeAllViews();

		if (colors != null && colors.length > 0) {
			for (String string : colors) {
				try {
					View v = new View(context);
					v.setBackgroundColor(Color.parseColor(string));
					// Zero height with weight 1 splits the indicator height evenly, for example
					// three colors take a third each.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
					ll.addView(v, lp);
				} catch (Exception e) {
					DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static void bindView(Context context, View view, Item item, boolean isRecommendedSession) {
		TextView recommendedSessionHeaderText = (TextView) view.findViewById(R.id.recommended_session_header);

		if (isRecommendedSession) {
			recommendedSessionHeaderText.setVisibility(View.VISIBLE);
		} else {
			recommendedSessionHeaderText.setVisibility(View.GONE);
		}

		// Passing null selects the default bookmark drawables.
		bindView(context, view, item, null);

		// Limit the title to two lines, ellipsized at the end
		TextView titleTextView = (TextView) view.findViewById(R.id.agenda_list_item_title_text);
		if (titleTextView != null) {
			titleTextView.setEllipsize(TextUtils.TruncateAt.END);
			titleTextView.setMaxLines(2);
		}
	}

	/**
	 * Creates a new view to be used by the ListView. This is only called once
	 * per view in the ListView. This allows the views to be reused if scrolling
	 * is enabled.
	 * 
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context,
	 *      android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Uses the context given to the constructor, not the one passed in.
		return newView(mContext, parent);
	}

	/**
	 * Binds the Cursor data onto the corresponding UI elements.
	 * 
	 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View,
	 *      android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A new Item is built from the current cursor row on every bind.
		Item item = new Item(cursor, true);
		bindView(mContext, view, item, mAddedDrawable);
	}

	protected void tearDown() {
	}

	protected static void startItemOnClickActivity(final Item item, Context context) {
		Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(item.getId(), context);
		trackItemClick(item);
		context.startActivity(intent);
	}

	private static void trackItemClick(Item item) {
		// Send tracking information.
		MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("action").setIdentifier("itemButton").addMetadata("ItemId", item.getId()).addMetadata("View", "list");

		// -1 means no algorithm id, and the key is then left out of the metric.
		if (item.getAlgorithmId() != -1) {
			metricBuilder.addMetadata("AlgorithmId", item.getAlgorithmId());
		}
		if (StringUtils.isNotEmpty(item.getHeaderId())) {
			metricBuilder.addMetadata("HeaderId", item.getHeaderId());
		}

		metricBuilder.track();
	}
}
