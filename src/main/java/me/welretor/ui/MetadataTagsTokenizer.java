package me.welretor.ui;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.MultiAutoCompleteTextView;

/**
 * Finds the mention ("@name") or hashtag ("#tag") being typed before the cursor and asks the
 * callback to look it up; the completed tag is drawn in the given colour.
 */
public class MetadataTagsTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    public interface MetadataTagsCallback {
        void searchTag(String filter);

        void searchHashtag(String filter);
    }

    private static final char MENTION = '@';
    private static final char HASHTAG = '#';

    private final MetadataTagsCallback mCallback;
    private final int mColor;

    public MetadataTagsTokenizer(MetadataTagsCallback callback, int color) {
        mCallback = callback;
        mColor = color;
    }

    /**
     * The token starts just after the '@' or '#' before the cursor with no blank in between, so the
     * completion keeps the trigger; without one there is no token, and the cursor position is
     * returned.
     */
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0) {
            char c = text.charAt(i - 1);
            if (Character.isWhitespace(c)) {
                return cursor;
            }
            if (c == MENTION || c == HASHTAG) {
                boolean startsWord = i - 1 == 0 || Character.isWhitespace(text.charAt(i - 2));
                if (!startsWord) {
                    return cursor;
                }
                String filter = text.subSequence(i, cursor).toString();
                if (c == MENTION) {
                    mCallback.searchTag(filter);
                } else {
                    mCallback.searchHashtag(filter);
                }
                return i;
            }
            i--;
        }
        return cursor;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        SpannableString colored = new SpannableString(text);
        colored.setSpan(new ForegroundColorSpan(mColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return colored;
    }
}
