// Stand-in for the SafeNet Sentinel entitlement model (no registry serves it): a plain data holder
// that the licence client returns and a test can fill.
package com.sfnt.saas.common.entitlement;

import java.util.List;

public class Product {

    private final String m_Name;
    private final List<Feature> m_Features;

    /**
     * @param p_Name name and version joined by "^", such as "Server^1.0"
     */
    public Product(String p_Name, List<Feature> p_Features) {
        m_Name = p_Name;
        m_Features = p_Features;
    }

    public String getName() {
        return m_Name;
    }

    public List<Feature> getFeatures() {
        return m_Features;
    }
}
