/*
 * Plain mutable holder of three public strings, with no behavior.
 */
package com.evsanor.pressreader.android.core.hotzone.model;

public class HotZoneText {
    public String title;
    public String subtitle;
    public String detail;
}
