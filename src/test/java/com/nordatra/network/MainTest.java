/*
 * Runs Main from start to finish against one local mock server that receives both uploads. The
 * endpoint addresses reach the triggers through the pgyer.url and myapp.url system properties. The
 * test then checks the multipart body that each trigger sent.
 */
package com.nordatra.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void uploadsTheApkToEveryTrigger() throws Exception {
        File apk = mFolder.newFile("app.apk");
        Files.write(apk.toPath(), "APKDATA".getBytes(StandardCharsets.UTF_8));
        MockWebServer server = new MockWebServer();
        // One answer is queued per trigger, and takeRequest hands requests back in arrival order,
        // so the first one is Pgyer's and the second Myapp's, matching the loop order in Main.
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        server.start();
        System.setProperty("pgyer.url", server.url("/pgyer").toString());
        System.setProperty("myapp.url", server.url("/myapp").toString());

        // "file=other" checks that a user parameter named file does not reach the Pgyer body,
        // which instead carries the APK as its file part.
        Main.main(new String[]{apk.getPath(), "_api_key=k", "file=other"});

        RecordedRequest pgyer = server.takeRequest();
        String body = pgyer.getBody().readUtf8();
        assertEquals("POST", pgyer.getMethod());
        assertTrue(pgyer.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body.contains("name=\"file\"; filename=\"app.apk\"\r\n"
                + "Content-Type: application/vnd.android.package-archive\r\n"));
        assertTrue(body.contains("\r\n\r\nAPKDATA\r\n--"));
        // Pgyer form fields carry a Content-Length header, here 1 for "k", while the Myapp fields
        // checked below carry a text/plain Content-Type instead.
        assertTrue(body.contains("name=\"_api_key\"\r\nContent-Length: 1\r\n\r\nk\r\n"));
        assertFalse(body.contains("other"));

        RecordedRequest myapp = server.takeRequest();
        // The boundary is read from the header so that the check below can require the body to end
        // with the APK bytes followed by the closing delimiter "--boundary--".
        String boundary = myapp.getHeader("Content-Type").split("boundary=")[1];
        body = myapp.getBody().readUtf8();
        assertEquals("/myapp", myapp.getPath());
        assertTrue(body.contains("name=\"_api_key\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nk\r\n"));
        assertTrue(body.endsWith("\r\n\r\nAPKDATA\r\n--" + boundary + "--\r\n"));
        server.shutdown();
    }
}
