/*
 * setInfo shows either the compose box or the join button, then restores the room's draft and
 * refreshes the send button. A text watcher refreshes the send button after every edit. onClick
 * builds a text Message at one past the highest locally stored index, hands it to
 * MessagingManager, then clears the box and the draft. Drafts sit in a static map keyed by room
 * id, so the host must call saveState when the room is left for the text to survive.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.v2.channels.Data;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.model.User;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The bar under a chat: a text box and a send button, or, for a topic or session room the user has
 * not joined, the join button instead. A sent message is stored at the next local index and queued
 * for the server; an unsent draft is kept per room while the process lives.
 */
public class MessageComposeLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Shared by every instance and keyed by room id; drafts last only while the process runs.
     */
    private static Map<String, String> sDrafts = new ConcurrentHashMap<>();

    /**
     * Public, so the host can reach the join button directly.
     */
    public ChannelJoinButton mChannelJoinButton;
    private EditText mMessageEditText;
    private ImageButton mSendButton;
    private View mComposeContainer;

    private Context mContext;
    private String mRoomId;
    private String mType;
    /**
     * While false, sending is blocked both in the button state and in onClick.
     */
    private boolean mIsRoomOpen;

    public MessageComposeLayout(Context context) {
        super(context);
        init(context);
    }

    public MessageComposeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflate(context, R.layout.message_compose_layout, this);
        mComposeContainer = findViewById(R.id.message_compose_container);
        mMessageEditText = (EditText) findViewById(R.id.message_compose_edit_text);
        mSendButton = (ImageButton) findViewById(R.id.message_compose_send_button);
        mChannelJoinButton = (ChannelJoinButton) findViewById(R.id.message_compose_join_button);
        mSendButton.setOnClickListener(this);
        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setSendButtonState();
            }
        });
    }

    public void setInfo(String roomId, String type, boolean isNetworkAvailable, User sender, boolean isRoomOpen, boolean isMember) {
        mRoomId = roomId;
        mType = type;
        mIsRoomOpen = isRoomOpen;

        // Only topic and session rooms have members; a direct room can always be written to.
        if (("TOPIC".equals(type) || "SESSION".equals(type)) && !isMember) {
            mComposeContainer.setVisibility(GONE);
            mChannelJoinButton.setVisibility(VISIBLE);
            mChannelJoinButton.setChannelJoinButton(roomId, type);
        } else {
            mChannelJoinButton.setVisibility(GONE);
            mComposeContainer.setVisibility(VISIBLE);
        }
        // The draft is restored before the button state is computed, so a restored draft enables
        // sending at once.
        restoreState();
        setSendButtonState();
    }

    /**
     * Changing the room here does not restore that room's draft.
     */
    public void setRoomId(String roomId) {
        mRoomId = roomId;
        mChannelJoinButton.setChannelJoinButton(roomId, mType);
        setSendButtonState();
    }

    public void setIsRoomOpen(boolean isRoomOpen) {
        mIsRoomOpen = isRoomOpen;
        setSendButtonState();
    }

    public void setItemId(String itemId) {
        mChannelJoinButton.setItemId(itemId);
    }

    public void setSendButtonState() {
        // All three must hold. With an open room "12" and only spaces typed, the text is blank and
        // the button stays disabled.
        boolean canSend = mIsRoomOpen && StringUtils.isNotBlank(mRoomId) && StringUtils.isNotBlank(mMessageEditText.getText());
        mSendButton.setEnabled(canSend);
        // A disabled button is dimmed to 40% opacity.
        mSendButton.setAlpha(canSend ? 1f : 0.4f);
    }

    /**
     * Keeps the unsent text of this room so it is shown again when the room is reopened.
     */
    public void saveState() {
        // Without a room id there is no key, so nothing is saved.
        if (StringUtils.isNotBlank(mRoomId)) {
            String text = mMessageEditText.getText().toString();
            // Whitespace-only text still counts as a draft; only an empty box removes the stored
            // one.
            if (StringUtils.isNotEmpty(text)) {
                sDrafts.put(mRoomId, text);
            } else {
                sDrafts.remove(mRoomId);
            }
        }
    }

    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        // The body is trimmed, so whitespace-only text becomes empty and nothing is sent.
        String body = mMessageEditText.getText().toString().trim();
        // The same checks are made again here, so a call with a disabled button or blank text
        // sends nothing.
        if (!mIsRoomOpen || StringUtils.isBlank(mRoomId) || StringUtils.isEmpty(body)) {
            return;
        }
        Data data = new Data();
        data.setBody(body);
        // The room id and the current user id are parsed as ints; a non-numeric value throws
        // NumberFormatException before anything is sent.
        Message message = new Message(getNextLocalIndex(), Integer.parseInt(mRoomId),
                Integer.parseInt(StateManager.getUserId(mContext)), MessageTable.TYPE_TEXT, data, new Date(), 0);
        MessagingManager.getInstance(mContext).sendChatMessage(message);
        // Clearing the box fires the text watcher, which disables the send button.
        mMessageEditText.setText("");
        sDrafts.remove(mRoomId);
    }

    private void restoreState() {
        // Only an empty box is filled, so text already typed is never overwritten.
        if (StringUtils.isNotBlank(mRoomId) && StringUtils.isEmpty(mMessageEditText.getText())) {
            String draft = sDrafts.get(mRoomId);
            if (draft != null) {
                mMessageEditText.setText(draft);
                // Puts the cursor after the restored text.
                mMessageEditText.setSelection(draft.length());
            }
        }
    }

    /**
     * One past the highest index stored for the room, so the new message sorts as the newest until
     * the server gives it its own index.
     */
    private int getNextLocalIndex() {
        // The query runs on the calling thread, which for a click is the main thread. With no
        // stored messages the index starts at 0, so the first message gets 1. With a highest index
        // of 41 it gets 42.
        int index = 0;
        Cursor cursor = mContext.getContentResolver().query(MessageTable.buildMessageForRoomIdUri(mRoomId),
                new String[]{MessageTable.MessageColumns.INDEX}, null, null, MessageTable.DEFAULT_SORT);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    index = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return index + 1;
    }
}
