/*
 * Shows a splash screen, waits two seconds, then asks the server for the latest app version
 * through CallselfUpdateWebserviceAsyncTask. The reply comes back through onJSONParse or
 * onNoUpdate. If the server's version code is not above this build's VERSION_CODE, or no update is
 * reported, MainActivity starts and the splash closes; otherwise a non-cancelable dialog sends the
 * user to the store listing.
 */
package com.torvirel.personalVehicleSUV.Activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torvirel.personalVehicleSUV.BuildConfig;
import com.torvirel.personalVehicleSUV.Common.PermissionUtils;
import com.torvirel.personalVehicleSUV.Main.CallselfUpdateWebserviceAsyncTask;
import com.torvirel.personalVehicleSUV.Main.SelfUpdateResponse;
import com.torvirel.personalVehicleSUV.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements PermissionUtils.MPermissionHandler, CallselfUpdateWebserviceAsyncTask.PostUpdateUrl {
    Timer timer;
    String Login_response = "";
    private FirebaseCrashlytics crashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        crashlytics = FirebaseCrashlytics.getInstance();
        splashLoader();
    }

    private void splashLoader() {
        // Cancelling any earlier timer means that calling this again, as onPermissionGranted does,
        // leaves only one version check pending.
        if (this.timer != null) this.timer.cancel();
        final Timer timer = this.timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
              // Runs on the timer's own thread after the delay, and cancelling the timer after
              // this one run stops that thread.
              new CallselfUpdateWebserviceAsyncTask(SplashActivity.this,SplashActivity.this).execute();
              timer.cancel();
            }

        }, 2000);
    }


    @Override
    public void onPermissionGranted() {
        splashLoader();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {

            //Checking the request code of our request
            switch (requestCode) {
                // 123 is the request code handled here, and any other code goes to the default
                // handling.
                case 123:

                    //If permission is granted
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        onPermissionGranted();
                    } else {
                        onPermissionDenied();

                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionDenied() {
    }

    @Override
    public void onJSONParse(List <SelfUpdateResponse> selfUpdateResponseModel) {

          // Only the first entry is compared; with VERSION_CODE 15, a server value of 15 opens
          // MainActivity, while 16 shows the update dialog with 16 in its message.
          if (selfUpdateResponseModel.get(0).getVERSIONCODE() <= BuildConfig.VERSION_CODE) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            showForceUpdateDialog(String.valueOf(selfUpdateResponseModel.get(0).getVERSIONCODE()));
        }

    }

    @Override
    public void onNoUpdate(String message) {
        // With no update reported, the app moves on exactly as when the build is current.
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void showForceUpdateDialog(String version) {
        final String appPackageName = this.getPackageName(); // getPackageName() from Context or Activity object
        // Without a cancel button and with cancelling turned off, the dialog can only be left
        // through Update.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme)).setTitle(this.getString(R.string.youAreNotUpdatedTitle)).setMessage(this.getString(R.string.youAreNotUpdatedMessage)+" "+version+this.getString(R.string.youAreNotUpdatedMessage1)).setCancelable(false)
                .setPositiveButton(R.string.update,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Tries the store app first, and if no app handles market
                                    // links it opens the store's web page instead.
                                    SplashActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    SplashActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                // After the store is opened the dialog closes, and the splash
                                // stays open without going on to MainActivity.
                                dialog.cancel();
                            }
                        });
        alertDialogBuilder.show();
    }
}
