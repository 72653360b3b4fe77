package me.welretor.model;

import java.util.Date;

/**
 * The server's record of a session attendance scan, with the user it matched, if any.
 */
public class AttendeeScan extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String scanId;
    private User scannedUser;
    private Date created;

    public String getScanId() {
        return scanId;
    }

    public User getScannedUser() {
        return scannedUser;
    }

    public Date getCreated() {
        return created;
    }
}
