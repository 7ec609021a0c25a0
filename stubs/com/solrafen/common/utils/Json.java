// Stand-in for the maker's common JSON library (not served by any registry), written from its
// callers in this project.
package com.solrafen.common.utils;

public class Json {

    /**
     * The object as JSON, or its class and the error when it cannot be written.
     */
    public static String toString(Object p_Object) {
        try {
            return JsonProcessor.DEFAULT.toString(p_Object);
        } catch (Exception ex) {
            return p_Object.getClass().getName() + " (" + ex + ")";
        }
    }
}
