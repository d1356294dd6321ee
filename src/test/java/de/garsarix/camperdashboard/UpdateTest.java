package de.garsarix.camperdashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import standin.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.RecordingSession.class)
public class UpdateTest {

    /** Keeps what the app writes into an install session, and whether it committed it. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so a test can read it without a handle to the shadow instance Robolectric
         * creates; it carries over between tests unless setUp resets it.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * Volatile, so a write from whichever thread commits is seen by the polling loop in
         * Ui.await on the test thread.
         */
        static volatile boolean committed;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Both write overloads are overridden, so the bytes land only in written and never
            // reach the wrapped super stream; flush and close still pass through to it.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override public void write(int b) { written.write(b); }
                @Override public void write(byte[] b, int off, int len) { written.write(b, off, len); }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // The flag is set only after super.commit returns, so a commit that throws leaves
            // committed false.
            super.commit(statusReceiver);
            committed = true;
        }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServerStandIn server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        RecordingSession.written.reset();
        RecordingSession.committed = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void broadcast(String urls) {
        // setPackage makes the broadcast explicit, so only this app's receivers get it.
        app.sendBroadcast(new Intent(OtaConfigReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra("channel", "beta").putExtra("manifest_urls", urls).putExtra("check", true));
        // Idling the main looper delivers the broadcast before the method returns, so the channel
        // can be asserted right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastStoresSettingsAndInstallsTheNewerPackageFromTheFirstServerThatAnswers() throws Exception {
        server = UpdateServerStandIn.start(UpdateServerStandIn.FOLDER);
        // The first URL is an address where the test expects no server to answer, so passing shows
        // the app moves on to the next URL in the list.
        broadcast("http://127.0.0.1:9/ota.json," + server.url("manifest.json"));
        assertEquals("beta", new UpdateManager(app).channel());
        assertTrue(Ui.await(() -> RecordingSession.committed));
        // Comparing the whole recorded stream with the file also catches a second or partial write
        // into the session.
        assertArrayEquals(Files.readAllBytes(new File(UpdateServerStandIn.FOLDER, "camperdashboard-2.apk").toPath()),
                RecordingSession.written.toByteArray());
    }

    @Test
    public void aVersionThatIsNotNewerInstallsNothing() throws Exception {
        // A manifest offering versionCode 1 on the beta channel, which the test treats as not
        // newer than the running app.
        Files.write(folder.newFile("manifest.json").toPath(),
                "{\"beta\":{\"versionCode\":1,\"url\":\"app.apk\"}}".getBytes(StandardCharsets.UTF_8));
        Files.write(folder.newFile("app.apk").toPath(), new byte[]{1, 2, 3});
        server = UpdateServerStandIn.start(folder.getRoot());
        broadcast(server.url("manifest.json"));
        // Waits until the manifest has been fetched exactly once, so the decision about the
        // package has been reached.
        assertTrue(Ui.await(() -> server.requests("manifest.json") == 1));
        // Checking that something did not happen needs a fixed wait, giving background work time
        // to request app.apk if it were going to.
        Thread.sleep(500);
        assertEquals(0, server.requests("app.apk"));
        assertFalse(RecordingSession.committed);
        // No install session may even have been opened, not just left uncommitted.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
