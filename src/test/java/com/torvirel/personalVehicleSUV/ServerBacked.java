/*
 * Test base class that gives each test its own running backend on the loopback interface. Before a
 * test it copies the sample data into a fresh temporary folder, starts a BackendServer on that
 * folder and points the app's static CommonUtils addresses at it. After the test it stops the
 * server and deletes both the temporary copy and the app's downloaded content. waitFor lets tests
 * drive the Robolectric main looper while the app's background threads reach the server.
 */
package com.torvirel.personalVehicleSUV;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvirel.personalVehicleSUV.Common.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Starts the backend replacement on a free port, on a copy of its data, and points CommonUtils at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerBacked {

    /**
     * The app's downloaded content folder for the configured InterventionId; stopServer removes it
     * so one test's downloads are not seen by the next.
     */
    protected static final File CONTENT = new File(CommonUtils.dataPath + BuildConfig.APPLICATION_ID, CommonUtils.interventionID);
    protected BackendServer server;
    protected Path data;

    @Before
    public void startServer() throws IOException {
        // Files.walk visits each directory before its contents, so copying a directory creates it
        // empty before its files are copied into it.
        data = Files.createTempDirectory("backend");
        Path source = Path.of("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 lets the system pick a free port, and port() reads back the one it chose.
        server = new BackendServer(0, data.toFile());
        String base = "http://localhost:" + server.port();
        // The port differs in each test, so these static addresses are set again before every
        // test.
        CommonUtils.URL = base + "/api/";
        CommonUtils.selfupdate_url = base + "/selfupdate";
        CommonUtils.login_url = base + "/login";
        CommonUtils.callDSCProfile = base + "/dscprofile?SAPCode=";
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
        delete(data);
        delete(CONTENT.toPath());
        // File.delete removes a directory only when it is empty, so this removes the parent only
        // if nothing else is left in it.
        CONTENT.getParentFile().delete();
    }

    /** The backend's address of a content blob of the InterventionId that the app asks for. */
    protected static String blob(String name) {
        return CommonUtils.URL.replace("api/", "blob/" + CommonUtils.interventionID + "/") + name;
    }

    protected static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // A path sorts after its parent, so reverse order deletes every file before the
                // directory that holds it.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    protected static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks that background threads have posted to the main looper, so their
            // callbacks run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
