package me.welretor.cache;

/**
 * What the current user did in the event, kept in memory for the screens.
 */
public interface UserContextCache {

    void storePollAnswer(String pollId, String optionId);

    /**
     * The option the user picked in the poll, or null.
     */
    String getPollAnswerOptionId(String pollId);

    boolean hasAnsweredPoll(String pollId);
}
