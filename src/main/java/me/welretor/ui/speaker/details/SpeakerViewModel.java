package me.welretor.ui.speaker.details;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A speaker (an item of a speakers list) with the ids of the sessions they speak at. The status
 * uses the codes of AgendaDTO: 1 loaded, 2 error, 3 not found.
 */
public class SpeakerViewModel implements Serializable {

    public static final int LOADED = 1, ERROR = 2, NOT_FOUND = 3;

    private int status;
    String id;
    String name;
    String lastName;
    String title;
    String company;
    String imageUrl;
    ArrayList<String> linkedSessions = new ArrayList<>();

    SpeakerViewModel(int status) {
        this.status = status;
    }

    /**
     * "Title, Company", or whichever of the two is not blank.
     */
    public static String createSpeakerTitleText(String title, String company) {
        if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(company)) {
            return title.trim() + ", " + company.trim();
        } else if (StringUtils.isNotBlank(title)) {
            return title.trim();
        } else if (StringUtils.isNotBlank(company)) {
            return company.trim();
        }
        return "";
    }

    public int getStatus() {
        return status;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<String> getLinkedSession() {
        return linkedSessions;
    }

    /**
     * The item name is the speaker's full name, as the speaker lists show it.
     */
    public String createSpeakerDisplayName() {
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        return StringUtils.trimToEmpty(lastName);
    }

    public String createSpeakerTitleText() {
        return createSpeakerTitleText(title, company);
    }
}
