package me.welretor.ui.user.profilev2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.welretor.model.Badge;
import me.welretor.model.User;
import me.welretor.model.UserGroup;

/**
 * What a profile shows: the person, whom they follow and who follows them, their interest groups,
 * the event's badges and the badges they earned. A model with status 3 found no stored person.
 */
public class ProfileV2ViewModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_DATA = 3;

    public int status;
    public String userId;
    public User user;
    public List<User> following = new ArrayList<>();
    public List<User> followers = new ArrayList<>();
    public List<UserGroup> userGroups = new ArrayList<>();
    public List<Badge> allBadges = new ArrayList<>();
    /**
     * Filled by the profile screen from the server; null until that answer came.
     */
    public List<Badge> acquiredBadges;

    public ProfileV2ViewModel(String userId, int status) {
        this.userId = userId;
        this.status = status;
    }
}
