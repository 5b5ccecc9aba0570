package com.nordatra.network.triggers;

import com.nordatra.network.LogUtil;

import java.util.Map;

public class MyappTrigger implements Trigger {

    private static final String POST_URL = "http://www.myapp.com/apiv1/app/upload";

    /**
     * Only logs the file name; nothing is sent to the URL above.
     */
    @Override
    public void squeeze(String fileName) {
        LogUtil.i("squeeze " + fileName + " to Myapp");
    }

    @Override
    public void adjust(Map<String, Object> params) {

    }
}
