/*
 * Shows one badge's name, image and HTML description. createIntent stores the Badge in the extras
 * for BadgeFragmentActivity under the text of the R.string.badges resource. onCreate turns the
 * fragment arguments back into an intent, and onCreateView reads the badge under the same key.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.model.Badge;
import me.welretor.ui.phone.BadgeFragmentActivity;
import me.welretor.util.DDLog;

public class BadgeDetailsFragment extends BaseFragment {
    Intent intent;
    FragmentActivity mContext;

    public static Intent createIntent(Context context, Badge badge) {
        Intent intent = new Intent(context, BadgeFragmentActivity.class);

        Bundle extras = new Bundle();

        // The key is a string resource, so writer and reader match only because both look up the
        // same resource.
        extras.putSerializable(context.getResources().getString(R.string.badges), badge);

        intent.putExtras(extras);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setHasOptionsMenu(true);
        // onCreateView reads the badge from this intent, so it must be set here first.
        intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setFlockActionBarTitle(R.string.achievement);

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.badge, container, false);

        TextView name = (TextView) rootView.findViewById(R.id.badge_title);
        ImageView image = (ImageView) rootView.findViewById(R.id.badge_image);
        TextView description = (TextView) rootView
                .findViewById(R.id.badge_description);

        Bundle extras = intent.getExtras();
        Badge badge = (Badge) extras.getSerializable(getResources().getString(R.string.badges));

        name.setText(badge.getName());
        String imageURL = badge.getImageUrl();

        // An IllegalArgumentException from Picasso for this URL is logged, and the image is left
        // unset.
        try {
            Picasso.with(mContext).load(imageURL).fit().centerInside().into(image);
        } catch (IllegalArgumentException e) {
            DDLog.e("Image URL is null", e);
        }

        // The description is parsed as HTML, so its markup is shown as styled text.
        description.setText(Html.fromHtml(badge.getDescription()));

        return rootView;

    }

}
