/*
 * Uploads a file through MultipartRequest: parameters merged in by adjust become text fields, the
 * file follows as the part "file", and the server's reply is logged.
 */
package com.nordatra.network.triggers;

import com.nordatra.network.LogUtil;
import com.nordatra.network.MultipartRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MyappTrigger implements Trigger {

    private static final String POST_URL = "http://www.myapp.com/apiv1/app/upload";

    private Map<String, Object> mParams = new HashMap<>();

    @Override
    public void squeeze(String fileName) {
        LogUtil.i("squeeze " + fileName + " to Myapp");

        try {
            // The endpoint can be replaced by setting the system property "myapp.url".
            MultipartRequest request = MultipartRequest.newInstance(System.getProperty("myapp.url", POST_URL));
            // HashMap iteration order is unspecified, so field order varies, but all fields
            // precede the file part.
            for (Map.Entry<String, Object> entry : mParams.entrySet()) {
                request.addFormField(entry.getKey(), String.valueOf(entry.getValue()));
            }
            LogUtil.i(request.addFilePart("file", fileName).finish());
        } catch (IOException e) {
            // Failures are printed and swallowed, so squeeze returns normally even when the upload
            // fails.
            e.printStackTrace();
        }
    }

    @Override
    public void adjust(Map<String, Object> params) {

        // Keys already present are overwritten by the new values.
        mParams.putAll(params);
    }
}
