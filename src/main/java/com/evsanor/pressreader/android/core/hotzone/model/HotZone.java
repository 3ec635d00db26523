/*
 * Hot zone state, either parsed from SAX XML attributes or built from a sponsorship code alone.
 * The attribute constructor maps the raw sponsorship value to an internal code, reads the text
 * fields, notification flag and expiration, and substitutes "0" for a missing or empty id. equals
 * compares sponsorship, the notification flag and the id, treating a null id and an empty id as
 * the same.
 */
package com.evsanor.pressreader.android.core.hotzone.model;

import android.text.TextUtils;

import org.xml.sax.Attributes;

public class HotZone {
    public String currentCountry;
    public String hotZoneId;

    public String hotZoneName;
    public String message;

    public int sponsorship;
    public String industry;
    public long radiantExpiration;
    public boolean notificationEnabled = true;

    public HotZone(int sponsorsip) {
        this.sponsorship = sponsorsip;
    }

    /**
     * True only for internal code 1. Codes 2 and 4 count as active but not sponsored.
     */
    public boolean isSponsored() {
        return sponsorship == 1;
    }

    /**
     * The device is in a hot zone: sponsorship 0 means none (the floating button hides then too).
     */
    public boolean isActive() {
        return sponsorship != 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || HotZone.class != other.getClass()) {
            return false;
        }

        HotZone that = (HotZone) other;

        if (sponsorship != that.sponsorship) return false;
        if (notificationEnabled != that.notificationEnabled) return false;

        // Null and empty ids both become "", so a zone with id null equals one with id "" when the
        // other compared fields match.
        String thisHotZoneId = TextUtils.isEmpty(hotZoneId) ? "" : hotZoneId;

        return thisHotZoneId.equals(TextUtils.isEmpty(that.hotZoneId) ? "" : that.hotZoneId);
    }

    @Override
    public int hashCode() {
        int result = hotZoneId.hashCode();
        result = 31 * result + sponsorship;
        result = 31 * result + (notificationEnabled ? 1 : 0);
        return result;
    }

    public HotZone(Attributes attributes) {
        // Integer.parseInt throws NumberFormatException when the attribute is missing or not
        // numeric, and construction fails.
        int sponsorsipValue = Integer.parseInt(attributes.getValue("sponsorship"));
        {
            // Raw 2 and 3 both become 4 and raw 4 becomes 2. Any other value leaves sponsorship at
            // its default 0, which makes the zone inactive.
            switch (sponsorsipValue) {
                case 0:
                    sponsorship = 0;
                    break;
                case 1:
                    sponsorship = 1;
                    break;
                case 2:
                    sponsorship = 4;
                    break;
                case 3:
                    sponsorship = 4;
                    break;
                case 4:
                    sponsorship = 2;
                    break;
                default:
                    break;
            }
        }
        currentCountry = attributes.getValue("current-country");
        hotZoneName = attributes.getValue("hotzone-name");
        industry = attributes.getValue("hotzone-industry");
        message = attributes.getValue("hotzone-message");
        hotZoneId = attributes.getValue("hotzone-id");

        // Only the exact string "0" disables notifications. A missing attribute keeps them
        // enabled.
        notificationEnabled = ! "0".equals( attributes.getValue("notification-enabled") );

        // A missing or unparsable expiration is swallowed and leaves radiantExpiration at 0.
        try {
            radiantExpiration = Long.parseLong(attributes.getValue("radiant-expiration"));
        } catch (Exception ignored) {
        }

        // A missing or empty id is replaced with "0", so zones built here always carry a non-empty
        // id.
        if(TextUtils.isEmpty(hotZoneId)) {
            hotZoneId = "0";
        }
    }
}
