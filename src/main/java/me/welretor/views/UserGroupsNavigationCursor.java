/*
 * Builds an in-memory cursor on the groups projection whose rows put navigation entries before
 * real groups. First comes an optional "Your Matches" row with id 0, then an "All" or "Search" row
 * with id 1. After those come one row per source row, copying column 1 as the id and column 2 as
 * the name. With both flags set and three source groups, it has five rows.
 */
package me.welretor.views;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import me.welretor.WelreTorApplication;
import me.welretor.image.Utils;
import me.welretor.ui.itemlists.UtilCursor;

public class UserGroupsNavigationCursor extends MatrixCursor {

    public UserGroupsNavigationCursor(final Cursor cursor, final boolean allGroupEnabled, final boolean yourMatchesEnabled) {
        super(UtilCursor.IGroupsQuery.PROJECTION);

        // Ensure the navigation group items are placed before the real groups
        Context context = WelreTorApplication.getInstance();

        if(yourMatchesEnabled) {
            addRow(0, Utils.getLocalizeString(context, "Your Matches"));
        }

        if(allGroupEnabled)
            addRow(1, Utils.getLocalizeString(context, "All"));
        else
            addRow(1, Utils.getLocalizeString(context, "Search"));

        // The source is read from first to last and left positioned after its last row. An empty
        // source adds only the navigation rows.
        if(cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int groupId = cursor.getInt(1);
                String groupName = cursor.getString(2);
                addRow(groupId, groupName);

                cursor.moveToNext();
            }
        }
    }

    private void addRow(int groupId, String groupName) {
        RowBuilder r = newRow();

        // Every column except the id and name gets -1, so the row width always matches the
        // projection.
        for (int i = 0; i < UtilCursor.IGroupsQuery.PROJECTION.length; i++) {
            switch (i) {
                case 1:
                    r.add(groupId);

                    break;
                case 2:
                    r.add(groupName);

                    break;
                default:
                    r.add(-1);

                    break;
            }
        }
    }
}
