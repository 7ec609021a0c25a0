// Stand-in for the maker's common library (not served by any registry), written from its callers
// in this project.
package com.castify.common.jmx;

import java.util.Map;

public class JmxThreadMonitor {

    /**
     * Appends every live thread with its state and stack.
     */
    public static void dumpThreadInfo(StringBuilder p_Sb) {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            p_Sb.append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                p_Sb.append("    at ").append(element).append('\n');
            }
        }
    }
}
