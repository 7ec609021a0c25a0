// Stand-in for the maker's common library (not served by any registry), written from its callers
// in this project.
package com.castify.common.util;

public class ExceptionHelper {

    /**
     * The exception and its causes, each as its toString, joined by " caused by ".
     */
    public static String toString(Throwable p_Ex) {
        StringBuilder sb = new StringBuilder(String.valueOf(p_Ex));
        for (Throwable cause = p_Ex == null ? null : p_Ex.getCause(); cause != null; cause = cause.getCause()) {
            sb.append(" caused by ").append(cause);
        }
        return sb.toString();
    }
}
