package me.welretor.offline;

/**
 * A queue of objects kept on the device until they reach the server.
 */
public interface PerisitantTask<T> {

    /**
     * The next object to send, or null when none is waiting.
     */
    T peek();
}
