package me.welretor.views;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;

/**
 * Drop-down list navigation of the action bar, one entry per cursor row; the subclass names the
 * title column and handles the selection.
 */
public abstract class MainNavigationCursorAdapter extends CursorAdapter implements ActionBar.OnNavigationListener {

    private final LayoutInflater mInflater;
    private final int mTitleColor;

    /**
     * @param darkTitleText true draws the selected entry in dark text, false in the action bar's
     *                      title colour
     */
    public MainNavigationCursorAdapter(Context context, Cursor c, int flags, boolean darkTitleText) {
        super(context, c, flags);
        mInflater = LayoutInflater.from(context);
        mTitleColor = context.getResources().getColor(darkTitleText ? R.color.dark_text_color : R.color.action_bar_title_text_color);
    }

    /**
     * The cursor column that holds each entry's title.
     */
    public abstract int getCursorColumnToDisplayAsTitle();

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setTextColor(mTitleColor);
        return view;
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        title.setText(cursor.getString(getCursorColumnToDisplayAsTitle()));
    }
}
