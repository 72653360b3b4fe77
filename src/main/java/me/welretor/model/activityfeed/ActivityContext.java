package me.welretor.model.activityfeed;

import java.io.Serializable;

import me.welretor.ui.agenda.UpcomingSessions;

/**
 * What an activity card shows besides its target, such as the upcoming favorite session.
 */
public class ActivityContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private UpcomingSessions favorite;

    public UpcomingSessions getFavorite() {
        return favorite;
    }
}
