/*
 * Builds and sends a multipart/form-data POST over HttpURLConnection, writing the body straight to
 * the connection as parts are added. newInstance opens the connection and its output stream at
 * once; addFormField and addFilePart then stream each part behind the shared boundary; finish
 * writes the closing boundary, reads the reply and disconnects. Calls must follow that order,
 * because headers are fixed once the stream is open and finish closes the writer. Text goes
 * through a UTF-8 PrintWriter while file bytes go to the raw stream beneath it, so the writer is
 * flushed before each switch.
 */
package com.nordatra.network;

import com.nordatra.network.triggers.Constants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MultipartRequest {


    private String mUrl;
    private HttpURLConnection mConn;
    private OutputStream mOutStream;
    //写表单使用
    private PrintWriter mWriter;

    //换行符
    private static final String LINE_FEED = "\r\n";

    //分隔符前部的两个横杠
    private static final String BOUNDARY_PREFIX = "--";

    //分隔符
    private static final String BOUNDARY = "========" + System.currentTimeMillis() + "========";

    /**
     * Throws at once if the connection cannot be prepared, so a returned instance always has an
     * open output stream.
     */
    public static MultipartRequest newInstance(String url) throws IOException {
        return new MultipartRequest(url);
    }

    /**
     * If preparing fails, the error is logged, the connection torn down and the error thrown on.
     */
    private MultipartRequest(String url) throws IOException {

        mUrl = url;

        try {
            prepare();
            LogUtil.i("Prepare request to " + mUrl);
        } catch (IOException e) {
            LogUtil.e(e.getMessage());
            terminate();
            throw e;
        }
    }

    public MultipartRequest addFormField(String name, String value) {

        // Each part opens with "--" plus the boundary on its own line; the boundary is fixed when
        // the class loads, so every request in one process shares it.
        mWriter.append(BOUNDARY_PREFIX).append(BOUNDARY).append(LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        mWriter.append("Content-Type: text/plain; charset=" + StandardCharsets.UTF_8).append(LINE_FEED);
        mWriter.append(LINE_FEED);
        // Name and value are written as given, with no quoting or escaping.
        mWriter.append(value).append(LINE_FEED);
        // Auto-flush on this writer only reacts to println, printf and format, not append, so the
        // flush is explicit.
        mWriter.flush();

        return this;
    }

    public MultipartRequest addFilePart(String fieldName, String fileName) throws IOException {

        mWriter.append(BOUNDARY_PREFIX).append(BOUNDARY).append(LINE_FEED);
        // fileName serves both as the path opened below and as the filename sent, so a full path
        // such as "out/app.apk" appears in the header unchanged.
        mWriter.append("Content-Disposition:form-data;name=\"" + fieldName + "\";filename=\"" + fileName + "\"").append(LINE_FEED);
        // Every file part is labelled as an APK whatever its content.
        mWriter.append("Content-Type:" + Constants.MIME_TYPE_APK).append(LINE_FEED);
        mWriter.append(LINE_FEED);
        // Without this flush the buffered headers could reach the stream after the raw file bytes.
        mWriter.flush();

        FileInputStream inputStream = new FileInputStream(fileName);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            // Copies in chunks of up to 4096 bytes until read returns -1 at end of file.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                mOutStream.write(buffer, 0, bytesRead);
            }
            mOutStream.flush();
        } finally {
            inputStream.close();
        }

        // This CRLF ends the file content so the next boundary starts on a fresh line.
        mWriter.append(LINE_FEED);
        mWriter.flush();

        return this;
    }

    private void prepare() throws IOException {
        URL url = new URL(mUrl);
        mConn = (HttpURLConnection) url.openConnection();
        mConn.setUseCaches(false);
        // With output enabled, HttpURLConnection sends the request as POST.
        mConn.setDoOutput(true);

        //Post 方式
        mConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        // Getting the output stream opens the connection, so request properties must all be set
        // before this line.
        mOutStream = mConn.getOutputStream();
        mWriter = new PrintWriter(new OutputStreamWriter(mOutStream, StandardCharsets.UTF_8), true);

        LogUtil.i("prepare request for " + mUrl + " completely");
    }

    public String finish() throws IOException {
        // With no connection, nothing is sent and null is returned.
        if (mConn == null) {
            return null;
        }
        StringBuffer response = new StringBuffer();

        //写结束标记
        // The closing boundary carries two dashes on each side, which marks the end of the whole
        // body.
        mWriter.append(BOUNDARY_PREFIX).append(BOUNDARY + BOUNDARY_PREFIX).append(LINE_FEED);
        // Closing the writer also closes the connection's output stream and completes the body, so
        // no part can be added afterwards.
        mWriter.close();

        //结束
        int status = mConn.getResponseCode();

        // Only 200 counts as success; any other code, even another 2xx, ends in an IOException
        // after disconnecting.
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(mConn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so a reply of "a\nb" comes back as "ab".
                response.append(line);
            }
            reader.close();
            mConn.disconnect();

            LogUtil.i("finish request for " + mUrl);

            return response.toString();
        } else {
            mConn.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
    }

    /**
     * Checks each field for null because it also runs when prepare fails part-way.
     */
    private void terminate() {
        if (mWriter != null) {
            mWriter.close();
        }

        if (mConn != null) {
            mConn.disconnect();
        }
    }

    private void printContent() {

    }
}
