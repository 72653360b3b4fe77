/*
 * Shows an exhibitor's booth staff as a vertical list inside the meeting-request flow. The list
 * comes from the arguments set by createInstance. A missing or empty list shows an error toast and
 * finishes the host activity; otherwise the options menu is enabled so the up button returns
 * through RequestMeetingActivity.onFragmentReturn. The view is a RecyclerView with dividers, fed
 * by RequestMeetingBoothStaffAdapter.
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
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.DividerItemDecoration;

public class RequestMeetingBoothStaffFragment extends BaseFragment {
    /**
     * Replaced in onCreate by the list from the arguments, which may be null.
     */
    private List<User> mBoothStaffList = new ArrayList<>();

    /**
     * Puts the list in the arguments bundle so it is available again when the fragment is
     * recreated; the list must be an ArrayList, because onCreate casts it back to one.
     */
    public static RequestMeetingBoothStaffFragment createInstance(final List<User> boothStaffList) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("boothStaffList", (Serializable) boothStaffList);
        RequestMeetingBoothStaffFragment requestMeetingBoothStaffFragment = new RequestMeetingBoothStaffFragment();
        requestMeetingBoothStaffFragment.setArguments(arguments);
        return requestMeetingBoothStaffFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBoothStaffList = (ArrayList<User>) getArguments().getSerializable("boothStaffList");
        // A null or empty list closes the whole activity; only a valid list enables the options
        // menu, so onOptionsItemSelected receives the up button only in that case.
        if (mBoothStaffList == null || mBoothStaffList.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.user_missing_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_layout, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.details);
        RecyclerView boothStaffRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        RequestMeetingBoothStaffAdapter boothStaffAdapter = new RequestMeetingBoothStaffAdapter();
        boothStaffRecyclerView.setHasFixedSize(true);
        boothStaffRecyclerView.setLayoutManager(new LinearLayoutManager(boothStaffRecyclerView.getContext()));
        boothStaffRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null, false, true));
        // The adapter gets the list from onCreate before it is attached to the RecyclerView.
        boothStaffAdapter.setBoothStaffList(mBoothStaffList);
        boothStaffRecyclerView.setAdapter(boothStaffAdapter);
    }
}
