/*
 * Wraps one agenda row, which is a session item, a meeting, or a day header, and records which of
 * the three it is in type. Each constructor sets type and fills only the fields that kind of row
 * uses, copying start and end dates into the row's own fields. compareTo orders rows by startDate,
 * and puts a day header ahead of other rows that start at the same instant.
 */
package me.welretor.ui.agenda;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import me.welretor.db.spec.Meeting;
import me.welretor.model.Item;
import me.welretor.model.MeetingModel;

public class AgendaViewModel implements Serializable, Comparable<AgendaViewModel> {
    /**
     * Row-kind codes stored in type; MyAgendaAdapter reads DATE_TYPE to pick the header layout.
     */
    protected final static int AGENDA_TYPE = 0;
    protected final static int DATE_TYPE = 1;
    protected final static int MEETING_TYPE = 2;

    String dayString;
    Item item;
    MeetingModel meeting;
    int type;
    Date startDate;
    Date endDate;
    int microSessionsCount;


    /**
     * Reads the cursor's current row, so the caller must position the cursor first; columns 6 and
     * 7 hold epoch milliseconds.
     */
    public AgendaViewModel(Cursor cur){
        type = AGENDA_TYPE;
        Item i = new Item();
        item = i;
        // Column indexes of the agenda query
        item.setId(cur.getString(1));
        item.setName(cur.getString(3));
        item.setDescription(cur.getString(4));
        item.setLocation(cur.getString(8));
        item.setColors(cur.getString(10));
        item.setStartDate(new Date(cur.getLong(6)));
        item.setEndDate(new Date(cur.getLong(7)));
        item.setParentItemId(cur.getString(12));

        // Copies the item's dates into the row fields, because compareTo sorts on startDate and
        // not on the item.
        startDate = item.getStartDate();
        endDate = item.getEndDate();
    }

    /**
     * Meeting rows leave item null; the adapter relies on that to give them the plain card layout.
     */
    public AgendaViewModel(Meeting m){
        type = MEETING_TYPE;
        meeting = new MeetingModel(m);
        startDate = new Date(m.getStartTime());
        endDate = new Date(m.getEndTime());
    }

    public AgendaViewModel(Item i){
        type = AGENDA_TYPE;
        item = i;
    }

    /**
     * Builds a day header with zero length: end equals start, and dayString carries the label to
     * show.
     */
    public AgendaViewModel(long startDate, String dayString){
        type = DATE_TYPE;
        item = new Item();
        item.setStartDate(new Date(startDate));
        item.setEndDate(item.getStartDate());
        this.dayString = dayString;
        this.startDate = item.getStartDate();
        this.endDate = item.getEndDate();
    }

    public Item getItem(){
        return item;
    }

    public MeetingModel getMeeting(){
        return meeting;
    }

    public Date getStartDate(){
        return startDate;
    }

    @Override
    public int compareTo(AgendaViewModel anotherAgendaViewModel) {
        int returnValue = 1;//negative for first object is listed first.

        // On equal start times a day header comes before sessions and meetings; every other tie
        // returns 0, so such rows keep their existing relative order.
        if(this.startDate.equals(anotherAgendaViewModel.startDate)){
            if(this.type == DATE_TYPE && (anotherAgendaViewModel.type == AGENDA_TYPE || anotherAgendaViewModel.type == MEETING_TYPE))
                returnValue = -1;
            else if(anotherAgendaViewModel.type == DATE_TYPE && (this.type == AGENDA_TYPE || this.type == MEETING_TYPE))
                returnValue = 1;
            else
                returnValue = 0;
        }else{
            // Example: a row at 9:00 compared with one at 10:00 gives a negative value, so the
            // 9:00 row is listed first.
            returnValue = this.startDate.compareTo(anotherAgendaViewModel.startDate);
        }

        return returnValue;
    }



}
