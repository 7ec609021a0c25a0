// Stand-in for the maker's common library (not served by any registry), written from its callers
// in this project.
package com.castify.common.slf4j;

import com.castify.common.util.ExceptionHelper;

import org.slf4j.Logger;

public class LogHelper {

    /**
     * Logs the message and the exception chain as a warning, and the stack trace at debug.
     */
    public static void warn(Logger p_Log, String p_Message, Throwable p_Ex) {
        p_Log.warn(p_Message + ": " + ExceptionHelper.toString(p_Ex));
        p_Log.debug(p_Message, p_Ex);
    }
}
