package me.welretor.model;

/**
 * A follow relation between the current user and another user.
 */
public class FollowLink extends BaseModel {

    private static final long serialVersionUID = 1L;

    private User user;

    public User getUser() {
        return user;
    }
}
