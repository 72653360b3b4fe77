/*
 * Fills the about screen from the event configuration loaded by CloudConfigFileManager and from
 * the app's version. Without a configuration, only the version line is set. Dates appear in long
 * format, in the event's own time zone when it has one.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * About the event: its name, its dates, its description, and the app's version.
 */
public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        TextView name = (TextView) view.findViewById(R.id.about_event_name);
        TextView dates = (TextView) view.findViewById(R.id.about_event_dates);
        TextView description = (TextView) view.findViewById(R.id.about_event_description);
        TextView version = (TextView) view.findViewById(R.id.about_app_version);

        // When there is no configuration, the name, dates and description views keep whatever the
        // layout gives them.
        Admin event = CloudConfigFileManager.getEventConfig(getActivity());
        if (event != null) {
            name.setText(event.getName());
            // Both dates are needed. Otherwise the dates view is set to GONE so it takes no space.
            if (event.getStartDate() != null && event.getEndDate() != null) {
                DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
                // The event's time zone replaces the device's, so the dates read as they do at the
                // event. TimeZone.getTimeZone falls back to GMT for an unknown id.
                if (StringUtils.isNotEmpty(event.getTimeZone())) {
                    format.setTimeZone(TimeZone.getTimeZone(event.getTimeZone()));
                }
                dates.setText(getString(R.string.about_event_dates, format.format(event.getStartDate()),
                        format.format(event.getEndDate())));
            } else {
                dates.setVisibility(View.GONE);
            }
            if (StringUtils.isNotBlank(event.getDescription())) {
                // The description is HTML, and LinkMovementMethod makes its links tappable.
                description.setText(Html.fromHtml(event.getDescription()));
                description.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        version.setText(getString(R.string.flock_version, Utils.getAppVersion(getActivity())));
        return view;
    }

    @Override
    public String getViewTrackerConstant() {
        // The key under which views of this screen are tracked.
        return "about";
    }
}
