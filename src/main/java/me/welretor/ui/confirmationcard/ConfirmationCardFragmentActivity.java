/*
 * showConfirmationCards skips null, JSON-null, empty-array and empty-object confirmations and
 * otherwise starts this activity. The confirmation travels as its JSON text in the intent and then
 * in the fragment's arguments, and the fragment parses it again. A single object is treated as a
 * one-card list, and elements that are not objects are skipped. Card fields are looked up whatever
 * the case of their first letter. The done button and the up arrow both finish the activity.
 */
package me.welretor.ui.confirmationcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.util.Map;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Shows the confirmation cards the server sends back with an answer (a badge earned, points won):
 * each card's image, title and message, and a button that closes them.
 */
public class ConfirmationCardFragmentActivity extends BaseFragmentActivity {

	/**
	 * The same key names both the intent extra and the fragment argument.
	 */
	private static final String ARG_CONFIRMATION = "confirmation";

	/**
	 * Opens the cards when the answer carried any; an answer without cards opens nothing.
	 */
	public static void showConfirmationCards(JsonElement confirmation, Activity activity) {
		// A JSON primitive passes these checks; the fragment then builds no cards and shows only
		// the done button.
		if (activity == null || confirmation == null || confirmation.isJsonNull()
				|| (confirmation.isJsonArray() && confirmation.getAsJsonArray().size() == 0)
				|| (confirmation.isJsonObject() && confirmation.getAsJsonObject().entrySet().isEmpty())) {
			return;
		}
		activity.startActivity(createIntent(activity, confirmation));
	}

	public static Intent createIntent(Context context, JsonElement confirmation) {
		Intent intent = new Intent(context, ConfirmationCardFragmentActivity.class);
		intent.putExtra(ARG_CONFIRMATION, confirmation.toString());
		return intent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After re-creation the restored fragment is already there, so adding another would stack
		// a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.root_container, ConfirmationCardFragment.createInstance(getIntent().getStringExtra(ARG_CONFIRMATION))).commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The cards of one confirmation.
	 */
	public static class ConfirmationCardFragment extends BaseFragment {

		static ConfirmationCardFragment createInstance(String confirmation) {
			ConfirmationCardFragment fragment = new ConfirmationCardFragment();
			Bundle args = new Bundle();
			args.putString(ARG_CONFIRMATION, confirmation);
			fragment.setArguments(args);
			return fragment;
		}

		@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.confirmation_cards, container, false);
			LinearLayout cardsLayout = (LinearLayout) view.findViewById(R.id.confirmation_cards_container);
			// Parses the JSON text that createIntent produced.
			JsonElement confirmation = new JsonParser().parse(getArguments().getString(ARG_CONFIRMATION));
			JsonArray cards = new JsonArray();
			// An array gives its elements; any other value is wrapped as one card, and non-objects
			// are skipped below.
			if (confirmation.isJsonArray()) {
				cards = confirmation.getAsJsonArray();
			} else {
				cards.add(confirmation);
			}
			for (JsonElement card : cards) {
				if (card.isJsonObject()) {
					cardsLayout.addView(createCardView(inflater, cardsLayout, card.getAsJsonObject()));
				}
			}
			Button doneButton = (Button) view.findViewById(R.id.confirmation_cards_done_button);
			doneButton.setTextColor(UIUtils.getPrimaryColor(getActivity()));
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			setActionBarTitle(R.string.confirmation);
			return view;
		}

		private View createCardView(LayoutInflater inflater, ViewGroup parent, JsonObject card) {
			View cardView = inflater.inflate(R.layout.confirmation_card_item, parent, false);
			((TextView) cardView.findViewById(R.id.confirmation_card_title)).setText(getString(card, "Title"));
			((TextView) cardView.findViewById(R.id.confirmation_card_message)).setText(getString(card, "Message"));
			ImageView imageView = (ImageView) cardView.findViewById(R.id.confirmation_card_image);
			String imageUrl = getString(card, "ImageUrl");
			// A blank or missing URL hides the image instead of leaving an empty space.
			if (StringUtils.isNotBlank(imageUrl)) {
				Picasso.with(getActivity()).load(imageUrl).fit().centerInside().into(imageView);
			} else {
				imageView.setVisibility(View.GONE);
			}
			return cardView;
		}

		/**
		 * The card's value for the key, whatever the case of its first letter.
		 */
		private static String getString(JsonObject card, String key) {
			// "Title" and "title" both match; the first matching primitive in entry order wins.
			// Object, array and JSON-null values are passed over, and with no match the result is
			// null, which leaves the text view empty.
			for (Map.Entry<String, JsonElement> entry : card.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(key) && entry.getValue().isJsonPrimitive()) {
					return entry.getValue().getAsString();
				}
			}
			return null;
		}
	}
}
