package me.welretor.views.microappnavigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import me.welretor.ChannelStateManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.MicroApps;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * This class is responsible for represent the list view that enable users to jump between microapps
 *
 */
public class MicroappsNavigationListView extends ListView {

  public static final String FRAGMENT = "fragment";
  public static final String ACTIVITY_CLASS = "activityName";
  public static final String LOGIN_REQUIRED = "loginRequired";
  public static final String ARGS = "ARGS";
  public static final String ARGS_2 = "ARGS2";
  public static final String GRID = "grid";
  public static final String ERROR_ICON = "icon";
  public static final String FRAGMENT_CONFIG = "fragmentListConfig";
  public static final String TITLE = "TITLE";
  public static final String IS_LIST_NAVIGATION = "isListNavigation";
  public static final int NUMBER_OF_PROMOTED_MICROAPPS = 4;

  private MicroAppListAdapter mAdapter;

  private View mLastSelectedView = null;
  private Context mContext;
  private ZipAssetLoader zipAssetLoader;
  private Admin mEventConfig;
  private boolean mHasUnreadMessage;

  public MicroappsNavigationListView(Context context) {
    this(context, null);
  }

  public MicroappsNavigationListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MicroappsNavigationListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;
    setDrawingCacheEnabled(true);
  }

  /**
   * Sets the boolean that indicates in the navigation drawer
   * has a new message or not.
   * @param hasUnreadMessage
   */
  public void setHasUnreadMessage(boolean hasUnreadMessage) {
    mHasUnreadMessage = hasUnreadMessage;
  }

  /**
   * Sets up the adapter and the item click handling of the navigation list
   * from the event configuration.
   * @return false if there's no valid event configuration or true otherwise.
   */
  public boolean initializeSideNavigation(final MicroappNavigationClickHandler.MicroAppSelectedCallback callback) {
    boolean initializationSuccessful = false;
    if (mContext != null) {
      setChoiceMode(ListView.CHOICE_MODE_SINGLE);

      mEventConfig = CloudConfigFileManager.getEventConfig(mContext);
      // A configuration with a null or empty id counts as absent: no adapter or click handler is
      // installed and false is returned.
      if (mEventConfig!=null && !StringUtils.isEmpty(mEventConfig.getId())) {
        List<Grid> gridList = getGridList();
        mAdapter = new MicroAppListAdapter(mContext, R.layout.microapps_list_items, gridList);
        setAdapter(mAdapter);
        setOnItemClickListener(new MicroappNavigationClickHandler(getContext(), new MicroappNavigationClickHandler.MicroAppSelectedCallback() {
          @Override public void onItemSelected(Map<String, Object> adapterItem, View view) {
            // previously selected needs to be reset before defining the new seleted
            // in order to prevent multiple views are selected at the same time
            resetPreviousViewBackground();
            setSelectedMicroapp(view , true);

            callback.onItemSelected(adapterItem, view);
          }
        }));

        // The cast requires this view to be hosted by a FragmentActivity; any other Context throws
        // ClassCastException here.
        zipAssetLoader = new ZipAssetLoader((FragmentActivity) mContext);
        initializationSuccessful = true;
      }
    }
    return initializationSuccessful;
  }

  /**
   * Force listView to redraw, for example when new messages
   * arrived and the list has to be refreshed.
   */
  public void notifyDataSetChanged() {
    // Requires a successful initializeSideNavigation first; before that mAdapter is null.
    mAdapter.notifyDataSetChanged();
  }

  /**
   * Clears the item selected and resets the selected state
   * of the list view
   */
  public void clearSelection() {
    resetPreviousViewBackground();
    mLastSelectedView = null;
    // Position 0 becomes the stored selection, so the first item renders bold on the next bind.
    StateManager.setMenuSelectedItem(mContext, 0);
  }

  /**
   * Builds the list of iteam that user can select from the navigation drawer
   * @return the microapps grid of items to select
   */
  private List<Grid> getGridList(){
    List<Grid> grid = null;
    if (mEventConfig != null && mEventConfig.getConfiguration() != null) {
      grid = mEventConfig.getConfiguration().getGrid();
      if (!StateManager.isCurrentUserAnExhibitor(mContext) && mEventConfig != null) {
        Grid leadMicroAppGrid = Grid.getLeadsMicroAppGridObject(grid);
        if (leadMicroAppGrid != null) {
          // This removes from the list held by the event configuration itself, so the leads entry
          // is gone for every later reader of that configuration, not only for this list.
          grid.remove(leadMicroAppGrid);
        }
      }
    }
    return grid;
  }

  /**
   * Resets the text style of the last view
   * selected in the list view.
   */
  private void resetPreviousViewBackground() {
    int lastSelected = StateManager.getMenuSelectedItem(mContext);
    // The stored index is an adapter position, but getChildAt takes an index among visible
    // children, so the first visible position is subtracted; a scrolled-off item yields null and
    // is skipped.
    mLastSelectedView = getChildAt(lastSelected - getFirstVisiblePosition());
    if (mLastSelectedView != null) {
      setSelectedMicroapp(mLastSelectedView,false);
    }
  }

  /**
   * This method changes the text style of a listView item
   * to make a difference between selected and not selected items in the list.
   * @param selectedView
   * @param isSelected
   */
  private void setSelectedMicroapp(View selectedView , boolean isSelected) {
    if (selectedView != null) {
      TextView selectedTextView = (TextView) selectedView.findViewById(R.id.microapp_name_textView);
      if (selectedTextView != null) {
        if (isSelected) {
          selectedTextView.setTypeface(null, Typeface.BOLD);

        } else {
          selectedTextView.setTypeface(null, Typeface.NORMAL);
        }
      }
    }
  }

  /**
   * Adapter that builds the items of the navigation list view.
   */
  public class MicroAppListAdapter extends ArrayAdapter<Grid> {

    List<Grid> aGridList;
    Context mContext;

    public MicroAppListAdapter(Context context, int textViewResourceId,
                               List<Grid> objects) {
      super(context, textViewResourceId, objects);
      aGridList = objects;
      mContext = context;
    }

    @Override
    public int getCount() {
      // A null grid list, from an event configuration without a configuration block, gives an
      // empty list instead of a NullPointerException.
      return (aGridList ==null? 0: aGridList.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      Grid listItem = aGridList.get(position);

      if (v == null) {
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.microapps_list_items, null);
      }

      ImageView microappImageView = (ImageView) v.findViewById(R.id.microapp_imageView);
      TextView microappNameTextView = (TextView) v.findViewById(R.id.microapp_name_textView);
      ImageView messageBadge = (ImageView) v.findViewById(R.id.message_unread_microapp);

      ViewGroup.LayoutParams layoutParams = microappImageView.getLayoutParams();


      MicroApps microApps = listItem.getMicroAppsProperty().getMicroApps();

      // Only the MESSAGES and CHANNELS rows touch the badge and icon margin, and other rows leave
      // them as the recycled view had them. With the badge shown the icon's left margin is 0;
      // without it the drawer margin applies.
      if (microApps == MicroApps.MESSAGES) {
        // MESSAGES reads unread state from ChannelStateManager on each bind, while CHANNELS below
        // uses the flag given to setHasUnreadMessage.
        if (ChannelStateManager.hasNewMessage(mContext)) {
          messageBadge.setVisibility(View.VISIBLE);
          ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = 0;
        } else {
          messageBadge.setVisibility(View.GONE);
          ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = (int) getResources().getDimension(R.dimen.v3_navigation_drawer_image_text_margin);
        }
      } else if (microApps == MicroApps.CHANNELS) {
        if (mHasUnreadMessage) {
          messageBadge.setVisibility(View.VISIBLE);
          ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = 0;
        } else {
          messageBadge.setVisibility(View.GONE);
          ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = (int) getResources().getDimension(R.dimen.v3_navigation_drawer_image_text_margin);
        }
      }


      String microAppTitle = Utils.getLocalizeString(mContext, listItem.getTitle());

      microappNameTextView.setText(microAppTitle);

      // Icon lookup order: the decoded-bitmap cache, then an async load from the config zip if the
      // file exists, else the tinted default cube.
      Bitmap image = zipAssetLoader.getCachedImage(listItem.getIcon());
      if (image != null || CloudConfigFileManager.imageFileExists(listItem.getIcon(), mContext, CloudConfigFileManager.ImageType.GRID)) {
        zipAssetLoader.loadImage(microappImageView, listItem.getIcon(), CloudConfigFileManager.ImageType.GRID);
      } else {
        // A null name only drops an icon still loading for this recycled row.
        zipAssetLoader.loadImage(microappImageView, null, CloudConfigFileManager.ImageType.GRID);
        setIconImageView(microappImageView, microApps);
      }

      // The first four items, by position after any leads entry was removed, get the promoted
      // background; the rest get the plain one.
      if (position < NUMBER_OF_PROMOTED_MICROAPPS) {
        v.setBackgroundDrawable(UIUtils.getNavDrawerStateListPromotedDrawable(mContext));
      } else {
        v.setBackgroundDrawable(UIUtils.getNavDrawerStateListDrawable(mContext));
      }
      // Convert views are recycled, so the bold or normal style must be set on every bind, or a
      // recycled row could keep another row's bold text.
      setSelectedMicroapp(v, position == StateManager.getMenuSelectedItem(mContext));

      return v;
    }
  }

  /**
   * Sets the default icon, colored with the primary color, on the given image view.
   * @param imageView
   * @param microApps
   */
  private void setIconImageView(ImageView imageView, MicroApps microApps) {
    int iconResource = R.drawable.cube;

    int colorInt = UIUtils.getPrimaryColor(mContext);
    Drawable colored = UIUtils.colorImageDrawablesAndMutate(iconResource, mContext, colorInt);
    imageView.setImageDrawable(colored);
  }

}
