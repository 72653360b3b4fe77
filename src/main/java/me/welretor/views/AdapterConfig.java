package me.welretor.views;

/**
 * Settings that list screens hand to their adapter.
 */
public interface AdapterConfig {

    /**
     * The position the list scrolls to when it loads, 0 for the top.
     */
    int getTimeScrollIndex();

    /**
     * Marks the rows as people, whose sections group names by their first letter.
     */
    void setIsUser(boolean isUser);
}
