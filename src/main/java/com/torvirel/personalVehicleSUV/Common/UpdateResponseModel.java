/*
 * Carries the fields of a content update check's answer. Callers fill it through setters, and of
 * its fields only the success flag can be read back through the accessors shown here.
 */
package com.torvirel.personalVehicleSUV.Common;

/**
 * Answer of a content update check.
 */
public class UpdateResponseModel {

    private int messageCode;
    private String message;
    /**
     * Stays false until setSuccessful(true) is called, so a model that was never filled in reads
     * as a failed check.
     */
    private boolean successful;
    private int version;
    private String updateUrl;
    private String description;
    private String folderName;

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
}
