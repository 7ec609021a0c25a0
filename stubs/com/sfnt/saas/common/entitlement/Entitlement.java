// Stand-in for the SafeNet Sentinel entitlement model (no registry serves it): a plain data holder
// that the licence client returns and a test can fill.
package com.sfnt.saas.common.entitlement;

import java.util.List;

public class Entitlement {

    private final String m_TimeZone;
    private final List<Product> m_Products;

    /**
     * @param p_TimeZone time zone of the attribute dates, in parentheses, such as "(UTC)"
     */
    public Entitlement(String p_TimeZone, List<Product> p_Products) {
        m_TimeZone = p_TimeZone;
        m_Products = p_Products;
    }

    public String getTimeZone() {
        return m_TimeZone;
    }

    public List<Product> getProducts() {
        return m_Products;
    }
}
