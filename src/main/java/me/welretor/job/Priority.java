package me.welretor.job;

/**
 * Job priorities; a higher one runs first.
 */
public class Priority {
    public static final int LOW = 0;
    public static final int MID = 500;
    public static final int HIGH = 1000;

    private Priority() {
    }
}
