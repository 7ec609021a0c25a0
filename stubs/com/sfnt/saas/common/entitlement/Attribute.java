// Stand-in for the SafeNet Sentinel entitlement model (no registry serves it): a plain data holder
// that the licence client returns and a test can fill.
package com.sfnt.saas.common.entitlement;

public class Attribute {

    private final String m_Name;
    private final String m_Value;

    public Attribute(String p_Name, String p_Value) {
        m_Name = p_Name;
        m_Value = p_Value;
    }

    public String getName() {
        return m_Name;
    }

    public String getValue() {
        return m_Value;
    }
}
