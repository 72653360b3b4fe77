package me.welretor.model;

/**
 * The server's answer to the current user answering a poll.
 */
public class SinglePollResponse extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String pollId;
    private String optionId;
}
