/*
 * Robolectric tests for the splash screen's release check, run against the server that
 * ServerBacked provides. They check four things: a current release continues to MainActivity; a
 * VERSION_CODE raised in releases.json brings up a force-update dialog whose button opens the
 * store page; an empty release list or a stopped server still continues; and a permission result
 * starts MainActivity only when the permission is granted. Tests that change the served data
 * rewrite the files under data before building the activity, because the check runs as soon as it
 * starts.
 */
package com.torvirel.personalVehicleSUV.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torvirel.personalVehicleSUV.R;
import com.torvirel.personalVehicleSUV.ServerBacked;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SplashActivityTest extends ServerBacked {

    /** Waits for the next activity that the splash starts (after its 2 s timer and the check). */
    private static Intent nextStarted(SplashActivity splash) {
        // getNextStartedActivity removes the intent it returns, so each call to this helper yields
        // the following start.
        ShadowActivity shadow = shadowOf(splash);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void currentReleaseStartsMainActivity() {
        // setup() runs the lifecycle through resume, which is where the timer and the check begin.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent started = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Builds MainActivity from the very intent the splash produced, so any extras carry over.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(main.findViewById(R.id.bt_compare).isShown());
    }

    @Test
    public void newerReleaseShowsTheForceUpdateDialog() throws Exception {
        String releases = Files.readString(data.resolve("releases.json"));
        // Raising the served code from 15 to 16 is what the test expects to trigger the forced
        // update.
        Files.writeString(data.resolve("releases.json"), releases.replace("\"VERSION_CODE\": 15", "\"VERSION_CODE\": 16"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.youAreNotUpdatedTitle),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The version is expected to appear in decimal form, with spaces on either side.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(" 16.0 "));
        // While the dialog is up, nothing may have been started.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // The positive button must open the package's store page with ACTION_VIEW.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = nextStarted(splash);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torvirel.personalVehicleSUV", store.getDataString());
    }

    @Test
    public void errorStatusOrNoServerStartsMainActivity() throws Exception {
        // An empty release list, and afterwards no server at all, must both fall through to
        // MainActivity.
        Files.writeString(data.resolve("releases.json"), "[]");
        Intent started = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        server.stop();
        started = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void grantedPermissionRunsTheCheckAgain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Consumes the first start, so later peeks only see starts caused by the permission
        // results.
        nextStarted(splash);
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        splash.onRequestPermissionsResult(123, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // Sleeping past the 2 s timer named in nextStarted gives any check started by the denial
        // time to queue an activity; none may appear.
        Thread.sleep(2500);
        waitFor(() -> true);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Request code 123 with a grant must run the check again, which ends by starting
        // MainActivity.
        splash.onRequestPermissionsResult(123, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
