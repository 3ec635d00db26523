/*
 * Base for bundle responses: code, status and message are filled through setters, and success is
 * derived from the subclass's getMessage.
 */
package com.evsanor.pressreader.android.core.catalog.bundles;

public abstract class BundleResponse {

    protected String code;
    protected String status;
    protected String message;

    public abstract String getMessage();

    public String getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Case-insensitive substring test: "OK: done" and "status ok: 3" both count as success, "OK"
     * alone does not; a null message makes toLowerCase throw.
     */
    public boolean isSuccess() {
        return getMessage().toLowerCase().contains("ok:");
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
