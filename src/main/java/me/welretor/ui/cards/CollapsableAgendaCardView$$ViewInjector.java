/*
 * Binds and clears the view fields of CollapsableAgendaCardView. inject looks up each required
 * view by its id in source through the ButterKnife Finder and casts it to the field's type. reset
 * sets every one of those fields back to null. When a required view is absent, findRequiredView
 * fails, and the string passed with each lookup names the field in that error.
 */
package me.welretor.ui.cards;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.welretor.R;
import me.welretor.ui.CollapseButton;
import me.welretor.ui.ItemDetailsWebView;
import me.welretor.ui.agenda.BookmarkButton;

public class CollapsableAgendaCardView$$ViewInjector {
  /**
   * Each field is set from its own id, so the order of lookups has no effect. mLocationParent is
   * kept as a plain View with no cast.
   */
  public static void inject(ButterKnife.Finder finder, final CollapsableAgendaCardView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.collapsable_about_parent_container, "field 'mLocationParent'");
    target.mLocationParent = view;
    view = finder.findRequiredView(source, R.id.collapsable_about_web_card_waitlist_text, "field 'mWaitlistTextView'");
    target.mWaitlistTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.collapsable_about_web_card_title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.collapsable_about_web_card_collapse_button, "field 'mCollapseButton'");
    target.mCollapseButton = (CollapseButton) view;
    view = finder.findRequiredView(source, R.id.collapsable_about_web_card_subtitle, "field 'mSubTitle'");
    target.mSubTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.collapsable_about_parent_label, "field 'mParentLabel'");
    target.mParentLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.collapsable_about_parent, "field 'mParent'");
    target.mParent = (TextView) view;
    view = finder.findRequiredView(source, R.id.collapsable_about_location, "field 'mLocation'");
    target.mLocation = (TextView) view;
    view = finder.findRequiredView(source, R.id.collapsable_about_web_card_web_view, "field 'mWebView'");
    target.mWebView = (ItemDetailsWebView) view;
    view = finder.findRequiredView(source, R.id.agenda_image, "field 'mAgendaButton'");
    target.mAgendaButton = (BookmarkButton) view;
  }

  /**
   * Drops all ten view references so the target no longer holds the views.
   */
  public static void reset(CollapsableAgendaCardView target) {
    target.mLocationParent = null;
    target.mWaitlistTextView = null;
    target.mTitle = null;
    target.mCollapseButton = null;
    target.mSubTitle = null;
    target.mParentLabel = null;
    target.mParent = null;
    target.mLocation = null;
    target.mWebView = null;
    target.mAgendaButton = null;
  }
}
