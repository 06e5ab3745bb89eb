/*
 * Declares the callbacks that report POST answers, customer activity with its usage id, toast text
 * and errors.
 */
package com.torvirel.personalVehicleSUV.Connection;

public class ConnectionClassScrap {

    public interface ConnectionPostResponse {
        void connectionResponse(String response);

        void customerActivityResponse(String response, int usageId);

        void showToastMsg(String msg);

        void onError(String description);
    }
}
