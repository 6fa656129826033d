/*
 * Measures the UTF-8 byte length of the given strings joined together, skipping nulls.
 */
package com.cyratra.flutter.utils;

import java.nio.charset.StandardCharsets;

public class TBLStringUtil {
    public static int measureStringSize(String... inputs) {
        if (inputs == null || inputs.length == 0) {
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : inputs) {
            if (s != null) {
                sb.append(s);
            }
        }
        // For example, "a" and "é" give 3, which is 1 byte plus 2 bytes.
        return sb.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
