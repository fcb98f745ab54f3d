package uk.brinerix.template.models.dto;


/**
 * Kinds of list a details screen shows.
 */
public enum ChannelDataType {
    SEASONS("seasons"),
    EPISODES("episodes");

    private final String value;

    ChannelDataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
