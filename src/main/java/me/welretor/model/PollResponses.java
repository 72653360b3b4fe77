package me.welretor.model;

import java.io.Serializable;
import java.util.List;

/**
 * The answers given to a poll so far: the total and the count of each option.
 */
public class PollResponses implements Serializable {

    private static final long serialVersionUID = 1L;

    private int count;
    private List<PollResponseOption> options;

    public int getCount() {
        return count;
    }

    public List<PollResponseOption> getOptions() {
        return options;
    }

    public static class PollResponseOption implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        private int count;

        public String getId() {
            return id;
        }

        public int getCount() {
            return count;
        }
    }
}
