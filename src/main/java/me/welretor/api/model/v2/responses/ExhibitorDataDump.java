package me.welretor.api.model.v2.responses;

import java.util.List;

import me.welretor.model.ExhibitorPortalMapping;

/**
 * The exhibitor API's dump: the exhibitor portal of each exhibitor item.
 */
public class ExhibitorDataDump {
    private List<ExhibitorPortalMapping> exhibitorPortalMappings;

    public List<ExhibitorPortalMapping> getExhibitorPortalMappings() {
        return exhibitorPortalMappings;
    }
}
