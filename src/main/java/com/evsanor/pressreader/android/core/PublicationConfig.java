package com.evsanor.pressreader.android.core;

/**
 * Adds service, preview, version and schedule settings to IssueInfo.
 */
public interface PublicationConfig extends IssueInfo {
    String getServiceName();

    int getPreviewWidth();

    int getPreviewHeight();

    String getPreviewUrl();

    String getExpungeVersion();

    int getIssueVersion();

    String getSchedule();

    boolean hasSupplements();

    boolean getEnableSmart();

    boolean isRadioSupported();
}
