/*
 * Uploads an APK with OkHttp: squeeze builds a form body whose first part is the file and whose
 * other parts come from parameters merged in by adjust. It then posts the body with the client
 * shared through Trigger and logs the reply body. The URL comes from the system property
 * "pgyer.url" when set. The response status is not examined.
 */
package com.nordatra.network.triggers;

import com.nordatra.network.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * upload apk to Pgyer.com
 *
 */
public class PgyerTrigger implements Trigger {

    private static final String POST_URL = "https://www.pgyer.com/apiv1/app/upload";
    private static final String PARAM_NAME_FILE = "file";

    private Map<String, Object> mParams = new HashMap<>();

    @Override
    public void squeeze(String fileName) {
        LogUtil.e("upload " + fileName);

        try {

            // Only the last path component goes into the part's filename, so "out/app.apk" is sent
            // as "app.apk".
            File uploadFile = new File(fileName);
            //构建请求数据
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(PARAM_NAME_FILE, uploadFile.getName(),
                            RequestBody.create(MediaType.parse(Constants.MIME_TYPE_APK), uploadFile));

            for (Map.Entry<String, Object> entry : mParams.entrySet()) {
                // A parameter named "file" is dropped so it cannot add a second part under the
                // file's name.
                if (!entry.getKey().equals(PARAM_NAME_FILE)) {
                    bodyBuilder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            RequestBody body = bodyBuilder.build();

            //构建请求
            Request request = new Request.Builder().url(System.getProperty("pgyer.url", POST_URL)).post(body).build();

            //使用共享的OkHttpClient
            Response response = client.newCall(request).execute();

            //服务器返回的结果
            LogUtil.i(response.body().string());

        } catch (IOException e) {
            // I/O errors are printed and swallowed, so callers never see a failed upload.
            e.printStackTrace();
        }
    }

    @Override
    public void adjust(Map<String, Object> params) {

        mParams.putAll(params);
    }
}
