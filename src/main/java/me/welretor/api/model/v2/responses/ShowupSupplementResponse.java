package me.welretor.api.model.v2.responses;

import java.util.List;

import me.welretor.model.Showup;

/**
 * Comes with an item's activity feed: the check-ins (show-ups) at that item.
 */
public class ShowupSupplementResponse {
    private List<Showup> showups;

    public List<Showup> getShowups() {
        return showups;
    }
}
