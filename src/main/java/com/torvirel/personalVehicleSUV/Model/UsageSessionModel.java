/*
 * Holds one stored usage record: its integer id, used to delete that row later, and the raw JSON
 * text read from the table.
 */
package com.torvirel.personalVehicleSUV.Model;

public class UsageSessionModel {
    
    int usageId;
    String usageString;
    
    public int getUsageId() {
        return usageId;
    }
    
    public void setUsageId(int usageId) {
        this.usageId = usageId;
    }
    
    public String getUsageString() {
        return usageString;
    }
    
    public void setUsageString(String usageString) {
        this.usageString = usageString;
    }
}
