/*
 * Collects a free-text meeting request for one exhibitor item and queues it. newInstance stores
 * the item id in the arguments, onCreate injects the job manager and reads the id back, and
 * onCreateView wires the send button to sendMessage. Sending does not wait for a result: the job
 * goes onto the background queue, and then the keyboard is hidden and the host activity finished.
 */
package me.welretor.ui.exhibitor.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.job.ApiJobManager;
import me.welretor.job.RequestMeetingJob;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A message to an exhibitor asking to meet. Sending queues a RequestMeetingJob for the item and
 * closes the screen; the item screen reports the job's progress.
 */
public class SendMessageFragment extends BaseFragment {

    /**
     * Argument key shared by newInstance and onCreate; both must use the same string.
     */
    private static final String ARG_ITEM_ID = "itemId";

    @Inject
    ApiJobManager mApiJobManager;

    private String mItemId;
    private EditText mMessageEditText;

    public static SendMessageFragment newInstance(String itemId) {
        SendMessageFragment fragment = new SendMessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ITEM_ID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills mApiJobManager; it must happen before any sendMessage call uses it.
        WelreTorApplication.getInstance().inject(this);
        // The id comes only from the arguments set in newInstance, so the fragment should be
        // created through that method.
        mItemId = getArguments().getString(ARG_ITEM_ID);
        setFlockActionBarTitle(R.string.send_message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.send_message_fragment, container, false);
        mMessageEditText = (EditText) rootView.findViewById(R.id.send_message_edit_text);
        Button sendButton = (Button) rootView.findViewById(R.id.send_message_button);
        sendButton.setTextColor(UIUtils.getPrimaryColor(getActivity()));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return rootView;
    }

    private void sendMessage() {
        // Trimming turns a message of only spaces or newlines into an empty string, so it fails
        // the check below.
        String message = mMessageEditText.getText().toString().trim();
        // An empty message is not sent; the screen stays open.
        if (StringUtils.isEmpty(message)) {
            mMessageEditText.setError(getString(R.string.message_required));
            return;
        }
        // The job is only queued here; this screen does not wait for it or learn whether it
        // succeeds.
        mApiJobManager.addJobInBackground(new RequestMeetingJob(mItemId, message));
        // The keyboard is hidden before finish() so it does not stay open over the screen
        // underneath.
        UIUtils.hideKeyboard(getActivity());
        getActivity().finish();
    }
}
