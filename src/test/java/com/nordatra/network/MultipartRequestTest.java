/*
 * Covers two failure paths of MultipartRequest. A 500 answer makes finish throw IOException, and a
 * string that is not a URL fails with IOException no later than the first addFormField.
 */
package com.nordatra.network;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;

public class MultipartRequestTest {

    @Test(expected = IOException.class)
    public void nonOkAnswerMakesFinishThrow() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        // The finally block shuts the server down even though the expected exception ends the
        // test.
        try {
            MultipartRequest.newInstance(server.url("/").toString()).addFormField("k", "v").finish();
        } finally {
            server.shutdown();
        }
    }

    @Test(expected = IOException.class)
    public void unopenableUrlThrowsBeforeAnyPart() throws Exception {
        MultipartRequest.newInstance("not a url").addFormField("k", "v");
    }
}
