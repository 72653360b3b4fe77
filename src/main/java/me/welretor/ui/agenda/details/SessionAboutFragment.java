/*
 * Builds a session's detail page from the AgendaDTO held in the fragment arguments. onCreateView
 * fills the cards and hides each optional card whose list is null or empty.
 * ContextualButtonManager redraws the contextual button whenever its state may have changed: on
 * resume, after its click callback, and when a background job reports SYNC_COMPLETE over the
 * EventBus. Check-ins arrive separately through onShowupsLoaded, which may run before or after the
 * views exist; showShowups handles both orders. The fragment stays registered with the EventBus
 * from onCreate to onDestroy.
 */
package me.welretor.ui.agenda.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.events.ApiSyncStatus;
import me.welretor.job.JobStatusEvent;
import me.welretor.model.Item;
import me.welretor.model.Showup;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.ItemDetailsWebViewClient;
import me.welretor.ui.agenda.details.view.HorizontalPersonListView;
import me.welretor.ui.cards.AgendaCardView;
import me.welretor.ui.cards.CollapsableAgendaCardView;
import me.welretor.ui.cards.FilesAndLinksCard;
import me.welretor.ui.cards.SessionSpeakerCard;
import me.welretor.ui.notes.NoteCard;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The "About" page of a session: description, time and place, the check-in, bookmark, survey or
 * rating button of the moment, who checked in, the person's note, speakers, sub-sessions and files.
 */
public class SessionAboutFragment extends BaseFragment implements SessionActivityFragment.OnActivityDataLoadedListener,
        ContextualButtonManager.ContextualButtonClickCallback {

    /**
     * Bundle key under which createInstance stores the serialized AgendaDTO and onCreate reads it
     * back.
     */
    private static final String AGENDA_DTO = "agenda_dto";

    private AgendaDTO mAgendaDTO;
    private ContextualButtonManager mContextualButtonManager;
    private ColoredButton mContextualButton;
    private NoteCard mNoteCard;
    private View mShowupsContainer;
    private TextView mShowupsText;
    private HorizontalPersonListView mShowupsFacepile;
    /**
     * Null until onShowupsLoaded runs; showShowups treats null and empty alike and hides the
     * container.
     */
    private List<Showup> mShowups;

    /**
     * Passing the DTO through the arguments Bundle, not a field, lets the system recreate the
     * fragment with the same session, because arguments survive recreation.
     */
    public static SessionAboutFragment createInstance(AgendaDTO agendaDTO) {
        SessionAboutFragment fragment = new SessionAboutFragment();
        Bundle args = new Bundle();
        args.putSerializable(AGENDA_DTO, agendaDTO);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAgendaDTO = (AgendaDTO) getArguments().getSerializable(AGENDA_DTO);
        // Registered here and unregistered in onDestroy, so job events can arrive while no view
        // exists; onEventMainThread therefore checks isAdded and the manager for null.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.session_about_fragment, container, false);
        final Item item = mAgendaDTO.getItem();
        String sessionId = item.getId();

        CollapsableAgendaCardView aboutCard = (CollapsableAgendaCardView) root.findViewById(R.id.session_about_card);
        aboutCard.setItem(item);
        aboutCard.setTitle(item.getName());
        // The period subtitle needs both ends, so with either date missing no subtitle is set.
        // Times are formatted in the event's configured time zone, not the device's.
        if (item.getStartDate() != null && item.getEndDate() != null) {
            aboutCard.setSubTitle(DateUtils.getPeriod(item.getStartDate(), item.getEndDate(),
                    CloudConfigFileManager.getEventConfig(getActivity()).getTimeZone()));
        }
        aboutCard.setLocation(item.getLocation());
        // Hides the location row when the location is null, empty or whitespace only.
        aboutCard.setLocationVisibility(StringUtils.isNotBlank(item.getLocation()));
        final Item parentItem = mAgendaDTO.getParentItem();
        // Only a DTO with a parent gets the parent row; tapping it opens the parent's detail page.
        if (parentItem != null) {
            aboutCard.setParent(parentItem.getName());
            aboutCard.setParentClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(ItemDetailsFragmentActivity.createItemDetailsIntent(parentItem.getId(), getActivity()));
                }
            });
        }
        aboutCard.setBookMarkButtonData(item, R.drawable.add_to_agenda, R.drawable.added_to_agenda);
        aboutCard.setWaitlistStateForItem(item);
        aboutCard.setWebviewClient(new ItemDetailsWebViewClient(getActivity()));
        aboutCard.setWebViewData(item.getDescription());

        mContextualButton = (ColoredButton) root.findViewById(R.id.session_about_contextual_button);
        // The fragment passes itself as callback, so the manager calls showContextualButtonLoading
        // and afterContextualButtonClicked around its work.
        mContextualButtonManager = new ContextualButtonManager(mContextualButton, getActivity(), this);
        mContextualButtonManager.setViewTracking(getViewTrackerConstant());
        mContextualButtonManager.setupContextualButton(mAgendaDTO);

        mShowupsContainer = root.findViewById(R.id.session_about_showups_container);
        mShowupsText = (TextView) root.findViewById(R.id.session_about_showups_text);
        mShowupsFacepile = (HorizontalPersonListView) root.findViewById(R.id.session_about_showups_facepile);
        // Showups may have arrived before this view existed; this draws them, or hides the
        // container while none are known.
        showShowups();

        mNoteCard = (NoteCard) root.findViewById(R.id.session_about_note_card);
        mNoteCard.setup(sessionId, item.getName());

        SessionSpeakerCard speakerCard = (SessionSpeakerCard) root.findViewById(R.id.session_about_speakers_card);
        List<AgendaDTO.ItemLink> speakers = mAgendaDTO.getSpeakers();
        // Every optional card below follows one rule: it is set up when its list is non-null and
        // non-empty, and otherwise removed from layout with GONE.
        if (speakers != null && !speakers.isEmpty()) {
            speakerCard.setup(createSpeakerUsers(speakers), getViewTrackerConstant(), item.getListId(), sessionId);
        } else {
            speakerCard.setVisibility(View.GONE);
        }

        AgendaCardView sessionsCard = (AgendaCardView) root.findViewById(R.id.session_about_sessions_card);
        List<Item> sessions = mAgendaDTO.getSessions();
        if (sessions != null && !sessions.isEmpty()) {
            sessionsCard.setSessions(sessions, sessionId, getViewTrackerConstant(), false);
        } else {
            sessionsCard.setVisibility(View.GONE);
        }

        FilesAndLinksCard filesCard = (FilesAndLinksCard) root.findViewById(R.id.session_about_files_card);
        if (mAgendaDTO.getItemFiles() != null && !mAgendaDTO.getItemFiles().isEmpty()) {
            filesCard.setup(mAgendaDTO.getItemFiles(), sessionId, getViewTrackerConstant(), sessionId);
        } else {
            filesCard.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The note may have been written, and the session checked into, on another screen.
        if (mNoteCard != null) {
            mNoteCard.setup(mAgendaDTO.getItem().getId(), mAgendaDTO.getItem().getName());
        }
        if (mContextualButtonManager != null) {
            mContextualButtonManager.setupContextualButton(mAgendaDTO);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate; without it the bus would keep delivering to,
        // and holding, a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Bookmarks, check-ins and ratings finish in background jobs; the button follows their result.
     */
    public void onEventMainThread(JobStatusEvent jobStatusEvent) {
        // Only completed syncs redraw the button; isAdded skips events that come while the
        // fragment is not attached to its activity.
        if (jobStatusEvent.mApiSyncStatus == ApiSyncStatus.SYNC_COMPLETE && mContextualButtonManager != null && isAdded()) {
            mContextualButtonManager.setupContextualButton(mAgendaDTO);
        }
    }

    @Override
    public void onShowupsLoaded(List<Showup> showups) {
        // Stored first so that, if the view is not built yet, onCreateView draws this list later.
        mShowups = showups;
        showShowups();
    }

    @Override
    public void afterContextualButtonClicked() {
        // The click's work can end after the user left the page; isAdded keeps the button from
        // being redrawn for a detached fragment.
        if (isAdded()) {
            mContextualButton.hideProgress();
            mContextualButtonManager.setupContextualButton(mAgendaDTO);
        }
    }

    @Override
    public void showContextualButtonLoading() {
        mContextualButton.showProgress();
    }

    @Override
    public String getViewTrackerConstant() {
        // Tag handed to the button manager, the facepile and the cards for view tracking.
        return "item";
    }

    private void showShowups() {
        // Null before onCreateView has run; the stored mShowups are drawn from there instead.
        if (mShowupsContainer == null) {
            return;
        }
        if (mShowups == null || mShowups.isEmpty()) {
            mShowupsContainer.setVisibility(View.GONE);
            return;
        }
        mShowupsContainer.setVisibility(View.VISIBLE);
        // The count both selects the plural form and fills the format, e.g. 3 showups pick the
        // plural category and show 3.
        mShowupsText.setText(getResources().getQuantityString(R.plurals.x_checked_in, mShowups.size(), mShowups.size()));
        List<ShowupPerson> people = new ArrayList<>();
        for (Showup showup : mShowups) {
            // Each Showup is wrapped so the facepile sees an ATTENDEE, whose tap opens a profile.
            people.add(new ShowupPerson(showup));
        }
        mShowupsFacepile.bindData(people, getViewTrackerConstant());
    }

    /**
     * The speaker card lists users; a speaker is an item, so the user carries the item id.
     */
    private List<User> createSpeakerUsers(List<AgendaDTO.ItemLink> speakers) {
        List<User> users = new ArrayList<>();
        for (AgendaDTO.ItemLink speaker : speakers) {
            // The speaker's item id goes into the factory call and is then set again as both id
            // and userId.
            User user = User.createUserForCircularPersonView(speaker.getId(), null, null, speaker.getImageUrl(), speaker.getName());
            user.setId(speaker.getId());
            user.setUserId(speaker.getId());
            user.setTitle(speaker.getTitle());
            user.setCompany(speaker.getCompany());
            users.add(user);
        }
        return users;
    }

    /**
     * A person who checked in to the session.
     */
    private static class ShowupPerson implements HorizontalPersonListView.Person {
        private final User mUser;

        ShowupPerson(Showup showup) {
            mUser = showup.getUser();
        }

        @Override
        public String getId() {
            return mUser.getId();
        }

        @Override
        public String getName() {
            // Each part is trimmed and null becomes empty before joining, e.g. a missing last name
            // gives "Ann " with a trailing space, and both missing give one space.
            return StringUtils.trimToEmpty(mUser.getFirstName()) + " " + StringUtils.trimToEmpty(mUser.getLastName());
        }

        @Override
        public String getImageUrl() {
            return mUser.getImageUrl();
        }

        @Override
        public PersonType getPersonType() {
            // Fixed type, so HorizontalPersonListView opens the profile screen for every showup,
            // never an item page.
            return PersonType.ATTENDEE;
        }
    }
}
