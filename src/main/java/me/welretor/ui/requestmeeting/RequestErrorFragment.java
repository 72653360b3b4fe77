/*
 * Shows an error screen built from arguments given at creation: a title, used in both the action
 * bar and the body, and a message. The error type is read in onCreate and decides how up
 * navigation leaves the screen; hosts can read it through getErrorType. The overload that takes a
 * Meeting also stores the request with the arguments.
 */
package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.model.Meeting;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.meetings.MeetingActivity;

/**
 * A meeting screen's error: a title and a message. The error type tells the hosts where back
 * leads: 1 skips the screen that failed, 2 returns to it, 3 leaves the meetings, 4 returns to the
 * meeting list.
 */
public class RequestErrorFragment extends BaseFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    /**
     * Same key the confirmation screen uses for its request argument.
     */
    private static final String ARG_REQUEST = "REQUEST";
    private static final String ARG_ERROR_TYPE = "errorType";

    private int mErrorType;

    public static RequestErrorFragment createInstance(String title, String message, Meeting request, int errorType) {
        RequestErrorFragment fragment = createInstance(title, message, errorType);
        // getArguments returns the bundle the other overload just set, so the request goes into
        // that same bundle before the fragment is attached.
        fragment.getArguments().putSerializable(ARG_REQUEST, request);
        return fragment;
    }

    public static RequestErrorFragment createInstance(String title, String message, int errorType) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_MESSAGE, message);
        arguments.putInt(ARG_ERROR_TYPE, errorType);
        RequestErrorFragment fragment = new RequestErrorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public int getErrorType() {
        return mErrorType;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mErrorType = getArguments().getInt(ARG_ERROR_TYPE);
        // Needed so that up-arrow presses reach onOptionsItemSelected here.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.request_error, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        String title = getArguments().getString(ARG_TITLE);
        setFlockActionBarTitle(title);
        ((TextView) view.findViewById(R.id.request_error_title)).setText(title);
        ((TextView) view.findViewById(R.id.request_error_message)).setText(getArguments().getString(ARG_MESSAGE));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Type 4 hands control back to a MeetingActivity host. Type 1 with at least two back
            // stack entries pops two. Any type but 3 with at least one entry pops one. Everything
            // else finishes the activity. For example, type 1 with a single entry falls to the
            // single pop, and type 4 in another host falls through to the later checks.
            if (mErrorType == 4 && getActivity() instanceof MeetingActivity) {
                ((MeetingActivity) getActivity()).onFragmentReturn();
            } else if (mErrorType == 1 && getFragmentManager().getBackStackEntryCount() > 1) {
                getFragmentManager().popBackStack();
                // popBackStack is asynchronous, so both pops are queued and run together.
                getFragmentManager().popBackStack();
            } else if (mErrorType != 3 && getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                getActivity().finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
