/*
 * Loads one agenda item and its related records from a content provider on a background task and
 * hands the assembled AgendaDTO to the Loader framework. onStartLoading re-delivers any cached
 * result, and it starts a load only when nothing is cached or content has changed. onForceLoad
 * runs LoadAgendaTask on the serial executor. The task queries the item first and then fills in
 * sessions, relationships, files, poll presence, surveys and an optional parent, each keyed on the
 * item id. Lookup failures come back as status-coded AgendaDTOs rather than exceptions.
 * onPostExecute caches the result, watches the URI when the status is 1, and delivers it, while
 * onReset stops watching and marks the loader destroyed.
 */
package me.welretor.ui.agenda.details;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.PollTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.model.Item;
import me.welretor.model.ItemFile;
import me.welretor.model.Survey;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.poll.PollViewModelList;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class AgendaLoader extends Loader<AgendaDTO> {

    /**
     * Serves two purposes: it is the URI queried for the item and the URI the content observer
     * watches, and it is fixed for the loader's life.
     */
    private final Uri mRequestedUri;
    /**
     * Holds the last result that was delivered; onStartLoading hands it back without a new query,
     * and onReset clears it.
     */
    private AgendaDTO mAgendaDTO;
    /**
     * Loader.ForceLoadContentObserver reports changes through onContentChanged, which reloads
     * while started and otherwise records the change for takeContentChanged.
     */
    private ForceLoadContentObserver mObserver;
    /**
     * Only onReset sets this and nothing here clears it, so a task finishing after a reset drops
     * its result instead of delivering into a reset loader.
     */
    private boolean mIsDestroyed = false;

    public AgendaLoader(final Context context, final Uri lookupUri) {
        super(context);
        mRequestedUri = lookupUri;
    }

    @Override
    protected void onStartLoading() {
        if (mAgendaDTO != null) {
            deliverResult(mAgendaDTO);
        }

        // Example: with a cached DTO and a change recorded while stopped, the stale DTO is
        // delivered first and then a fresh load starts.
        if (takeContentChanged() || mAgendaDTO == null) {
            forceLoad();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onForceLoad() {
        super.onForceLoad();

        LoadAgendaTask task = new LoadAgendaTask();
        // SERIAL_EXECUTOR runs tasks one after another process-wide, so repeated force loads queue
        // up rather than overlap; each queued task still delivers its own result.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ((Void[]) null));

    }

    @Override
    protected void onReset() {
        // Unregistering first means no change notification can start a load after the cache is
        // cleared.
        unRegisterObserver();
        mAgendaDTO = null;
        mIsDestroyed = true;
    }

    private void unRegisterObserver() {
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    private final class LoadAgendaTask extends AsyncTask<Void, Void, AgendaDTO> {

        @Override
        protected AgendaDTO doInBackground(Void... arg0) {
            // Stays null if loading throws; onPostExecute ignores a null result, so nothing is
            // delivered for that run.
            AgendaDTO agendaDTO = null;
            try {
                agendaDTO = loadAgendaEntity(getContext().getContentResolver());
            } catch (Exception ex)
            {
                DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
            }

            return agendaDTO;
        }

        @Override
        protected void onPostExecute(AgendaDTO agendaDTO) {
            // Dropping the old registration before possibly adding a new one keeps at most one
            // registration; a null result or a status other than 1 leaves the URI unwatched.
            unRegisterObserver();

            if (!mIsDestroyed && agendaDTO != null) {
                mAgendaDTO = agendaDTO;

                // status 1: item was found, watch it for changes
                if (mAgendaDTO.getQueryStatus()==1)
                {
                    if (mObserver==null) {
                        mObserver = new ForceLoadContentObserver();
                    }
                    // notifyForDescendants is true, so changes to URIs beneath the requested one
                    // also trigger a reload.
                    getContext().getContentResolver().registerContentObserver(mRequestedUri, true, mObserver);
                }
                deliverResult(mAgendaDTO);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            unRegisterObserver();
            cancel(true);
        }

        private AgendaDTO loadAgendaEntity(ContentResolver resolver) {
            AgendaDTO result;
            Cursor c = resolver.query(mRequestedUri, UtilCursor.IItemsQuery.PROJECTION, null, null, null);
            if (c == null)
            {
                DDLog.e("DD","cursor is null");
                // Status 3 covers both a null cursor and a cursor with no rows.
                result =  new AgendaDTO(3, mRequestedUri);
            }
            else {
                try {
                    if (!c.moveToFirst())
                    {
                        DDLog.e("DD","cursor is empty");
                        result =  new AgendaDTO(3, mRequestedUri);
                    }
                    else {
                        // The main item must be read first because every sub-loader below builds
                        // its query URI from its id.
                        result = new AgendaDTO();
                         result.setItem(new Item(c, false)) ;
                        loadAgendaSessions(result, resolver);
                        loadAgendaRelationships(result, resolver);
                        loadAgendaFiles(result, resolver);
                        loadPollExists(result, resolver);
                        loadSurveys(result,resolver);
                        // The parent is looked up only when a parent id is present; if that fails,
                        // the error is logged and the parent stays unset without changing the
                        // result's status.
                        if (!StringUtils.isEmpty(result.getItem().getParentItemId()))
                        {
                            Cursor parentCursor = null;
                            try {
                                Uri parentItemUri = ItemTable.buildItemUri(result.getItem().getParentItemId());
                                parentCursor = resolver.query(parentItemUri, UtilCursor.IItemsQuery.PROJECTION, null, null, null);
                                if (parentCursor != null && parentCursor.moveToFirst())
                                {
                                    Item parentItem = new Item(parentCursor, false);
                                    result.setParentItem(parentItem);
                                }

                            } catch (Exception ex)
                            {
                                DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
                            }
                            finally{
                                if (parentCursor != null) {
                                    parentCursor.close();
                                }
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
                    // The sub-loaders catch their own errors, so this mainly catches failures
                    // reading the main row; status 2 discards any partial result.
                    result =  new AgendaDTO(2, mRequestedUri);
                }
                finally {

                    // The main cursor is closed on every path, including after the status-2
                    // replacement.
                    c.close();
                }
            }

            return result;
        }

        private void loadAgendaRelationships(AgendaDTO result, ContentResolver resolver) {
            // Relationships are found with this item as their source; each row's type decides
            // which list it joins.
            Uri speakerExhibitorLookupUri = ItemRelationshipTable.createByItemRelationshipSource(result.getItem().getId());
            Cursor speakersExhibitorsCursor = resolver.query(speakerExhibitorLookupUri,UtilCursor.IItemRelationshipQuery.PROJECTION,null,null,null);
            if (speakersExhibitorsCursor != null) {
                try {
                    List<AgendaDTO.ItemLink>    speakers =  new ArrayList<AgendaDTO.ItemLink>();
                    List<AgendaDTO.ItemLink>    exhibitors =  new ArrayList<AgendaDTO.ItemLink>();
                    while (speakersExhibitorsCursor.moveToNext()) {
                        AgendaDTO.ItemLink relationship = new AgendaDTO.ItemLink(speakersExhibitorsCursor);
                        // Types are compared case-insensitively, and any other type is skipped; a
                        // null type throws, which the catch logs, leaving both lists unset.
                        if (relationship.itemRelationshipType.equalsIgnoreCase("SessionToExhibitor"))
                        {
                            exhibitors.add(relationship);
                        }
                        else  if (relationship.itemRelationshipType.equalsIgnoreCase("SessionToSpeaker"))
                        {
                            speakers.add(relationship);
                        }
                    }
                    // Both lists are set only after the whole cursor is read, so a failure partway
                    // leaves speakers and exhibitors untouched.
                    result.setExhibitors(exhibitors);
                    result.setSpeakers(speakers);
                } catch (Exception ex)
                {
                    DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
                }
                finally {
                    if (speakersExhibitorsCursor != null) {
                        speakersExhibitorsCursor.close();
                    }
                }
            }
        }

        private void loadAgendaFiles(AgendaDTO result, ContentResolver resolver) {
            // One ItemFile is built per row in cursor order; a null cursor leaves the files unset.
            Cursor filesCursor = resolver.query( ItemFileTable.buildByItemId(result.getItem().getId()), UtilCursor.IItemFileQuery.PROJECTION,null,null,null );
            if (filesCursor != null) {
                try {
                    List<ItemFile>      itemFiles =  new ArrayList<ItemFile>();
                    while (filesCursor.moveToNext()) {
                        ItemFile itemFile = new ItemFile(filesCursor);
                        itemFiles.add(itemFile);
                    }
                    result.setItemFiles(itemFiles);
                } catch (Exception ex)
                {
                    DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
                }
                finally {
                    if (filesCursor != null) {
                        filesCursor.close();
                    }
                }
            }
        }

        private void loadAgendaSessions(AgendaDTO result, ContentResolver resolver) {
            // The case expression yields 1 for a missing start date, so undated sessions sort
            // last; for example, starts at 9:00, none, and 10:00 come out as 9:00, 10:00, none,
            // with ties broken by end date and then by localized name.
            Cursor sessionsCursor = resolver.query(ItemTable.buildAgendaByParentId(result.getItem().getId()), UtilCursor.IAgendaQuery.PROJECTION, null, null,
                    "case when start_date is  null then 1 else 0 end , start_date , end_date , items.name COLLATE LOCALIZED");
            if (sessionsCursor != null) {
                try {
                    List<Item> sessions =  new ArrayList<Item>();
                    while (sessionsCursor.moveToNext()) {
                        Item session = new Item(sessionsCursor,true);
                        sessions.add(session);
                    }
                    result.setSessions(sessions);
                } catch (Exception ex)
                {
                    DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
                }
                finally {
                    if (sessionsCursor != null) {
                        sessionsCursor.close();
                    }
                }
            }
        }

        private void loadPollExists(AgendaDTO result, ContentResolver resolver) {
            // Only the row count is used; no poll rows are read.
            Cursor pollCursor = resolver.query(PollTable.buildPollForItemIdUri(result.getItem().getId()), PollViewModelList.PollQuery.PROJECTION, null, null, null);
            try {
                if (pollCursor == null)
                {
                     result.setHasPolls(false);
                }
                else {
                     // Any row at all counts as having polls, and an exception from the count
                     // leaves the flag unset.
                     result.setHasPolls(pollCursor.getCount() > 0);
                }
             }
            catch (Exception ex)
            {
                DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
            }
            finally {
                if (pollCursor != null) {
                    pollCursor.close();
                }
            }
        }

        private void loadSurveys(AgendaDTO result, ContentResolver resolver) {
            Cursor  surveysCursor = resolver.query(SurveyTable.buildSurveysForItemIdUri(result.getItem().getId()), UtilCursor.ISurveysQuery.PROJECTION, null, null, null);
            if (surveysCursor == null)
            {
                // A null survey cursor is logged and the surveys are left unset, whereas the other
                // sub-loaders skip a null cursor silently.
                DDLog.e(LogUtils.getTag(AgendaLoader.class),"surveys cursor is null");
            }
            else {
                try {
                    List<Survey>surveys =  new ArrayList<Survey>();

                    while (surveysCursor.moveToNext()) {
                        Survey  survey =  new Survey(surveysCursor);
                        surveys.add(survey);
                    }
                    // Surveys are set only after every row converts, so one bad row leaves the
                    // whole list unset.
                    result.setSurveys(surveys);
                } catch (Exception ex)
                {
                    DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
                }
                finally {
                    surveysCursor.close();
                }
            }
        }
    }
}
