/*
 * Plain holder for one content blob's descriptive fields: intervention id, model code, blob name,
 * last-modified value, directory path, URL and content type. All are kept as strings with no
 * parsing or checks, so a value comes back exactly as it was set, including null.
 * ContentResponseModel carries a list of these records next to its error string.
 */
package com.torvirel.personalVehicleSUV.Model;

/**
 * Fields are package-private and are set either directly within the package or through the
 * setters, which assign the value unchanged.
 */
public class Data {
    String InterventionId;
    String ModelCode;
    String BlobName;
    String LastModified;
    String BlobDirectoryPath;
    String BlobURL;
    String BlobContentType;
    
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
    
}
