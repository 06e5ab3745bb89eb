/*
 * Holds one release record from the self-update reply, one field per JSON key that
 * CallselfUpdateWebserviceAsyncTask reads, such as VERSION_CODE into vERSIONCODE and DOWNLOADLINK
 * into dOWNLOADLINK.
 */
package com.torvirel.personalVehicleSUV.Main;

/**
 * Model class
 */
public class SelfUpdateResponse {

    private String pACKAGENAME;
    /**
     * Stored as a double because the parser reads it with getDouble, so a JSON 12 arrives as 12.0
     * and whole numbers still compare exactly.
     */
    private double vERSIONCODE;
    /**
     * Filled with getBoolean, which accepts JSON true/false or the strings "true" and "false".
     */
    private boolean fORCEUPDATE;
    /**
     * Kept as the raw text from the reply; nothing here parses it into a date.
     */
    private String rELEASEDATE;
    private String dOWNLOADLINK;
    private int rELEASENO;
    private String sTATUS;

    private boolean bETA;
    /**
     * Raw string from PRE_VER_VALIDITY, stored without interpretation.
     */
    private String pREVERVALIDITY;

    public void setSTATUS(String sTATUS) {
        this.sTATUS = sTATUS;
    }

    public String getSTATUS() {
        return sTATUS;
    }

    public void setRELEASEDATE(String rELEASEDATE) {
        this.rELEASEDATE = rELEASEDATE;
    }

    public String getRELEASEDATE() {
        return rELEASEDATE;
    }

    public void setFORCEUPDATE(boolean fORCEUPDATE) {
        this.fORCEUPDATE = fORCEUPDATE;
    }

    public boolean isFORCEUPDATE() {
        return fORCEUPDATE;
    }

    public void setRELEASENO(int rELEASENO) {
        this.rELEASENO = rELEASENO;
    }

    public int getRELEASENO() {
        return rELEASENO;
    }

    public void setDOWNLOADLINK(String dOWNLOADLINK) {
        this.dOWNLOADLINK = dOWNLOADLINK;
    }

    public String getDOWNLOADLINK() {
        return dOWNLOADLINK;
    }

    public void setPACKAGENAME(String pACKAGENAME) {
        this.pACKAGENAME = pACKAGENAME;
    }

    public String getPACKAGENAME() {
        return pACKAGENAME;
    }

    public void setVERSIONCODE(double vERSIONCODE) {
        this.vERSIONCODE = vERSIONCODE;
    }

    public double getVERSIONCODE() {
        return vERSIONCODE;
    }

    public void setPREVERVALIDITY(String pREVERVALIDITY) {
        this.pREVERVALIDITY = pREVERVALIDITY;
    }

    public String getPREVERVALIDITY() {
        return pREVERVALIDITY;
    }

    public void setBETA(boolean bETA) {
        this.bETA = bETA;
    }

    public boolean isBETA() {
        return bETA;
    }
}
