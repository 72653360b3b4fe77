/*
 * Binds each field of a PendingInviteAdapter.RowHolder to its view, looked up by ID inside the
 * given source, casting TextViews and the custom person view to their field types. reset nulls all
 * eight references again. ButterKnife calls inject from RowHolder's constructor through
 * ButterKnife.inject(this, itemView).
 */
package me.welretor.ui.meetings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.welretor.R;
import me.welretor.views.CircularPersonView;

public class PendingInviteAdapter$RowHolder$$ViewInjector {
  /**
   * findRequiredView fails when an ID is absent from the row layout, and the quoted field name
   * identifies which binding was missing.
   */
  public static void inject(ButterKnife.Finder finder, final me.welretor.ui.meetings.PendingInviteAdapter.RowHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_image, "field 'personView'");
    target.personView = (CircularPersonView) view;
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = (TextView) view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.company, "field 'mCompany'");
    target.mCompany = (TextView) view;
    view = finder.findRequiredView(source, R.id.message, "field 'mMessage'");
    target.mMessage = (TextView) view;
    view = finder.findRequiredView(source, R.id.location, "field 'mLocation'");
    target.mLocation = (TextView) view;
    view = finder.findRequiredView(source, R.id.meeting_button, "field 'mMeetingButton'");
    // Both buttons are stored as plain View, so no cast is applied.
    target.mMeetingButton = view;
    view = finder.findRequiredView(source, R.id.cancel, "field 'mCancelButton'");
    target.mCancelButton = view;
  }

  /**
   * Releases all eight view references held by the holder.
   */
  public static void reset(me.welretor.ui.meetings.PendingInviteAdapter.RowHolder target) {
    target.personView = null;
    target.mName = null;
    target.mTitle = null;
    target.mCompany = null;
    target.mMessage = null;
    target.mLocation = null;
    target.mMeetingButton = null;
    target.mCancelButton = null;
  }
}
