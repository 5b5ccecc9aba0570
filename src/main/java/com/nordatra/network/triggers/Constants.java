/*
 * Holds the APK MIME type used as the content type of uploaded file parts.
 */
package com.nordatra.network.triggers;

public class Constants {

    private Constants() {}

    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
}
