/*
 * Holds an error string and a list of Data records, each a plain field set and read through its
 * getter and setter.
 */
package com.torvirel.personalVehicleSUV.Model;

import java.util.ArrayList;

public class ContentResponseModel {
    String Error;
    ArrayList<Data> Data;
    
    public String getError() {
        return Error;
    }
    
    public void setError(String error) {
        Error = error;
    }
    
    public ArrayList<Data> getData() {
        return Data;
    }
    
    public void setData(ArrayList<Data> data) {
        Data = data;
    }
}
