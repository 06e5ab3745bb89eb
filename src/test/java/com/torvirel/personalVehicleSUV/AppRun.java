/*
 * Prints what each screen shows instead of asserting anything, so a person can watch a run. The
 * splash either starts another activity or opens a dialog. For a dialog, the dialog's views are
 * printed and the run stops there. Otherwise the started screen is built from the same intent, and
 * Download is pressed if nothing has loaded yet. The run then polls, printing every change of
 * status and progress text, until a page loads or the status reports an error.
 */
package com.torvirel.personalVehicleSUV;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvirel.personalVehicleSUV.Activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as its host does, against the servers that CommonUtils names (start the backend
 * replacement first, see README): the launcher, the screen that it starts, then a press on Download.
 * Not part of the test run: the README's run command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash.getWindow().getDecorView(), "SplashActivity");
        // Either condition ends the wait, because a force-update dialog means no activity will be
        // started.
        ServerBacked.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // A null intent here means the dialog came up instead.
        if (next == null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            show(dialog.getWindow().getDecorView(), "Splash dialog");
            return;
        }
        // The screen class is resolved by reflection, so whatever the splash chose is built.
        // asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== Splash started " + screen.getSimpleName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        show(activity.getWindow().getDecorView(), screen.getSimpleName());

        WebView web = activity.findViewById(R.id.wb_html);
        TextView status = activity.findViewById(R.id.tv_current_status);
        TextView progress = activity.findViewById(R.id.tv_progress_status);
        // Content unpacked by an earlier run is loaded at start, so Download is pressed only when
        // the web view is still empty.
        if (shadowOf(web).getLastLoadedUrl() == null) {
            System.out.println("== Pressing Download");
            activity.findViewById(R.id.bt_compare).performClick();
        }
        // A one-element array, so the lambda can update the last printed text.
        String[] last = {""};
        ServerBacked.waitFor(() -> {
            String now = status.getText() + " " + progress.getText();
            if (!now.equals(last[0])) {
                System.out.println("== Status: " + now);
                last[0] = now;
            }
            // "rror" matches both "Error" and "error", for example "Unzip Error".
            return shadowOf(web).getLastLoadedUrl() != null || status.getText().toString().contains("rror");
        });
        System.out.println("== wb_html loaded " + shadowOf(web).getLastLoadedUrl());
        show(activity.getWindow().getDecorView(), screen.getSimpleName());
    }

    private static void show(View root, String title) {
        System.out.println("== " + title + " shows:");
        print(root, "  ");
    }

    private static void print(View view, String indent) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped entirely.
        if (!view.isShown()) {
            return;
        }
        // Ids of 0 or less, such as NO_ID (-1), are left out; others print their resource name,
        // for example "#bt_compare".
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Text is added only for TextView and its subclasses, which include Button.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
