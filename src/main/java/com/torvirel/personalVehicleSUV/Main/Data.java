/*
 * Holds one content entry from the content-service reply, filled by
 * CallWebserviceAsyncTask.parseJsonResponse from the JSON keys of the same names, plus two int
 * flags, download and unzip, which that parser sets to 0.
 */
package com.torvirel.personalVehicleSUV.Main;

public class Data {
    /**
     * Fields are package-private, so code in the same package can read or change them without the
     * accessors.
     */
    String InterventionId;
    String ModelCode;
    String BlobName;
    /**
     * The parsed list is sorted by comparing this text as a plain string, so its format decides
     * the order.
     */
    String LastModified;
    String BlobDirectoryPath;
    String BlobURL;
    String BlobContentType;

    /**
     * Starts at 0 for every parsed entry; only the setter changes it.
     */
    int download;
    int unzip;

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public int getUnzip() {
        return unzip;
    }

    public void setUnzip(int unzip) {
        this.unzip = unzip;
    }

    public String getInterventionId() {
        return InterventionId;
    }

    public void setInterventionId(String interventionId) {
        InterventionId = interventionId;
    }

    public String getModelCode() {
        return ModelCode;
    }

    public void setModelCode(String modelCode) {
        ModelCode = modelCode;
    }

    public String getBlobName() {
        return BlobName;
    }

    public void setBlobName(String blobName) {
        BlobName = blobName;
    }

    public String getLastModified() {
        return LastModified;
    }

    public void setLastModified(String lastModified) {
        LastModified = lastModified;
    }

    public String getBlobDirectoryPath() {
        return BlobDirectoryPath;
    }

    public void setBlobDirectoryPath(String blobDirectoryPath) {
        BlobDirectoryPath = blobDirectoryPath;
    }

    public String getBlobURL() {
        return BlobURL;
    }

    public void setBlobURL(String blobURL) {
        BlobURL = blobURL;
    }

    public String getBlobContentType() {
        return BlobContentType;
    }

    public void setBlobContentType(String blobContentType) {
        BlobContentType = blobContentType;
    }

    /**
     * Leaves out download and unzip, so logged output does not show those flags.
     */
    @Override
    public String toString() {
        return "Data{" +
                "InterventionId='" + InterventionId + '\'' +
                ", ModelCode='" + ModelCode + '\'' +
                ", BlobName='" + BlobName + '\'' +
                ", LastModified='" + LastModified + '\'' +
                ", BlobDirectoryPath='" + BlobDirectoryPath + '\'' +
                ", BlobURL='" + BlobURL + '\'' +
                ", BlobContentType='" + BlobContentType + '\'' +
                '}';
    }
}
