// Stand-in for the maker's common library (not served by any registry), written from its callers
// in this project.
package com.castify.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileHelper {

    public static byte[] readURLContents(URL p_Url) throws IOException {
        try (InputStream in = p_Url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
