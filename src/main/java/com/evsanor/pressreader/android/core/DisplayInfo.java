package com.evsanor.pressreader.android.core;

/**
 * Holds display texts that are formed on the client side.
 */
public class DisplayInfo {

    /**
     * Formatted name, formed from two parts separated by a space
     */
    private String displayName;

    /**
     * default constructor
     */
    public DisplayInfo() {
    }

    /**
     * Stores a customized display name
     */
    public void formatDisplayName(String firstName, String lastName) {
        // Joined with one space and trimmed, so a missing part leaves no stray space: ("First",
        // null) gives "First"; both null gives "", never null.
        displayName = String.format(
                "%s %s",
                firstName != null ? firstName : "",
                lastName != null ? lastName : "").trim();
    }

    /**
     * Customized label.
     */
    private String label;

    /**
     * Customized subtitle.
     */
    private String subtitle;

    /**
     * Customized detail text.
     */
    private String detail;

    private String footer;

    /**
     * Returns customized display name
     */
    public String getDisplayName() {
        // Null until formatDisplayName has run.
        return displayName;
    }

    /**
     * Returns customized label
     */
    public String getLabel() {
        // Label, subtitle and footer stay null until their setters run.
        return label;
    }

    /**
     * Returns customized subtitle
     */
    public String getSubtitle() {
        return subtitle;
    }


    public String getFooter() {
        return footer;
    }

    /**
     * Stores customized label.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Stores customized subtitle.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Stores customized detail text.
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
