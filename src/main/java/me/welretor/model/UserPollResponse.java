package me.welretor.model;

/**
 * The option the current user picked in a poll.
 */
public class UserPollResponse extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String pollId;
    private String optionId;

    public String getPollId() {
        return pollId;
    }

    public String getOptionId() {
        return optionId;
    }
}
