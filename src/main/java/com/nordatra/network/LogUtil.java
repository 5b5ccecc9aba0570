/*
 * Thin static wrapper that sends info and error messages to a single SLF4J logger named "Liannu".
 */
package com.nordatra.network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

    private static final Logger LOG = LoggerFactory.getLogger("Liannu");

    private LogUtil() {}

    public static void i(String message) {
        LOG.info(message);
    }

    public static void e(String message) {
        LOG.error(message);
    }
}
