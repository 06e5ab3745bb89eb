/*
 * Tests of AnalyticsWebInterface against the local backend. JUnit runs ServerBacked's @Before
 * first, so the server is running and CommonUtils points at it before the bridge is built.
 * Analytics calls are checked through ShadowLog, because the FirebaseAnalytics stub logs each call
 * under its own tag. Posted activities are checked through server.activities. Network loss is
 * simulated by clearing the shadow ConnectivityManager's active network.
 */
package com.torvirel.personalVehicleSUV.Webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torvirel.personalVehicleSUV.Common.CommonUtils;
import com.torvirel.personalVehicleSUV.Main.SequenceDownloadDbHelper;
import com.torvirel.personalVehicleSUV.ServerBacked;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsWebInterfaceTest extends ServerBacked {

    private Context context;
    private AnalyticsWebInterface bridge;
    private ConnectivityManager connectivity;
    private NetworkInfo online;

    @Before
    public void buildBridge() {
        context = RuntimeEnvironment.getApplication();
        bridge = new AnalyticsWebInterface(context);
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the initial network info so that network(true) can restore it after network(false)
        // has cleared it.
        online = connectivity.getActiveNetworkInfo();
    }

    private void network(boolean on) {
        shadowOf(connectivity).setActiveNetworkInfo(on ? online : null);
    }

    private static List<String> analytics() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private JSONObject lastActivity() throws Exception {
        // The server keeps each activity body as the raw string it received, so it is parsed here
        // to read the fields.
        return new JSONObject(server.activities.get(server.activities.size() - 1));
    }

    @Test
    public void logEventAndUserPropertyReachAnalytics() {
        bridge.logEvent("page_open", "{\"page\":\"index\",\"count\":2,\"ratio\":0.5}");
        // Text that is not valid JSON still produces an event, with an empty Bundle, as the second
        // assertion shows.
        bridge.logEvent("bad", "{not json");
        bridge.setUserProperty("userid", "DSC1001");
        // The indexes rely on the log keeping the calls in the order they were made.
        String event = analytics().get(0);
        assertTrue(event, event.startsWith("logEvent page_open Bundle[{"));
        assertTrue(event, event.contains("page=index") && event.contains("count=2") && event.contains("ratio=0.5"));
        assertEquals("logEvent bad Bundle[{}]", analytics().get(1));
        assertEquals("setUserProperty userid=DSC1001", analytics().get(2));
    }

    @Test
    public void checkOnlineFollowsTheNetwork() {
        assertTrue(bridge.checkOnline());
        network(false);
        assertFalse(bridge.checkOnline());
    }

    @Test
    public void signInSendsTheHashedPassword() {
        // The bridge returns the server's answer unchanged; the server reports true only when the
        // user id and password match an entry in users.json.
        assertEquals("{\"Data\":\"true\"}", bridge.convertStringToBase("DSC1001", "suv2026"));
        assertEquals("{\"Data\":\"false\"}", bridge.convertStringToBase("DSC1001", "wrong"));
    }

    @Test
    public void customerApiPostsTheActivity() throws Exception {
        assertEquals("{\"Data\":\"true\"}", bridge.callCustomerApi("ACC7", "Ravi", "9800000002", "2026-12-01", "Tablet", "MILE7"));
        assertEquals("ACC7", lastActivity().getString("CustomerId"));
        assertEquals("MILE7", lastActivity().getString("MileID"));
    }

    @Test
    public void dscProfileIsPostedAsActivity() throws Exception {
        assertEquals("{\"Data\":\"true\"}", bridge.GetDSCProfile("SAP1001", "ACC1"));
        JSONObject posted = lastActivity();
        assertEquals("ACC1", posted.getString("CustomerId"));
        assertEquals("Asha Rao", posted.getString("Name"));
        assertEquals("9800000001", posted.getString("ContactNumber"));
        // The posted activity gets today's date from CommonUtils and the fixed source "Tablet".
        assertEquals(CommonUtils.getCurrentDate(), posted.getString("Date"));
        assertEquals("Tablet", posted.getString("Source"));
        assertEquals("MILE1001", posted.getString("MileID"));

        // An unknown SAP code gets a 404 from the server; the bridge then returns an empty string
        // and posts nothing, so only the first activity is recorded.
        assertEquals("", bridge.GetDSCProfile("UNKNOWN", "ACC2"));
        assertEquals(1, server.activities.size());
    }

    @Test
    public void savedActivitiesWaitOfflineAndArePostedOnline() {
        SequenceDownloadDbHelper db = new SequenceDownloadDbHelper(context);
        network(false);
        // While offline, the activity is queued in the local database and not sent.
        bridge.SaveCustomerActivity("{\"CustomerId\":\"ACC3\"}");
        assertEquals(1, db.getUsageData().size());
        assertTrue(server.activities.isEmpty());

        network(true);
        bridge.SaveCustomerActivity("{\"CustomerId\":\"ACC4\"}");
        bridge.SaveCustomerActivity("{\"CustomerId\":\"ACC5\"}");
        // Sending happens in the background, so the test waits until the local queue is empty; the
        // expected list shows that the queued ACC3 is posted before ACC4 and ACC5.
        waitFor(() -> db.getUsageData().isEmpty());
        assertEquals(List.of("{\"CustomerId\":\"ACC3\"}", "{\"CustomerId\":\"ACC4\"}", "{\"CustomerId\":\"ACC5\"}"), server.activities);
    }

    @Test
    public void failedActivityPostIsReportedToTheCaller() throws Exception {
        // With the server stopped, the post fails, and only showToastMsg may be called, never
        // customerActivityResponse.
        server.stop();
        List<String> calls = new ArrayList<>();
        new CustomerActivityAsync(context, "{\"CustomerId\":\"ACC6\"}", new CustomerActivityAsync.PostUpdateUrl() {
            @Override
            public void showToastMsg(String m) {
                calls.add("failed");
            }

            @Override
            public void customerActivityResponse(String response, int id) {
                calls.add("answered " + response);
            }
        }, 1).execute();
        waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("failed"), calls);
    }
}
