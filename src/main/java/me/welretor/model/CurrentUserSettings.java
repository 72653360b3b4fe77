/*
 * Holds two independent on/off preferences about followers, each with a getter and a setter; no
 * method links the two, and a new instance starts with both false because boolean fields default
 * to false.
 */
package me.welretor.model;

import java.io.Serializable;

/**
 * The current user's notification settings towards followers.
 */
public class CurrentUserSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean receiveFromFollowers;
    private boolean sendToFollowers;

    public boolean isReceiveFromFollowers() {
        return receiveFromFollowers;
    }

    public void setReceiveFromFollowers(boolean receiveFromFollowers) {
        this.receiveFromFollowers = receiveFromFollowers;
    }

    public boolean isSendToFollowers() {
        return sendToFollowers;
    }

    public void setSendToFollowers(boolean sendToFollowers) {
        this.sendToFollowers = sendToFollowers;
    }
}
