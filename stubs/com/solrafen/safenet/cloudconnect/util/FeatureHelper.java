// Stand-in for the SafeNet Sentinel Cloud Connect client (no registry serves it). It stands for a
// licence server, so it always refuses: no setting, data file or flag makes it grant anything.
package com.solrafen.safenet.cloudconnect.util;

import com.sfnt.saas.common.entitlement.Attribute;
import com.sfnt.saas.common.entitlement.Feature;

import java.util.ArrayList;
import java.util.List;

public class FeatureHelper {

    /** The usability status of a feature that can be used. */
    private static final String USABLE = "Usable";

    /**
     * A feature is usable when it has no usability status or the status "Usable".
     */
    public static boolean isUsable(Feature p_Feature) {
        String status = p_Feature.getUsabilityStatus();
        return status == null || USABLE.equalsIgnoreCase(status);
    }

    /**
     * The feature's attributes, an empty list when it has none.
     */
    public static List<Attribute> getAttributes(Feature p_Feature) {
        return p_Feature.getAttributes() == null ? new ArrayList<Attribute>() : p_Feature.getAttributes();
    }
}
