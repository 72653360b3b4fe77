package me.welretor.model;

import java.io.Serializable;

/**
 * Whether notifications are sent to and received from followers.
 */
public class NotificationSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean send;
    private boolean receive;

    public boolean isSend() {
        return send;
    }

    public boolean isReceive() {
        return receive;
    }
}
