package me.welretor.views;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.welretor.R;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Cursor adapter that puts a section header before each group of rows. Rows are grouped by the
 * first letter of the group column, or by its whole text in full header text mode; the cursor
 * must already be sorted by that column. With sections off, or no header layout, it is a plain
 * cursor adapter.
 */
public abstract class CursorSectionAdapter extends CursorAdapter implements AdapterConfig {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final LayoutInflater mInflater;
    private final int mHeaderLayout;
    private final int mGroupColumn;
    private final boolean mSectionEnabled;
    private boolean mFullHeaderText = false;
    private boolean mIsUser = false;

    /**
     * One entry per list row: the cursor position, or -1 for a header.
     */
    private final List<Integer> mRows = new ArrayList<>();
    private final List<String> mHeaders = new ArrayList<>();

    public CursorSectionAdapter(Context context, Cursor c, int headerLayout, int groupColumn, boolean sectionEnabled) {
        super(context, c, 0);
        mInflater = LayoutInflater.from(context);
        mHeaderLayout = headerLayout;
        mGroupColumn = groupColumn;
        mSectionEnabled = sectionEnabled;
        buildSections(c);
    }

    public void setIsFullHeaderText(boolean fullHeaderText) {
        mFullHeaderText = fullHeaderText;
        buildSections(getCursor());
    }

    @Override
    public void setIsUser(boolean isUser) {
        mIsUser = isUser;
        buildSections(getCursor());
    }

    private boolean hasSections() {
        return mSectionEnabled && mHeaderLayout != 0;
    }

    private void buildSections(Cursor cursor) {
        mRows.clear();
        mHeaders.clear();
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        String previous = null;
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            if (hasSections() && cursor.moveToPosition(i)) {
                String section = sectionOf(cursor);
                if (i == 0 || !StringUtils.equals(section, previous)) {
                    mRows.add(-1);
                    mHeaders.add(section);
                    previous = section;
                }
            }
            mRows.add(i);
            mHeaders.add(null);
        }
    }

    private String sectionOf(Cursor cursor) {
        String value = mGroupColumn < cursor.getColumnCount() ? cursor.getString(mGroupColumn) : null;
        return getGroupCustomFormat(value == null ? "" : value.trim());
    }

    /**
     * The header text of a section, from its group column's value: the first letter, or the whole
     * value when full header text is set.
     */
    public String getGroupCustomFormat(Object groupValue) {
        String value = (String) groupValue;
        if (mFullHeaderText || value.isEmpty()) {
            return value;
        }
        String letter = value.substring(0, 1).toUpperCase(Locale.getDefault());
        if (mIsUser && !Character.isLetter(letter.charAt(0))) {
            return "#";
        }
        return letter;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        buildSections(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public void notifyDataSetChanged() {
        buildSections(getCursor());
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getCursor() == null ? 0 : mRows.size();
    }

    /**
     * The cursor position of a list position, or -1 for a header.
     */
    public int getPositionInAdaptor(int position) {
        return position >= 0 && position < mRows.size() ? mRows.get(position) : -1;
    }

    private boolean isHeader(int position) {
        return getPositionInAdaptor(position) < 0;
    }

    @Override
    public Object getItem(int position) {
        int cursorPosition = getPositionInAdaptor(position);
        return cursorPosition < 0 ? null : super.getItem(cursorPosition);
    }

    @Override
    public long getItemId(int position) {
        int cursorPosition = getPositionInAdaptor(position);
        return cursorPosition < 0 ? -1 - position : super.getItemId(cursorPosition);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !hasSections();
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isHeader(position)) {
            View header = convertView != null ? convertView : mInflater.inflate(mHeaderLayout, parent, false);
            TextView text = (TextView) header.findViewById(R.id.list_section_separator_text);
            if (text != null) {
                text.setText(mHeaders.get(position));
            }
            return header;
        }
        return super.getView(getPositionInAdaptor(position), convertView, parent);
    }

    /**
     * For timed rows: the list position of the first row that has not ended yet, so the list
     * opens at what is on now. 0 when no row is timed or all have ended.
     */
    @Override
    public int getTimeScrollIndex() {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed() || cursor.getColumnCount() <= UtilCursor.IItemsQuery.END_DATE) {
            return 0;
        }
        long now = new Date().getTime();
        for (int position = 0; position < mRows.size(); position++) {
            int cursorPosition = mRows.get(position);
            if (cursorPosition >= 0 && cursor.moveToPosition(cursorPosition)) {
                if (!UtilCursor.hasTimigs(cursor)) {
                    return 0;
                }
                if (cursor.getLong(UtilCursor.IItemsQuery.END_DATE) > now) {
                    return position > 0 && isHeader(position - 1) ? position - 1 : position;
                }
            }
        }
        return 0;
    }
}
