package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import logging.file.core.FileLogger;

import org.fenberex.dialmyapp.AppUnderTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Call;

/** The file log and its upload. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private BaseApplication app;

    @After
    public void disable() {
        // the file log makes the app the handler of uncaught exceptions, which ends the process
        BaseApplication.disableFileLogging(app);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileLogWritesUploadsAndStops() throws Exception {
        app = AppUnderTest.start();
        File log = new File(app.getFilesDir(), FileLogger.LOG_FILE);
        BaseApplication.enableFileLogging(app, 100_000);
        BaseApplication.i("logged to the file");
        assertTrue(read(log).contains("logged to the file"));

        int uploads = AppUnderTest.server().kept("logs").size();
        BaseApplication.sendLogsThroughHttp(app);
        AppUnderTest.await(() -> AppUnderTest.server().kept("logs").size() > uploads);
        Call upload = AppUnderTest.calls("/logs.upload").get(0);
        assertEquals(app.getPackageName(), upload.query.get("android"));
        assertEquals(app.getDmaDeviceId(), upload.query.get("pid"));
        String file = AppUnderTest.server().kept("logs").get(uploads);
        assertTrue(read(AppUnderTest.server().received("logs/" + file)).contains("logged to the file"));

        BaseApplication.disableFileLogging(app);
        BaseApplication.i("not logged to the file");
        assertFalse(read(log).contains("not logged to the file"));
    }
}
