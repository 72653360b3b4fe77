/*
 * Lists the four meeting lengths in a recycler view, and when one is tapped posts it on the
 * default EventBus as a time event. The event carries a RequestMeetingRow whose data is the length
 * in minutes. The action bar home button hands control back to the hosting RequestMeetingActivity,
 * so this fragment has to be shown inside that activity.
 */
package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;

/**
 * The lengths a meeting can have; choosing one posts it in minutes and returns to the request.
 */
public class RequestMeetingTimeSelectorFragment extends BaseFragment {

    /**
     * Lengths in minutes, in display order; the adapter takes its row count and the value at each
     * position straight from this array.
     */
    private static final int[] DURATIONS = {15, 30, 45, 60};

    public static RequestMeetingTimeSelectorFragment createInstance(User requestee) {
        Bundle arguments = new Bundle();
        // The person the meeting is requested from travels in the arguments under the key "User".
        arguments.putSerializable("User", requestee);
        RequestMeetingTimeSelectorFragment fragment = new RequestMeetingTimeSelectorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment is never asked about menu items, so the home button check in
        // onOptionsItemSelected would not run.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.meeting_length);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(new DurationAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button returns to the request screen through the activity; the cast
        // requires the host to be a RequestMeetingActivity.
        if (item.getItemId() == android.R.id.home) {
            ((RequestMeetingActivity) getActivity()).onFragmentReturn();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class DurationAdapter extends RecyclerView.Adapter<DurationAdapter.DurationHolder> {

        @Override
        public DurationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DurationHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(DurationHolder holder, int position) {
            final int minutes = DURATIONS[position];
            // The 60 entry reads as one hour rather than sixty minutes: 45 binds time_meeting with
            // 45 and the minute string, while 60 binds it with 1 and the hour string.
            holder.mText.setText(getString(R.string.time_meeting, (minutes == 60 ? 1 : minutes),
                    (minutes == 60 ? getString(R.string.hour) : getString(R.string.minute))));
            // The listener is set again on every bind because holders are reused for other
            // positions. It captures this position's minutes, so tapping the last row posts 60,
            // not the displayed 1.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new RequestMeetingEvent<>(new RequestMeetingRow(minutes), RequestMeetingEvent.TIME_EVENT));
                }
            });
        }

        @Override
        public int getItemCount() {
            return DURATIONS.length;
        }

        class DurationHolder extends RecyclerView.ViewHolder {
            TextView mText;

            DurationHolder(View itemView) {
                super(itemView);
                mText = (TextView) itemView.findViewById(android.R.id.text1);
            }
        }
    }
}
