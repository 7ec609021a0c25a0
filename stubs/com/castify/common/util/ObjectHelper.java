// Stand-in for the maker's common library (not served by any registry), written from its callers
// in this project.
package com.castify.common.util;

import java.util.Objects;

public class ObjectHelper {

    public static boolean equals(Object p_A, Object p_B) {
        return Objects.equals(p_A, p_B);
    }
}
