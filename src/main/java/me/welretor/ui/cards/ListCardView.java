package me.welretor.ui.cards;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A card view that contains a list of items.
 *
 * @param <T> The type of data that each row in the list contains.
 */
public abstract class ListCardView <T> extends BaseCardView {

    /**
     * Sentinel meaning no cap on rows: updateList shows every item and the view-all checks treat
     * it as Integer.MAX_VALUE.
     */
    private static final int NO_MAXIMUM_ROWS_SET = -1;
    /**
     * Sentinel meaning no minimum item count for view-all; the view-all checks treat it as
     * Integer.MAX_VALUE.
     */
    private static final int NO_MINIMUM_VIEW_ALL_LIMIT_SET = -1;

    /**
     * Rows actually rendered by the last updateList: min(data size, mMaxListItems), or the full
     * size when uncapped. PeopleCard reads it to know how many items were shown.
     */
    protected int mNumRows;
    protected int mMaxListItems = NO_MAXIMUM_ROWS_SET;
    protected int mMinItemsForViewAll = NO_MINIMUM_VIEW_ALL_LIMIT_SET;

    protected boolean mIsHorizontal;
    protected boolean mAddViewAllButtonFooter;

    protected String mTitleMessage;
    protected String mSubtitleMessage;

    @InjectView(R.id.list_card_view_root) LinearLayout mRootLinearLayout;
    @InjectView(R.id.list_card_header) RelativeLayout mListCardHeader;
    @InjectView(R.id.list_card_title) TextView mTitle;
    @InjectView(R.id.list_card_subtitle) TextView mSubtitle;
    @InjectView(R.id.list_card_view_all) TextView mViewAllHeader;
    @InjectView(R.id.list_card_footer) TextView mViewAllFooter;

    protected Context mContext;
	
    protected List<T> mData;
    private View.OnClickListener mViewAllIntentOnClickListener;
    private LinearLayout mListContainer;
    private HorizontalScrollView mHorizontalScrollView;
    private String mViewTrackerConstant;

    private VisibleHorizontalItemsListener mVisibleHorizontalItemsListener;
    private ListCardViewPreDrawListener mPreDrawListener;

    public ListCardView(final Context context) {
        this(context, null);
    }

    public ListCardView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

	/**
	 * All constructors end here, so init runs once per instance, after BaseCardView is set up.
	 */
	public ListCardView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
        init(context, attrs);
	}

    /**
     * Grab the data inside the list card view.
     *
     * @return The data.
     */
    public List<T> getData() {
        return mData;
    }

    /**
     * Keep these steps in order: the listener must exist before updateViews, because the view-all
     * header or footer checks it. The impression is tracked only for non-empty data.
     */
    protected void setData(@NonNull List<T> data, String viewTracker) {

        this.mData = data;
        this.mViewTrackerConstant = viewTracker;
        mViewAllIntentOnClickListener = createViewAllOnClickListener(data);
        updateViews();
        if(mData != null && !mData.isEmpty()) {
            trackCardImpression();
        }
    }

    /**
     * Same as the two-argument form, but it also picks footer or header placement for view-all.
     * The flag stays set for later updateViews calls.
     */
    protected void setData(@NonNull List<T> data, String viewTracker, boolean addViewAllButtonFooter) {

        this.mData = data;
        this.mViewTrackerConstant = viewTracker;
        mViewAllIntentOnClickListener = createViewAllOnClickListener(data);
        mAddViewAllButtonFooter = addViewAllButtonFooter;
        updateViews();
        if(mData != null && !mData.isEmpty()) {
            trackCardImpression();
        }
    }

    /**
     * Retrieve the max number of list items from the card view.
     *
     * @return The max number of list items.
     */
    public int getMaxListItems() {
        return mMaxListItems;
    }

    /**
     * Initializes the view.
     *
     * @param context The context that the view is contained in.
     * @param attributeSet The style sheet attributes for the view.
     */
    private void init(Context context, AttributeSet attributeSet) {
        mContext = context;
        // The layout must be inflated and injected before the attributes are read and the root is
        // used, because mRootLinearLayout comes from the injection.
        inflate(mContext, R.layout.list_card_view, this);
        ButterKnife.inject(this);
        // Attributes must be read before the container is built, because mIsHorizontal chooses its
        // orientation and whether a scroll view wraps it.
        if(attributeSet != null) {
            initAttributes(context, attributeSet);
        }

        mListContainer = new LinearLayout(mContext);
        mListContainer.setOrientation(mIsHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mListContainer.setLayoutParams(lp);

        if(mIsHorizontal){
            mHorizontalScrollView = new HorizontalScrollView(mContext);
            mHorizontalScrollView.addView(mListContainer);
            // Visibility reporting only exists in horizontal mode: the pre-draw listener is
            // created only here, and viewIsOnScreen relies on mHorizontalScrollView being
            // non-null.
            mHorizontalScrollView.setHorizontalScrollBarEnabled(false);

            mPreDrawListener = new ListCardViewPreDrawListener();
            LayoutInflater.from(mContext).inflate(R.layout.card_divider_no_margin, mRootLinearLayout);
            mRootLinearLayout.addView(mHorizontalScrollView);
        }else{
            mRootLinearLayout.addView(mListContainer);
        }

        // mData is still null at this point, so this hides the card until setData supplies items.
        updateViews();

    }

    public void addVisibleHorizontalItemsListener(VisibleHorizontalItemsListener visibleHorizontalItemsListener){
       mVisibleHorizontalItemsListener = visibleHorizontalItemsListener;
    }

    public void removeVisibleHorizontalItemsListener(){
       mVisibleHorizontalItemsListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(mPreDrawListener != null) {
            getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(mPreDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Runs before every draw, including after each scroll step, so the listener may get the same
     * visible set many times. Receivers must cope with repeats.
     */
    private class ListCardViewPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        @Override
        public boolean onPreDraw() {

            if(ListCardView.this.mVisibleHorizontalItemsListener != null) {
                Set<Integer> visibleItems = new HashSet<>();
                for (int i = 0; i < ListCardView.this.mListContainer.getChildCount(); i++) {
                    View view = ListCardView.this.mListContainer.getChildAt(i);
                    if (viewIsOnScreen(view)) {
                        // Indices are child positions in mListContainer. They equal data positions
                        // only while no non-row children (such as a trailing divider) come before
                        // the rows.
                        visibleItems.add(i);
                    }
                }

                ListCardView.this.mVisibleHorizontalItemsListener.onHorizontalScroll(visibleItems);
            }
            // Returning true lets the current draw go ahead.
            return true;
        }

        /**
         * Hit rects are in mListContainer coordinates. That container fills the scroll view's
         * content, so comparing them with the scroll offset window tells whether any part is
         * visible. Example: scrollX 300, width 400 gives a window of 300..700, and a child at
         * 650..900 counts as visible.
         */
        private boolean viewIsOnScreen(View view) {

            Rect bounds = new Rect();
            view.getHitRect(bounds);

            Rect scrollBounds = new Rect(
                    ListCardView.this.mHorizontalScrollView.getScrollX(),
                    ListCardView.this.mHorizontalScrollView.getScrollY(),
                    ListCardView.this.mHorizontalScrollView.getScrollX() + ListCardView.this.mHorizontalScrollView.getWidth(),
                    ListCardView.this.mHorizontalScrollView.getScrollY() + ListCardView.this.mHorizontalScrollView.getHeight());

            return Rect.intersects(scrollBounds,bounds);
        }
    }

    public interface VisibleHorizontalItemsListener{
        void onHorizontalScroll(Set<Integer> visibleItems);
    }

    /**
     * Initialize the top level attributes of the view.
     *
     * @param context The context that the view is contained in.
     * @param attributeSet The style sheet attributes for the view.
     */
    private void initAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = getTypedArray(context, attributeSet, R.styleable.ListCardView);
        if(typedArray != null) {
            try {
                mTitleMessage = typedArray.getString(R.styleable.ListCardView_titleId);
                mSubtitleMessage = typedArray.getString(R.styleable.ListCardView_subtitleId);
                // -1 or an absent attribute means no row cap. 0 would render no rows.
                mMaxListItems = typedArray.getInt(R.styleable.ListCardView_maxListItems, NO_MAXIMUM_ROWS_SET);
                mIsHorizontal = typedArray.getBoolean(R.styleable.ListCardView_isHorizontal, false);
                mMinItemsForViewAll = typedArray.getInt(R.styleable.ListCardView_minItemsForViewAll, NO_MINIMUM_VIEW_ALL_LIMIT_SET);
            } finally {
                // TypedArray must always be recycled, even if reading an attribute throws.
                typedArray.recycle();
            }
        }
    }

    /**
     * Helper function to create a TypedArray object given styleable attributes.
     *
     * @param context The context that the view is contained in.
     * @param attributeSet The style sheet attributes for the view.
     * @param attr The styleable attribute IDs.
     * @return TypedArray object that contains the styleable attributes inside the XML file.
     */
    private TypedArray getTypedArray(Context context, AttributeSet attributeSet, int[] attr) {
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0);
    }

    /**
     * Render the set of related items into a list view.
     */
	protected void updateViews() {		
		// An empty or null list hides the whole card (GONE), so it takes no layout space.
		if(mData == null || mData.size() == 0){
			this.setVisibility(View.GONE);
		}else{
			this.setVisibility(View.VISIBLE);

            setTitleMessage(mTitleMessage);
            setSubTitleMessage(mSubtitleMessage);

            if(mAddViewAllButtonFooter){
                setupViewAllButtonCardFooter();
            }else{
                setupViewAllButtonCardHeader();
            }

            updateList();
		}
	}

    /**
     * Sets the String value as the title of the card. If it is blank,
     * the header is hidden.
     * @param titleMessage card header title
     */
    public void setTitleMessage(String titleMessage) {
        // A blank title hides the whole header, including the subtitle and the view-all header.
        // Nothing in this view makes the header visible again.
        if( StringUtils.isNotBlank(titleMessage) ) {
            mTitle.setText(titleMessage);
        } else {
            mListCardHeader.setVisibility(GONE);
        }
    }

    /**
     * Sets the String value as the subtitle of the card. If it is blank,
     * the header subtitle is hidden.
     * @param subtitleMessage card header subtitle
     */
    public void setSubTitleMessage(String subtitleMessage) {
        if( StringUtils.isNotBlank(subtitleMessage) ) {
            mSubtitle.setVisibility(VISIBLE);
            mSubtitle.setText(subtitleMessage);
        } else {
            mSubtitle.setVisibility(GONE);
        }
    }

    /**
     * Update the list view of this list card view.
     */
    private void updateList() {
        // Rows are rebuilt from scratch on each update, so repeated setData calls never stack
        // rows.
        mListContainer.removeAllViews();
        if(mData != null) {

            mNumRows = mData.size();
            if (mMaxListItems != NO_MAXIMUM_ROWS_SET) {
                mNumRows = Math.min(mData.size(), mMaxListItems);
            }

            for(int i = 0; i < mNumRows; i++) {
                T datum = mData.get(i);
                View newRow = createRowView(datum, i);
                addViewToCard(newRow, mNumRows, i);
            }
        }
        if(mAddViewAllButtonFooter) {
            // A trailing divider sits between the last row and the footer.
            LayoutInflater.from( mContext ).inflate(R.layout.card_divider_no_margin, mListContainer);
        }
    }

    /**
     * Add a single list view row to this card view. This method assumes
     * that the LayoutParams of view have already been measured, and
     * uses that to lay out everything accordingly.
     * @param view the view to add
     * @param totalRows the total number of rows
     * @param curRow the current row number
     */
    private void addViewToCard(View view, int totalRows, int curRow) {
        if(mIsHorizontal) {
            // if horizontal, use margins to set padding
            int padding = (int)getResources().getDimension(R.dimen.card_inside_padding);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height);
            // Only the last row gets a right margin, so neighbouring rows are separated by a
            // single padding. Example: 3 rows with padding 8 give right margins 0, 0, 8.
            lp.setMargins(padding, padding, curRow == totalRows - 1 ? padding : 0, padding);
            mListContainer.addView(view, lp);

        } else {
            // In vertical mode each row is preceded by a divider, so a row's child index is
            // 2*pos+1, not pos.
            LayoutInflater.from( mContext ).inflate(R.layout.card_divider_no_margin, mListContainer);
            mListContainer.addView( view );
        }
    }

    private void setupViewAllButtonCardFooter() {
        mViewAllHeader.setVisibility(View.GONE);

        // The footer appears only when more items exist than the smaller of the row cap and the
        // view-all minimum, with both sentinels counting as unlimited. Example: 7 items, cap 5, no
        // minimum gives 7 > 5, so it shows. With neither set, it never shows.
        if(mViewAllIntentOnClickListener != null
                && mData.size() > Math.min(  (mMaxListItems == NO_MAXIMUM_ROWS_SET) ? Integer.MAX_VALUE : mMaxListItems,
                (mMinItemsForViewAll == NO_MINIMUM_VIEW_ALL_LIMIT_SET) ? Integer.MAX_VALUE : mMinItemsForViewAll    )){

            showFooter();

        }else{
            mViewAllFooter.setVisibility(View.GONE);
        }

        if(StringUtils.isNotBlank(mTitleMessage)){
            // The footer text reports the full data size, not the capped row count.
            String footerText = String.format( getResources().getString(R.string.view_items), mData.size(), mTitleMessage );
            mViewAllFooter.setText(footerText);
        }
    }

    public void showFooter(){
        mViewAllFooter.setVisibility(View.VISIBLE);

        mViewAllFooter.setTextColor(UIUtils.getPrimaryColor(mContext));
        mViewAllFooter.setOnClickListener(mViewAllIntentOnClickListener);
    }

    public void setFooterText(String footerText){
        mViewAllFooter.setText(footerText);
    }

    /**
     * Same threshold as the footer variant, so header and footer visibility follow one rule.
     */
    private void setupViewAllButtonCardHeader() {
        if(mViewAllIntentOnClickListener != null
                && mData.size() > Math.min(  (mMaxListItems == NO_MAXIMUM_ROWS_SET) ? Integer.MAX_VALUE : mMaxListItems,
                (mMinItemsForViewAll == NO_MINIMUM_VIEW_ALL_LIMIT_SET) ? Integer.MAX_VALUE : mMinItemsForViewAll    )){
            mViewAllHeader.setVisibility(View.VISIBLE);

            mViewAllHeader.setTextColor(UIUtils.getPrimaryColor(mContext));
            mViewAllHeader.setOnClickListener(mViewAllIntentOnClickListener);
        }else{
            mViewAllHeader.setVisibility(View.GONE);
        }
    }

    public String getViewTrackerConstant() {
        return mViewTrackerConstant;
    }

    @Nullable
    public View getListViewChild(int id){
        if(mListContainer != null){
            return mListContainer.getChildAt(id);
        }
        return null;
    }

    public int getNumRows(){
        return mNumRows;
    }

    /**
     * Creates a row in the list. This method is called for as many items as are present
     * in the data. In addition to inflating, application code should apply an observer or
     * click listeners to allow for interaction if necessary.
     * @param data the data related to this row
     * @param pos the position of this item in the list
     * @return the inflated view for this particular row
     */
    public abstract View createRowView(T data, int pos);

    public abstract @Nullable View.OnClickListener createViewAllOnClickListener(List<T> data);

    /**
     * Tracks an impression of this card. Called from setData when the data is not empty.
     */
    public abstract void trackCardImpression();

}
