// Stand-in for the maker's common library (not served by any registry), written from its callers
// in this project.
package com.castify.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class PropertiesHelper {

    public static Properties LoadProperties(URL p_Url) throws IOException {
        Properties props = new Properties();
        try (InputStream in = p_Url.openStream()) {
            props.load(in);
        }
        return props;
    }

    public static boolean getBooleanProp(Properties p_Props, String p_Key, boolean p_Default) {
        String value = p_Props.getProperty(p_Key);
        return value == null ? p_Default : Boolean.parseBoolean(value.trim());
    }

    public static String getProp(Properties p_Props, String p_Prefix, String p_Name, String p_Default) {
        return p_Props.getProperty(p_Prefix + p_Name, p_Default);
    }
}
