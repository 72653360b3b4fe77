/*
 * Shows a grid of photo feed posts read from the local PhotoFeedTable and fetches more pages from
 * the server as the user scrolls. onActivityCreated installs the adapter, requests page 1 through
 * ServerApi with a CResultReceiver, attaches the scroll listener and restarts loader 2002. That
 * loader's cursor, newest first, feeds PhotoFeedAdapter. Server progress codes come back in
 * onReceiveResult and toggle the loading view. Tapping a card opens its comments screen, and an
 * add-photo button opens the update screen unless a cloud setting turns it off.
 */
package me.welretor.ui.photofeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.PhotoFeedTable;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.InfiteScrollDelegate;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

public class PhotoFeedFragment extends BaseListFragment
  implements LoaderManager.LoaderCallbacks<Cursor>, CResultReceiver.Receiver {

  /**
   * Set in onAttach, so it is null before the fragment is attached; the adapter, the loader and
   * Picasso all use it.
   */
  private Context mContext;

  @InjectView( R.id.photo_feed_add_photo ) FloatingActionButton mAddPhotoButton;

  private PhotoFeedAdapter mAdapter;

  private CResultReceiver mResultReceiver;

  /**
   * Each index must match the position of its column in PROJECTION, because the cursor is read by
   * position.
   */
  private interface IPhotoFeedQuery {

    int _ID = 0;
    int ACTIVITY_ID = 1;
    int CREATED = 2;
    int NUMBER_COMMENTS = 3;
    int NUMBER_LIKES = 4;
    int IMAGE = 5;


    /**
     * CursorAdapter requires an _id column, which the first entry supplies.
     */
    String[] PROJECTION = {
      "photo_feed._id",
      "photo_feed.activity_id",
      "photo_feed.created",
      "photo_feed.numberOfComments",
      "photo_feed.numberOfLikes",
      "photo_feed.image"

    };
  }

  @Override
  public void onReceiveResult( int resultCode, Bundle resultData ) {
    // Only code 1 shows the loading view. Codes 2, 3 and any other code hide it and leave the
    // empty view to the loader.
    boolean showLoadingView = false;
    switch( resultCode ) {
      case 1:
        showLoadingView = true;
      break;
      case 2:
      break;
      case 3:
      break;
      default:
        showLoadingView = false;
    }
    updateLoadingEmptyView( showLoadingView );
  }


  @Override
  public void onAttach( Activity activity ) {
    super.onAttach( activity );
    mContext = activity;

  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

    View rootView = super.onCreateView( inflater, container, savedInstanceState );
    ButterKnife.inject( this, rootView );

    // When DISABLE_STATUS_UPDATE is enabled the button is hidden. Otherwise it is tinted with the
    // primary color, given a white icon, and opens UpdateFragmentActivity.
    boolean statusUpdatesDisabled = CloudConfigFileManager.isSettingEnabled(
      mContext, CloudConfigSetting.DISABLE_STATUS_UPDATE );

    if( !statusUpdatesDisabled ) {

      mAddPhotoButton.setBackgroundTintList( UIUtils.getPrimaryColorStateList( getActivity() ) );
      mAddPhotoButton.setImageDrawable( UIUtils.colorImageDrawables( R.drawable.add_photo,
                                                                     getActivity(),
                                                                     getResources().getColor( R.color.white ) ) );
      mAddPhotoButton.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
          Intent intent = new Intent( PhotoFeedFragment.this.getActivity(), UpdateFragmentActivity.class );
          startActivity( intent );
        }
      } );

    } else {
      mAddPhotoButton.setVisibility( View.GONE );
    }

    return rootView;
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setHasOptionsMenu( true );

    // The fragment must be created with an arguments Bundle; without one getArguments() returns
    // null and this line throws.
    final String title = getArguments().getString( "TITLE" );
    setFlockActionBarTitle( title );

    // The Handler binds to the calling thread's looper, so server results are delivered on the
    // main thread, where the views can be touched. It is cleared in onDestroy.
    mResultReceiver = new CResultReceiver( new Handler() );
    mResultReceiver.setReceiver( this );

  }

  @Override
  public void onActivityCreated( Bundle savedInstanceState ) {
    super.onActivityCreated( savedInstanceState );
    // The adapter starts with no cursor; onLoadFinished swaps one in.
    mAdapter = new PhotoFeedAdapter( mContext, null );
    setListAdapter( mAdapter );

    setListShown( true );

    // Start sync
    triggerDataSync( 1 );

    // The threshold of 10 goes to InfiteScrollDelegate, which decides when to call onLoadMore. The
    // page number it passes is sent straight to triggerDataSync.
    getAbsListView().setOnScrollListener( new PhotoFeedScrollListener( 10 ) );

    // Restart DB Cursor loader
    getLoaderManager().restartLoader( 2002, null, this );
  }


  @Override
  public int getViewIdToInflate() {
    return R.layout.photo_feed_grid;
  }

  @Override
  public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
    // There is no selection, so every stored row is shown, newest created first.
    return new CursorLoader( mContext, PhotoFeedTable.CONTENT_URI, IPhotoFeedQuery.PROJECTION, null, null,
                             "created DESC" );
  }

  @Override
  public void onLoadFinished( Loader<Cursor> loader, Cursor data ) {
    // changeCursor also closes the previous cursor.
    mAdapter.changeCursor( data );
    setListShown( true );
  }

  @Override
  public void onLoaderReset( Loader<Cursor> loader ) {
    // Drops the cursor so the adapter no longer reads one the loader is about to close.
    mAdapter.changeCursor( null );
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Detaches this fragment from the receiver so late server results are not handled after
    // destruction.
    mResultReceiver.clearReceiver();
  }

  @Override
  public void onListItemClick( AbsListView l, View v, int position, long id ) {

    // The adapter's item is its cursor moved to this position, so ACTIVITY_ID is read from the
    // tapped row.
    Cursor c = (Cursor) mAdapter.getItem( position );
    Intent intent = CheckinCommentsFragmentActivity.createIntent( getActivity(), null,
                                                                  c.getString( IPhotoFeedQuery.ACTIVITY_ID ), null, false );
    startActivity( intent );
  }

  /**
   * mLoadingView and mEmptyView are inherited from BaseListFragment.
   */
  private void updateLoadingEmptyView( boolean showLoading ) {
    if( showLoading ) {
      mLoadingView.setVisibility( View.VISIBLE );
      mEmptyView.setVisibility( View.GONE );
    } else {
      mLoadingView.setVisibility( View.GONE );
      // the empty view is left to the cursor loader
    }
  }

  /**
   * Each call requests one page of feed images, and progress codes come back through
   * mResultReceiver to onReceiveResult.
   */
  private void triggerDataSync( int page ) {
    ServerApi.getPhotoFeedImages( page, mResultReceiver );
  }

  /**
   * Colors and icons are computed once in the constructor, which calls getActivity(). The adapter
   * must therefore be built while the fragment is attached, as onActivityCreated does.
   */
  private class PhotoFeedAdapter extends CursorAdapter {

private int color;
    private final Drawable commentDrawable;
    private final Drawable likeDrawable;


    public PhotoFeedAdapter(Context context, Cursor c) {
      super(context, c, 0);
      color =  UIUtils.getCustomColor( StateManager.getPrimaryColor(context), R.color.white_text_color, context);
      commentDrawable = UIUtils.colorImageDrawables( R.drawable.comment_small,
                                                     PhotoFeedFragment.this.getActivity(), color );
      likeDrawable = UIUtils.colorImageDrawables( R.drawable.mini_like,
                                                  PhotoFeedFragment.this.getActivity(), color );

    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent ) {
      // newView styles a fresh card once, and bindView only fills in data, so recycled cards keep
      // their color and icons.
      final View view = PhotoFeedFragment.this.getActivity().getLayoutInflater()
                                              .inflate( R.layout.photo_feed_card_item, parent, false );
      final TextView commentView = (TextView)view.findViewById( R.id.photo_feed_comment_text );
      final TextView likesView = (TextView)view.findViewById( R.id.photo_feed_likes_text );


      commentView.setTextColor(color);
      likesView.setTextColor(color);

      commentView.setCompoundDrawablesWithIntrinsicBounds( commentDrawable, null, null, null );
      likesView.setCompoundDrawablesWithIntrinsicBounds( likeDrawable, null, null, null );
      return view;
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor ) {
      final ImageView imageView = (ImageView) view.findViewById( R.id.photo_feed_image );

      final TextView commentView = (TextView)view.findViewById( R.id.photo_feed_comment_text );
      final TextView likesView = (TextView)view.findViewById( R.id.photo_feed_likes_text );

      final String imageUrl = cursor.getString( IPhotoFeedQuery.IMAGE );

      // An IllegalArgumentException from Picasso is only logged, and the card keeps whatever image
      // it showed before.
      try {
        Picasso.with( mContext )
               .load( imageUrl )
               .fit()
               .centerInside()
               .into( imageView );

      } catch( IllegalArgumentException e ) {
        DDLog.e( "Image URL is null", e );
      }

      final int numberOfLikes = cursor.getInt( IPhotoFeedQuery.NUMBER_LIKES );
      final int numberOfComments = cursor.getInt( IPhotoFeedQuery.NUMBER_COMMENTS );

      // A zero count hides the label instead of showing 0. A nonzero count must set VISIBLE again,
      // because a recycled card may have been hidden.
      if( numberOfLikes != 0 ) {
        likesView.setVisibility( View.VISIBLE );
        likesView.setText( String.valueOf( numberOfLikes ) );
      } else {
        likesView.setVisibility( View.GONE );
      }

      if( numberOfComments != 0 ) {
        commentView.setVisibility( View.VISIBLE );
        commentView.setText( String.valueOf( numberOfComments ) );
      } else {
        commentView.setVisibility( View.GONE );
      }

    }
  }


  private class PhotoFeedScrollListener implements AbsListView.OnScrollListener {

    private final InfiteScrollDelegate mInfiterScrollDelegate;

    public PhotoFeedScrollListener( int visibleThreshold ) {
      mInfiterScrollDelegate = new InfiteScrollDelegate( visibleThreshold ) {
        @Override
        public void onLoadMore( int page, int totalItemCount ) {
          triggerDataSync( page );
        }
      };
    }

    @Override
    public void onScrollStateChanged( AbsListView view, int scrollState ) {
      mInfiterScrollDelegate.onScrollStateChanged( view, scrollState );
    }

    @Override
    public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
      mInfiterScrollDelegate.onScroll( view, firstVisibleItem, visibleItemCount, totalItemCount );
    }
  }

}
