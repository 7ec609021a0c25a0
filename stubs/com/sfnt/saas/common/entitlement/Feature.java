// Stand-in for the SafeNet Sentinel entitlement model (no registry serves it): a plain data holder
// that the licence client returns and a test can fill.
package com.sfnt.saas.common.entitlement;

import java.util.List;

public class Feature {

    private final String m_Id;
    private final String m_Name;
    private final String m_UsabilityStatus;
    private final List<Attribute> m_Attributes;

    /**
     * @param p_UsabilityStatus null or "Usable" for a usable feature, otherwise why it is not
     */
    public Feature(String p_Id, String p_Name, String p_UsabilityStatus, List<Attribute> p_Attributes) {
        m_Id = p_Id;
        m_Name = p_Name;
        m_UsabilityStatus = p_UsabilityStatus;
        m_Attributes = p_Attributes;
    }

    public String getId() {
        return m_Id;
    }

    public String getName() {
        return m_Name;
    }

    public String getUsabilityStatus() {
        return m_UsabilityStatus;
    }

    public List<Attribute> getAttributes() {
        return m_Attributes;
    }
}
