/*
 * Adds @mention and #hashtag autocomplete to a multi-token text field and keeps each accepted
 * mention as a coloured span that carries its MetadataTag. The tokenizer is built with the
 * callback field and calls back into it; each new, non-blank token filters the matching cursor
 * adapter on local data, makes it the active adapter and may ask the server for more entries.
 * Server results are handed to the cache manager. When a suggestion is picked, the click listener
 * wraps the text before the cursor in a span, and a TextWatcher drops spans that a later edit
 * touches, erasing the whole mention on deletion. The mJustSelectedAutoComplete flag stops that
 * watcher from undoing the text's own span insertion.
 */
package me.welretor.views;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.service.CacheManager;
import me.welretor.cache.service.ListCacheCallable;
import me.welretor.db.dao.HashTagDAO;
import me.welretor.db.dao.MentionDAO;
import me.welretor.db.tables.HashtagTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.Hashtag;
import me.welretor.model.Mention;
import me.welretor.model.User;
import me.welretor.model.activityfeed.MetadataTag;
import me.welretor.ui.MetadataTagsTokenizer;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/*
 * Handles the Mention and HashTag Auto-completes necessary for social activity compose screens.
 *
 */
public class SocialAutoCompleteTextView extends MultiAutoCompleteTextView {

    /**
     * Filled by the injection in setup; only the server callbacks use it, so setup must have run
     * before any search.
     */
    @Inject
    CacheManager mCacheManger;

    private final String TAG = LogUtils.getTag(SocialAutoCompleteTextView.class);

    /*
     * Non-public methods and fields
     */

    private Context mContext;
    /**
     * Built in setup; the search callbacks swap which of the two adapters is active, and the item
     * click reads whichever one was set last.
     */
    private AtMentionUserCursorAdapter mAtMentionAdapter;
    private HashTagCursorAdapter mHashTagAdapter;
    /**
     * True only while addMetaDataString rewrites the text, so the watcher skips the edits the view
     * makes itself.
     */
    private boolean mJustSelectedAutoComplete = false;

    /**
     * Read once in setup; while false, mention lookups stay local and never call the server.
     */
    private boolean mHasMoreUsers = false;
    /**
     * Shared by mention and hashtag searches, so a repeat of the same token text of either kind is
     * ignored.
     */
    private String mLastSearchedFilter;
    /**
     * Replaced as a whole rather than edited, and volatile, because the mention query reads it on
     * the filter's background thread.
     */
    private volatile List<String> mMentionedUserIds = new ArrayList<String>();

    /**
     * The tokenizer calls searchTag for mention tokens and searchHashtag for hashtag tokens with
     * the text typed after the trigger.
     */
    private MetadataTagsTokenizer.MetadataTagsCallback mMetadataTagsCallback = new MetadataTagsTokenizer.MetadataTagsCallback() {

        // Last filter sent to the server for mentions; it stays empty until the first call is
        // made.
        private String previousServerFilter = "";
        // Starts true so the first qualifying filter always reaches the server; each mention
        // response sets it.
        private boolean gotResultsFromServer = true;

        @Override
        public void searchTag(String filter) {
            // The exclusion list is rebuilt from the values of all current tags before filtering,
            // so users already mentioned drop out of the suggestions.
            List<String> mentionedUserIds = new ArrayList<String>();
            for (MetadataTag metadataTag : getMetadataTags()) {
                mentionedUserIds.add(metadataTag.getValue());
            }
            mMentionedUserIds = mentionedUserIds;
            if (!StringUtils.equals(mLastSearchedFilter, filter)
                    && StringUtils.isNotBlank(filter)) {
                mLastSearchedFilter = filter;
                mAtMentionAdapter.getFilter().filter(filter);
                setAdapter(mAtMentionAdapter);

                // A server call needs mHasMoreUsers and at least three typed characters. For
                // example, if "ann" came back empty, "anna" contains "ann", so it is not sent.
                // "bob" does not contain "ann", so it is sent. previousServerFilter moves on
                // whether or not a call was made.
                if (!mHasMoreUsers) {
                    return;
                } else if (filter.length() < 3) {
                    return;
                } else {
                    boolean shouldCallApi = true;
                    if (StringUtils.isNotBlank(previousServerFilter) && filter.contains(previousServerFilter)) {
                        shouldCallApi = gotResultsFromServer;
                    }
                    if (shouldCallApi)
                        getMentions(filter);
                    previousServerFilter = filter;
                }
            }
        }

        @Override
        public void searchHashtag(String filter) {
            if (!StringUtils.equals(mLastSearchedFilter, filter)
                    && StringUtils.isNotBlank(filter)) {
                mLastSearchedFilter = filter;
                mHashTagAdapter.getFilter().filter(filter);
                setAdapter(mHashTagAdapter);
                // Unlike mentions, every new non-blank hashtag filter goes to the server.
                getHashtags(filter);
            }
        }

        // The response arrives later, so gotResultsFromServer reflects whichever response came in
        // last, not necessarily this filter's. Cache failures are logged and not thrown.
        private void getMentions(String filter) {
            ServerApi.getMentions(filter, new NetworkRequestCallBack<List<Mention>>() {
                @Override
                protected void handleResponse(ApiResponse<List<Mention>> response) {
                    // This flag decides whether the next mention lookup that extends this filter
                    // calls the server.
                    gotResultsFromServer = !response.getValue().isEmpty();
                    try {
                        mCacheManger.addTask(new ListCacheCallable<Mention>(new MentionDAO(), response.getValue()), null);
                    } catch (Exception e) {
                        DDLog.e(TAG, e.getMessage(), e);
                    }
                }
            });

        }

        private void getHashtags(String filter) {
            ServerApi.getHashtags(filter, new NetworkRequestCallBack<List<Hashtag>>() {
                @Override
                protected void handleResponse(ApiResponse<List<Hashtag>> response) {
                    try {
                        mCacheManger.addTask(new ListCacheCallable<Hashtag>(new HashTagDAO(), response.getValue()), null);
                    } catch (Exception e) {
                        DDLog.e(TAG, e.getMessage(), e);
                    }
                }
            });
        }
    };

    /**
     * All three constructors forward to the platform constructor first, then run the same setup.
     */
    public SocialAutoCompleteTextView(Context context) {
        super(context);
        setup(context);
    }

    public SocialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public SocialAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * Use to programmatically add a user atmention to this text view
     * <p/>
     * Note: code will blindly add the mention to the beginning of this text view.
     *
     * @param user user to add as a mention
     */
    public void addReplyUserMention(User user) {
        // The span wraps text that is already there: the first name-length-plus-one characters of
        // the field must already hold the mention. For a name of "Ann Lee", the span covers
        // indices 0 to 8.
        MetadataTag userMetadata = new MetadataTag();
        userMetadata.setType("Mention");
        userMetadata.setValue(user.getUserId());
        userMetadata.setLength(user.getName().length() + 1);
        addMetaDataString(userMetadata, 0);
    }

    public List<MetadataTag> getMetadataTags() {
        List<MetadataTag> metadataTags = new ArrayList<MetadataTag>();

        Editable text = getEditableText();
        MetadataTagSpan[] metadataTagSpans = text.getSpans(0, text.length(), MetadataTagSpan.class);
        for (MetadataTagSpan metadataTagSpan : metadataTagSpans) {
            MetadataTag metadataTag = metadataTagSpan.getMetadataTag();
            metadataTag.setStartIndex(text.getSpanStart(metadataTagSpan));
            metadataTags.add(metadataTag);
        }

        Pattern hashtagPattern = Pattern.compile("#(\\w+)"); // Retrieve all tokens of the pattern '#[word characters]'
        Matcher mat = hashtagPattern.matcher(text);

        while (mat.find()) {
            MetadataTag metadataTag = new MetadataTag();
            metadataTag.setValue(mat.group().substring(1)); // ignore the hashtag character
            metadataTag.setType("Hashtag");
            metadataTag.setStartIndex(mat.start());
            metadataTag.setLength(mat.end() - mat.start());

            // A regex hashtag is only added when the list does not already contain an equal tag,
            // by MetadataTag.equals.
            if (!metadataTags.contains(metadataTag)) {
                metadataTags.add(metadataTag);
            }
        }

        return metadataTags;
    }

    private void setup(Context context) {
        mContext = context;
        // Must run before any search, because the server callbacks use the injected cache manager.
        WelreTorApplication.getInstance().inject(this);

        mHasMoreUsers = StateManager.getHasMoreUsers(context);

        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The tokenizer gets the search callback and the same primary colour used later for the
        // spans.
        setTokenizer(new MetadataTagsTokenizer(mMetadataTagsCallback, UIUtils.getPrimaryColor(mContext)));

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Replace the typed token before the cursor with the selected metadata string
                addMetaDataString(((MetadataTagAdapter) getAdapter()).getMetadataTag(i));
            }
        });

        mAtMentionAdapter = new AtMentionUserCursorAdapter(mContext, null, 0);
        mHashTagAdapter = new HashTagCursorAdapter(mContext, null, 0);

        addTextChangedListener(new MetadataTagHandler());

        setAdapter(mHashTagAdapter);
        // With a threshold of 1, suggestions are filtered from the first typed character. The
        // hashtag adapter is only the starting adapter until a search swaps it.
        setThreshold(1);
    }

    private void addMetaDataString(MetadataTag metadataTag) {
        // The start is counted back from the cursor by the tag's length, so the tag text must be
        // the last characters before the cursor. With the cursor at 12 and "Ann Lee" (length 8),
        // the span covers 4 to 12.
        addMetaDataString(metadataTag, getSelectionEnd() - (metadataTag.getLength()));
    }

    private void addMetaDataString(MetadataTag metadataTag, int startIndex) {
        // Add the chosen metadata string to the middle of the text without wiping the existing text
        mJustSelectedAutoComplete = true;
        // The flag is set first so that the replace and setText calls below do not let the watcher
        // strip spans. Those calls replace the tag range with a spanned copy plus a space, without
        // changing the characters.
        metadataTag.setStartIndex(startIndex);
        String metaDataTagText = getText().subSequence(metadataTag.getStartIndex(), metadataTag.getStartIndex() + metadataTag.getLength()).toString();
        SpannableString spannableString = new SpannableString(metaDataTagText);
        spannableString.setSpan(new MetadataTagSpan(UIUtils.getPrimaryColor(mContext), metadataTag), 0, metaDataTagText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(getText().replace(metadataTag.getStartIndex(), metadataTag.getStartIndex() + metadataTag.getLength(), TextUtils.concat(spannableString, " ")));

        // Also set the selection to the next index
        setSelection(metadataTag.getStartIndex() + metadataTag.getLength() + 1);

        mJustSelectedAutoComplete = false;
    }

    /*
     * HashTag adapter view container helper
     */
    protected class HashTagCursorAdapter extends MetadataTagAdapter {
        private LayoutInflater mLayoutInflater;

        public HashTagCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * Column 1 of the hashtag projection holds the tag text, used for both display and the
         * value. The length counts the leading '#'.
         */
        @Override
        public MetadataTag getMetadataTag(int i) {
            Cursor c = (Cursor) getItem(i);
            String hashtag = c.getString(1);

            // Create and return metadata tag object
            MetadataTag metadataTag = new MetadataTag();
            metadataTag.setType("Hashtag");
            metadataTag.setValue(hashtag);
            metadataTag.setLength(hashtag.length() + 1);    // plus 1 is for the trigger character '#'
            return metadataTag;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return mLayoutInflater.inflate(android.R.layout.simple_dropdown_item_1line, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final String hashtag = cursor.getString(1);
            ((TextView) view.findViewById(android.R.id.text1)).setText(hashtag);
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(1);
        }

        /**
         * A null constraint gives a null cursor, which shows no suggestions.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            if (constraint != null) {
                Cursor cursor = mContext.getContentResolver()
                        .query(HashtagTable.buildHashtagSearchUri(constraint.toString()),
                                UtilCursor.IHashtagQuery.PROJECTION, null, null, null);
                return cursor;
            }
            return null;
        }
    }

    /*
     * @mention adapter view holder helper
     */
    protected class AtMentionUserCursorAdapter extends MetadataTagAdapter {
        private LayoutInflater mLayoutInflater;

        public AtMentionUserCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * Column 1 is stored as the mention's value, which searchTag later collects as a user id.
         * Column 4, the full name, sets the length and is also the completion text.
         */
        @Override
        public MetadataTag getMetadataTag(int i) {
            Cursor c = (Cursor) getItem(i);

            // Create and return metadata tag object
            MetadataTag metadataTag = new MetadataTag();
            metadataTag.setValue(c.getString(1));
            metadataTag.setType("Mention");
            metadataTag.setLength(c.getString(4).length() + 1);    // plus 1 is for the trigger character '@'
            return metadataTag;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return mLayoutInflater.inflate(R.layout.user_autocomplete, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final String fullName = cursor.getString(4);
            ((TextView) view.findViewById(R.id.user_autocomplete_text)).setText(fullName);
            // Column 5 and the full name feed a user built only for the avatar view, and clicks on
            // that view are turned off.
            User personViewUser = User.createUserForCircularPersonView(null, null, null, cursor.getString(5), fullName);
            CircularPersonView circularPersonView = (CircularPersonView) view.findViewById(R.id.user_autocomplete_person_view);
            circularPersonView.setUserData(personViewUser, 1, null);
            circularPersonView.shouldHandleClicks(false);
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(4);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // The current user and every already-tagged value are excluded. The sort string also
            // carries LIMIT 10 after the localized name ordering.
            Cursor cursor = null;
            if (constraint != null) {
                // Ignore user id for some cases
                List<String> userIdsToIgnore = new ArrayList<String>();

                // Ignore userId of the person who is sending the feed
                userIdsToIgnore.add(StateManager.getUserId(mContext));

                // Ignore any user ids already in the mentions
                userIdsToIgnore.addAll(mMentionedUserIds);

                cursor = mContext.getContentResolver()
                        .query(UserTable.buildMentionSearchUri(constraint.toString(), userIdsToIgnore),
                                UtilCursor.IMentionQuery.PROJECTION, null, null, "first_name,last_name COLLATE LOCALIZED LIMIT 10");
            }

            return cursor;
        }
    }

    /**
     * Base for both adapters: it adds getMetadataTag so the click listener can turn a picked row
     * into a tag without knowing which adapter is active.
     */
    private abstract class MetadataTagAdapter extends CursorAdapter {
        public MetadataTagAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            FilterQueryProvider filterQueryProvider = getFilterQueryProvider();
            return filterQueryProvider.runQuery(constraint);
        }

        public abstract MetadataTag getMetadataTag(int i);
    }

    /**
     * A foreground colour span that also carries its tag, which is how getMetadataTags finds
     * mentions in the text.
     */
    private class MetadataTagSpan extends ForegroundColorSpan {
        private MetadataTag metadataTag;

        public MetadataTagSpan(int color, MetadataTag metadataTag) {
            super(color);
            this.metadataTag = metadataTag;
        }

        public MetadataTag getMetadataTag() {
            return metadataTag;
        }

        public void setMetadataTag(MetadataTag metadataTag) {
            this.metadataTag = metadataTag;
        }
    }

    /**
     * Spans touched by an edit are gathered before the change and handled after it. This way a
     * mention is never left partly edited.
     */
    private class MetadataTagHandler implements TextWatcher {
        /**
         * Filled in beforeTextChanged and emptied at the end of afterTextChanged.
         */
        private final List<MetadataTagSpan> mMetadataTagSpansToRemove = new ArrayList<MetadataTagSpan>();
        /**
         * Set only when characters are removed and none are inserted, such as a backspace.
         */
        private boolean deleteText = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            deleteText = count > 0 && after == 0;
            if (!mJustSelectedAutoComplete) {
                // A span is kept only if it does not overlap the changed range. A backspace at 11
                // inside a span from 4 to 12 overlaps it. Typing at an index strictly inside a
                // span also matches, because the range is empty but the span covers that index.
                int range_end = start + count;

                Editable message = getEditableText();
                MetadataTagSpan[] list = message.getSpans(start, range_end, MetadataTagSpan.class);

                for (MetadataTagSpan span : list) {
                    int spanStart = message.getSpanStart(span);
                    int spanEnd = message.getSpanEnd(span);
                    if ((spanStart < range_end) && (spanEnd > start)) {
                        mMetadataTagSpansToRemove.add(span);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mJustSelectedAutoComplete) {
                Editable message = getEditableText();
                // A copy is walked, since deleting a mention below runs this watcher again and
                // clears the list.
                for (MetadataTagSpan line : new ArrayList<MetadataTagSpan>(mMetadataTagSpansToRemove)) {
                    int start = message.getSpanStart(line);
                    int end = message.getSpanEnd(line);
                    message.removeSpan(line);
                    // For a deletion, the rest of the mention's text is removed too. Otherwise
                    // only the colouring is dropped. A span that is no longer attached reports -1
                    // for both ends, so start equals end and nothing is deleted.
                    if (deleteText && start != end){
                        message.delete(start, end);
                    }
                }
                mMetadataTagSpansToRemove.clear();
            }
        }
    }
}
