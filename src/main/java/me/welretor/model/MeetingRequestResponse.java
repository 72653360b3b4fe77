package me.welretor.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The free meeting times of the requested user.
 */
public class MeetingRequestResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Date> value;

    public List<Date> getValue() {
        return value;
    }
}
