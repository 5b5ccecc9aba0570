/*
 * Exercises PgyerTrigger against a mock server whose address goes in the pgyer.url property, with
 * one success answer queued before each test. One test shows that successive adjust calls merge
 * into the parameters, the later value replacing the earlier one for the same key. The other shows
 * that a missing APK sends no request.
 */
package com.nordatra.network.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PgyerTriggerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"code\":0}"));
        mServer.start();
        System.setProperty("pgyer.url", mServer.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void paramsPileUpAndTheLaterValueWins() throws Exception {
        Map<String, Object> first = new HashMap<>();
        first.put("_api_key", "k");
        first.put("uKey", "old");
        PgyerTrigger trigger = new PgyerTrigger();
        trigger.adjust(first);
        // The second call overrides only uKey, so _api_key from the first map survives, and the
        // body carries "new" with Content-Length 3 rather than "old".
        trigger.adjust(Collections.<String, Object>singletonMap("uKey", "new"));

        // newFile creates an empty file, so the upload goes ahead with a file part that has no
        // content.
        trigger.squeeze(mFolder.newFile("app.apk").getPath());

        String body = mServer.takeRequest().getBody().readUtf8();
        assertTrue(body.contains("name=\"_api_key\"\r\nContent-Length: 1\r\n\r\nk\r\n"));
        assertTrue(body.contains("name=\"uKey\"\r\nContent-Length: 3\r\n\r\nnew\r\n"));
        assertFalse(body.contains("old"));
    }

    @Test
    public void missingFileSendsNothing() throws Exception {
        new PgyerTrigger().squeeze(new File(mFolder.getRoot(), "missing.apk").getPath());

        // A count of 0 means squeeze returned without connecting, leaving the answer queued in
        // setUp unused.
        assertEquals(0, mServer.getRequestCount());
    }
}
