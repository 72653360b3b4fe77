/*
 * Shows one lead's details: a header about the scanned person, a note card and a three-button
 * qualification picker, and lets the current user edit the note and qualification. newInstance
 * stores the lead id and its id type as arguments, and onCreate reads them. onActivityCreated then
 * starts a cursor loader on the leads content provider, and onLoadFinished builds mLead from the
 * first row and calls refreshViews to fill the views bound in onCreateView. The note dialog
 * callback here only updates mLead and the views, while qualification clicks write the lead back
 * through LeadContentProviderAction marked unsynced. Most interactions also send MetricBuilder
 * metrics carrying lead identifiers added by addTargetIdAndMetadataToMetric.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.User;
import me.welretor.ui.dialog.NoteDialogFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.offline.LeadContentProviderAction;
import me.welretor.views.CircularPersonView;
import me.welretor.views.ColoredButton;
import me.welretor.views.RoundedButton;

import org.apache.commons.lang3.repacked.StringUtils;

public class LeadDetailsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id type values passed to newInstance; createUriByIdAndType uses them to pick which
     * LeadsTable URI builder queries the lead.
     */
    public static final int TYPE_LEAD_ID = 0;
    public static final int TYPE_TEMP_ID = 1;

    /**
     * Each constant's code equals its ordinal, and refreshViews relies on that when it turns a
     * stored value back into a constant with values()[stored], so a stored 2 maps to NEUTRAL;
     * reordering constants or changing codes would break that round trip.
     */
    public enum LeadQualificationValue {
        NONE(0), BAD(1), NEUTRAL(2), GOOD(3);
        private int code;

        LeadQualificationValue(int code) {
            this.code = code;
        }
    }

    /**
     * Source-only int enum so lint restricts idType parameters to the two TYPE_ constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            TYPE_LEAD_ID,
            TYPE_TEMP_ID
    })
    public @interface IdType {}

    private static final String ARG_LEAD_ID            = "leadId";
    private static final String ARG_TYPE_ID            = "idType";

    /**
     * The only loader this fragment starts; onCreateLoader returns null for any other id.
     */
    private static final int    LEADS_LOADER_ID        = 1001;

    /**
     * Set in onAttach, which runs before onCreate, so the toasts in onCreate can already use it.
     */
    @NonNull
    private Context             mContext;

    @Nullable
    private String              mLeadId;
    private int                 mIdType;
    /**
     * Null until the loader delivers a row; the click handlers and most tracking methods check it
     * before use.
     */
    @Nullable
    private Lead                mLead;

    /**
     * Theme primary color read in onAttach and applied to the add-note button in onCreateView.
     */
    private int                 mPrimaryColor;

    @InjectView(R.id.card_view)
    CardView          mCardView;

    @InjectView(R.id.lead_qualification_bad_button)
    RoundedButton     mQualBadButton;

    @InjectView(R.id.lead_qualification_good_button)
    RoundedButton     mQualGoodButton;

    @InjectView(R.id.lead_qualification_neutral_button)
    RoundedButton     mQualNeutralButton;

    @InjectView(R.id.lead_qualification_label)
    TextView          mQualLabel;

    @InjectView(R.id.lead_details_add_note_button)
    ColoredButton     mAddNote;

    @InjectView(R.id.lead_notes_label)
    TextView          mNotesLabel;

    @InjectView(R.id.note_textview)
    TextView          mNoteTextView;
    @InjectView(R.id.activity_info_userImg)
    CircularPersonView mUserImg;
    @InjectView(R.id.user_name)
    TextView          mUserName;
    @InjectView(R.id.user_position)
    TextView          mUserPosition;
    @InjectView(R.id.user_company)
    TextView          mUserCompany;

    @InjectView(R.id.lead_details_header_layout)
    RelativeLayout    mDetailsHeader;

    @InjectView(R.id.syncing_image_view)
    ImageView         mSyncingImageView;

    /**
     * Stores the id and its type as fragment arguments so they survive recreation; onCreate closes
     * the host activity if either key is missing.
     */
    public static LeadDetailsFragment newInstance(@NonNull final String leadId, @IdType final int idType){
        LeadDetailsFragment fragment = new LeadDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LEAD_ID, leadId);
        args.putInt(ARG_TYPE_ID, idType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True only when the lead has a user with a non-null id equal to userId, so a null userId
     * gives false; this decides whether notes may be edited and which empty-note message is
     * chosen.
     */
    public boolean isUserLeadScanner(@NonNull Lead lead, @NonNull final String userId){
        return (lead.getUser() != null && lead.getUser().getId() != null && StringUtils.equals(lead.getUser().getId(), userId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument key, or a lead id stored as null, shows a toast and finishes the host
        // activity.
        if (getArguments() == null || !getArguments().containsKey(ARG_LEAD_ID) || !getArguments().containsKey(ARG_TYPE_ID)){
            Toast.makeText(mContext,mContext.getString(R.string.no_lead_provided),Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            mLeadId = getArguments().getString(ARG_LEAD_ID);
            mIdType = getArguments().getInt(ARG_TYPE_ID);
            if (mLeadId == null) {
                Toast.makeText(mContext,mContext.getString(R.string.no_lead_provided),Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle("");
        // restartLoader discards any earlier loader with this id, so each activity creation
        // queries the provider again instead of reusing old results.
        getLoaderManager().restartLoader(LEADS_LOADER_ID, null, this);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        mPrimaryColor = UIUtils.getPrimaryColor(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lead_details, container, false);
        // Binds the @InjectView fields; they must be set before the listeners and texts below are
        // applied.
        ButterKnife.inject(this,view);

        // The button and the note card open the same dialog, but each logs its own metric
        // afterwards.
        mAddNote.setData(mContext.getString(R.string.add_note), mPrimaryColor, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotesDialogFragment();
                trackAddEditNoteButtonClick();
            }
        });

        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotesDialogFragment();
                trackEditLeadNoteCardButton();
            }
        });

        mNotesLabel.setText(getResources().getString(R.string.lead_notes_label));

        // Labels and click handlers are set now; the selected button is applied later by
        // refreshViews once the lead loads.
        setupLeadQualificationCard();

        return view;
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void trackFragmentView() {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the URI chosen by id type with the shared leads projection, newest scan first;
        // onLoadFinished reads only the first row, so if several rows match, the most recently
        // scanned one wins.
        return (id == LEADS_LOADER_ID ? new CursorLoader(getActivity(), createUriByIdAndType(mLeadId,mIdType), UtilCursor.ILeadsQuery.PROJECTION, null, null, "lead_scanned_at DESC ") : null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor leaves mLead and the views as they were.
        if (data != null && data.moveToFirst()){
            mLead = new Lead(data);
            refreshViews();
            trackView();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Nullable
    private Uri createUriByIdAndType(@NonNull final String leadId, @IdType final int idType){
        Uri retVal = null;
        if (idType == TYPE_LEAD_ID){
            retVal = LeadsTable.buildLeadForId(leadId);
        } else if (idType == TYPE_TEMP_ID){
            retVal = LeadsTable.buildLeadFortempId(leadId);
        }
        return retVal;
    }


    private void showNotesDialogFragment(){
        // Only the user who scanned the lead may edit its note; anyone else, or a click before the
        // lead has loaded, gets a toast instead.
        if (mLead != null && isUserLeadScanner(mLead, StateManager.getUserId(mContext))){
            // The cast requires the attached context to be a FragmentActivity, which the support
            // fragment manager below needs.
            FragmentActivity activity = (FragmentActivity) mContext;
            NoteDialogFragment noteDialog = NoteDialogFragment.createInstance(mLead);
            noteDialog.setCallback(new NoteDialogFragment.NoteDialogCallback() {
                @Override
                public void onDialogClosed() {
                }

                @Override
                public void noteSubmitted(String note) {
                    // An empty submission is ignored, so the card keeps its previous note.
                    if (StringUtils.isNotEmpty(note)){
                        mLead.setNotes(note);
                        refreshViews();
                    }
                }
            });
            noteDialog.show(activity.getSupportFragmentManager(),"NoteDialogFragment");
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.you_can_only_add_notes_to_your_own_leads), Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshViews(){
        // Needs mLead to be non-null; it is called only from onLoadFinished and the note callback,
        // both after mLead is set.
        if (mLead.hasLinkedUser()){
            setupLinkedUserHeaderView(mLead.getLeadUser());
        } else {
            setupNoLinkedUserHeaderView(mLead);
        }
        if (StringUtils.isNotEmpty(mLead.getNotes())){
            setupNotesView();
        } else{
            setupNoNotesView();
            setupEmptyNoteTextView(mLead);
        }
        // The picker is updated only when the lead has exactly one qualification value inside the
        // enum range; for example {3} selects GOOD, while null, an empty array or {1, 2} leave the
        // buttons unchanged.
        if (mLead.getQualificationValues() != null && mLead.getQualificationValues().length == 1 &&
                mLead.getQualificationValues()[0] < LeadQualificationValue.values().length ) {
            updateLeadQualificationView(LeadQualificationValue.values()[mLead.getQualificationValues()[0]]);
        }
    }

    private void setupNotesView(){
        mCardView.setVisibility(View.VISIBLE);
        mNoteTextView.setText(mLead.getNotes());
        // With a note present the button reads as edit; setupNoNotesView puts the add label back.
        mAddNote.setText(getString(R.string.edit_note));
    }

    private void setupNoNotesView(){
        mAddNote.setText(getString(R.string.add_note));
    }


    /**
     * Chooses the empty-state message according to whether the current user scanned this lead.
     */
    private void setupEmptyNoteTextView(@NonNull final Lead lead){
        String emptyViewMessage =
                (isUserLeadScanner(lead, StateManager.getUserId(mContext)) ?
                        getString(R.string.once_you_add_a_lead_it_will_show_up_here) :
                        getString(R.string.someone_else_scanned_this_lead));
    }

    private void setupLinkedUserHeaderView(@NonNull final LeadUser leadUser){
        // Display name is first name, a space, then last name.
        String fullName = leadUser.getFirstName() + " " + leadUser.getLastName();
        User cPVUser = User.createUserForCircularPersonView(leadUser.getId(), leadUser.getFirstName(), leadUser.getLastName(), leadUser.getImageUrl(), null);
        mUserImg.setUserData(cPVUser, 1, getViewTrackerConstant());
        mUserImg.setCustomMetric(createProfilePicMetricBuilder());
        mUserName.setText(fullName);
        // A blank title hides the position line instead of showing empty text.
        if (StringUtils.isNotBlank(leadUser.getTitle())) {
            mUserPosition.setText(leadUser.getTitle());
        } else {
            mUserPosition.setVisibility(View.GONE);
        }
        mUserCompany.setText(leadUser.getCompany());
        // The syncing indicator is hidden for linked users, whereas the no-linked-user header
        // shows it.
        mSyncingImageView.setVisibility(View.GONE);

        // Tapping the header logs a metric, then opens the profile screen for the linked user's
        // id.
        mDetailsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackViewProfileButtonClick();
                Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(leadUser.getId(), mContext);
                mContext.startActivity(profileIntent);
            }
        });

    }

    /**
     * BAD, NEUTRAL and GOOD each leave exactly one button selected; NONE clears all three.
     */
    private void updateLeadQualificationView(LeadQualificationValue qualValue){
        switch (qualValue){
            case BAD:
                mQualBadButton.setSelected();
                mQualNeutralButton.setUnselected();
                mQualGoodButton.setUnselected();
                break;
            case NEUTRAL:
                mQualBadButton.setUnselected();
                mQualGoodButton.setUnselected();
                mQualNeutralButton.setSelected();
                break;
            case GOOD:
                mQualGoodButton.setSelected();
                mQualNeutralButton.setUnselected();
                mQualBadButton.setUnselected();
                break;
            default:
                mQualGoodButton.setUnselected();
                mQualNeutralButton.setUnselected();
                mQualBadButton.setUnselected();
                break;
        }
    }

    /**
     * Stores a one-element array holding the enum code, marks the lead unsynced, then runs an
     * UPDATE action with it; when the lead has not loaded this does nothing, though the click
     * handler still updates the buttons.
     */
    private void saveLeadQualificationValue(LeadQualificationValue value){
        if(mLead != null) {
            // For example GOOD stores {3}, which refreshViews later maps back to GOOD.
            int[] qualVal = { value.code };
            mLead.setQualificationValues(qualVal);
            mLead.setSynced(false);
            LeadContentProviderAction leadContentProviderAction =new LeadContentProviderAction(getActivity(),
                    LeadContentProviderAction.LeadContentProviderActionOperations.UPDATE);
            leadContentProviderAction.execute(mLead);
        }
    }

    private void setupLeadQualificationCard() {
        mQualBadButton.setText(getResources().getString(R.string.lead_qualification_bad));
        mQualGoodButton.setText(getResources().getString(R.string.lead_qualification_good));
        mQualNeutralButton.setText(getResources().getString(R.string.lead_qualification_neutral));

        mQualLabel.setText(getResources().getString(R.string.lead_qualification_label));

        // Each handler saves the value first and then updates the button selection.
        mQualBadButton.handleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLeadQualificationValue(LeadQualificationValue.BAD);
                updateLeadQualificationView(LeadQualificationValue.BAD);
            }
        });

        mQualGoodButton.handleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLeadQualificationValue(LeadQualificationValue.GOOD);
                updateLeadQualificationView(LeadQualificationValue.GOOD);
            }
        });

        mQualNeutralButton.handleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLeadQualificationValue(LeadQualificationValue.NEUTRAL);
                updateLeadQualificationView(LeadQualificationValue.NEUTRAL);
            }
        });
    }

    /**
     * For a lead without a linked user the header shows a generic gray label, the raw scanned data
     * as position text when present, and hides the company line.
     */
    private void setupNoLinkedUserHeaderView(@NonNull final Lead lead) {
        mUserName.setText(getString(R.string.scanned_lead));
        mUserName.setTextColor(getResources().getColor(R.color.scanned_lead_gray_color));
        mSyncingImageView.setVisibility(View.VISIBLE);

        if (lead.hasScannedData()) {
            mUserPosition.setText(lead.getScannedData());
            mUserPosition.setTextColor(getResources().getColor(R.color.scanned_lead_gray_color));
        }
        mUserCompany.setVisibility(View.GONE);
    }

    /**
     * Runs after each successful load, so mLead is already set when it is read here.
     */
    private void trackView() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier(getViewTrackerConstant());
        addTargetIdAndMetadataToMetric(metricBuilder, mLead).track();
    }

    private MetricBuilder createProfilePicMetricBuilder() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("leadProfilePicButton");
        metricBuilder = addTargetIdAndMetadataToMetric(metricBuilder, mLead);
        metricBuilder.addMetadata("View", getViewTrackerConstant());
        return metricBuilder;
    }

    // Tracks clicks on the note card
    private void trackEditLeadNoteCardButton(){
        if (mLead == null) {
            return;
        }
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .addMetadata("View", getViewTrackerConstant())
                .setIdentifier("editLeadNoteCardButton");
        addTargetIdAndMetadataToMetric(metricBuilder, mLead).track();
    }

    // Tracks clicks on the profile header
    private void trackViewProfileButtonClick(){
        // Reached only from the header listener set in setupLinkedUserHeaderView, which runs after
        // the lead has loaded.
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("leadProfileButton");
        metricBuilder = addTargetIdAndMetadataToMetric(metricBuilder, mLead);
        metricBuilder.addMetadata("View", getViewTrackerConstant());
        metricBuilder.track();
    }

    // Tracks clicks on the add/edit note button
    private void trackAddEditNoteButtonClick(){
        if (mLead == null) {
            return;
        }

        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action");

        // The identifier is chosen by whether the lead already has notes before the dialog opens.
        if(mLead.hasNotes()){
            metricBuilder.setIdentifier("addLeadNoteButton");
        }else{
            metricBuilder.setIdentifier("editlLeadNotebButton");
        }
        metricBuilder.addMetadata("View", getViewTrackerConstant());
        addTargetIdAndMetadataToMetric(metricBuilder, mLead).track();
    }

    @Override
    public String getViewTrackerConstant() {
        return "leadTimeline";
    }

    /**
     * Adds UserId for a linked user, UniqueId when the lead user has a non-blank identifier, and
     * ScannedData when the lead has scanned data and there is no usable linked identifier; for
     * example, a linked user with identifier "abc" gets UserId and UniqueId but no ScannedData,
     * while an unlinked lead with scanned data gets only ScannedData.
     */
    @NonNull
    public static MetricBuilder addTargetIdAndMetadataToMetric(@NonNull final MetricBuilder metricBuilder, @NonNull final Lead lead) {
        if(lead.hasLinkedUser()) {
            metricBuilder.addMetadata("UserId", lead.getLeadUser().getId());
        }
        if ( (lead.getLeadUser() != null && StringUtils.isNotBlank(lead.getLeadUser().getIdentifier()))) {
            metricBuilder.addMetadata("UniqueId", lead.getLeadUser().getIdentifier());
        }
        // The ScannedData condition holds when the lead user is missing, is not linked, or has a
        // blank identifier, and only if scanned data exists.
        if ( (lead.getLeadUser() == null || !lead.hasLinkedUser() || (lead.getLeadUser() != null && StringUtils.isBlank(lead.getLeadUser().getIdentifier()))) && lead.hasScannedData()) {
            metricBuilder.addMetadata("ScannedData", lead.getScannedData());
        }
        return metricBuilder;
    }

}
