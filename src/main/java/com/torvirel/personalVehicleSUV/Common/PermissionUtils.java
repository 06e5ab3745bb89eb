/*
 * Declares a granted or denied callback pair for permission outcomes.
 */
package com.torvirel.personalVehicleSUV.Common;

public class PermissionUtils {

    public interface MPermissionHandler {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
