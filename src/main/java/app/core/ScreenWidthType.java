/*
 * Stored names are matched ignoring case, so "wide" and "WIDE" both give WIDE.
 */
package app.core;

/**
 * How wide the screen is, as stored in the settings by its name.
 */
public enum ScreenWidthType {
    UNKNOWN, WIDE, WIDER, WIDEST;

    /**
     * UNKNOWN for a name that is none of these.
     */
    public static ScreenWidthType fromString(String name) {
        for (ScreenWidthType type : values()) {
            // equalsIgnoreCase is false for null, so a null name also ends as UNKNOWN.
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
