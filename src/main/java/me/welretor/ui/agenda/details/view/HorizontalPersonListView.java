/*
 * Draws one CircularPersonView per Person in a horizontal row, each a fixed square sized from
 * dimension resources with a right margin. bindData clears the row first, so calling it again
 * replaces the people rather than adding to them. Each view captures its person's id and type at
 * bind time; a tap routes SPEAKER ids to the item details screen and any other type to the profile
 * screen.
 */
package me.welretor.ui.agenda.details.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import me.welretor.R;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.views.CircularPersonView;

/**
 * A row of round person pictures (initials when there is no picture). A tap opens the person:
 * a speaker's item page or an attendee's profile.
 */
public class HorizontalPersonListView extends LinearLayout {

    /**
     * Someone shown in the row.
     */
    public interface Person {
        /**
         * Decides which screen a tap opens; see openPerson.
         */
        enum PersonType {
            SPEAKER, ATTENDEE
        }

        String getId();

        String getName();

        String getImageUrl();

        PersonType getPersonType();
    }

    public HorizontalPersonListView(Context context) {
        this(context, null);
    }

    public HorizontalPersonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void bindData(List<? extends Person> people, String viewTrackerConstant) {
        // Clearing first makes rebinding replace the row: binding three people twice leaves three
        // views, not six.
        removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.horizontal_person_list_image_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.horizontal_person_list_image_margin);
        for (Person person : people) {
            CircularPersonView personView = new CircularPersonView(getContext());
            personView.setGenericData(person.getImageUrl(), person.getName());
            personView.setTrackerViewSet(viewTrackerConstant);
            // Copied into finals so the listener keeps the values read at bind time.
            final String personId = person.getId();
            final Person.PersonType personType = person.getPersonType();
            personView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPerson(personId, personType);
                }
            });
            LayoutParams params = new LayoutParams(size, size);
            // Margin only on the right, so space falls between pictures and after the last one.
            params.setMargins(0, 0, margin, 0);
            addView(personView, params);
        }
    }

    private void openPerson(String personId, Person.PersonType personType) {
        Context context = getContext();
        // Only SPEAKER goes to the item page; ATTENDEE and a null type both fall through to the
        // profile.
        if (personType == Person.PersonType.SPEAKER) {
            context.startActivity(ItemDetailsFragmentActivity.createItemDetailsIntent(personId, context));
        } else {
            context.startActivity(ProfileDisplayFragmentActivity.createProfileActivityIntent(personId, context));
        }
    }
}
