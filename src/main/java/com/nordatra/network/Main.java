/*
 * Reads an APK path and name=value pairs from the command line, then gives the same parameter map
 * to the Pgyer trigger and after it the Myapp trigger, each followed by squeeze on the path.
 */
package com.nordatra.network;

import com.nordatra.network.triggers.MyappTrigger;
import com.nordatra.network.triggers.PgyerTrigger;
import com.nordatra.network.triggers.Trigger;

import java.util.HashMap;
import java.util.Map;

public class Main {

    public static void main(String[] args) {
        // usage() ends the process, so the loop below never runs without an APK path.
        if (args.length == 0) {
            usage();
        }
        Map<String, Object> params = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int split = args[i].indexOf('=');
            // A result of -1 (no '=') or 0 (an empty name such as "=x") is rejected; "a=b=c"
            // splits at the first '=' into key "a" and value "b=c".
            if (split <= 0) {
                usage();
            }
            params.put(args[i].substring(0, split), args[i].substring(split + 1));
        }

        for (Trigger trigger : new Trigger[]{new PgyerTrigger(), new MyappTrigger()}) {
            trigger.adjust(params);
            trigger.squeeze(args[0]);
        }
    }

    private static void usage() {
        System.err.println("usage: java -jar liannu.jar <apk-file> [name=value ...]");
        System.exit(1);
    }
}
