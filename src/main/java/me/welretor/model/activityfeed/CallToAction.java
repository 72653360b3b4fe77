package me.welretor.model.activityfeed;

import java.io.Serializable;

/**
 * The button of a promoted post: its title and the route it opens.
 */
public class CallToAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String route;
    private boolean hasCurrentUserPerformedAction;

    public String getTitle() {
        return title;
    }

    public String getRoute() {
        return route;
    }

    public boolean isHasCurrentUserPerformedAction() {
        return hasCurrentUserPerformedAction;
    }
}
