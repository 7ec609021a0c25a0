/*
 * Checks how getFeatures turns entitlements into a map of feature names to values, with a
 * "failure" entry for refusals. The features helper overrides getEntitlements on a
 * SafeNetLicenseServer to return the test's own entitlements, sends a FeatureListRequest and
 * returns the features map. The feature, product and entitlement builders wrap their varargs into
 * lists, and SafeNetUsageTest reuses them. The tests cover value rules, name filtering, term and
 * volume refusals, and how several products or entitlements consolidate.
 */
package models.safenet;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrafen.alee.config.AleeConfig;
import com.sfnt.saas.common.entitlement.Attribute;
import com.sfnt.saas.common.entitlement.Entitlement;
import com.sfnt.saas.common.entitlement.Feature;
import com.sfnt.saas.common.entitlement.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import models.types.json.CustomerIdentity;
import models.types.json.FeatureListRequest;

import org.junit.Test;

/**
 * The feature rules behind the licence check, through getFeatures with the test's own entitlements.
 */
public class SafeNetFeatureRulesTest
{
    /**
     * Status "Usable" with a null attribute list; the tests expect it to map to true.
     */
    private static final Feature CONNECT = new Feature("1", "connect_enabled", "Usable", null);
    /**
     * A null status counts as usable, per Feature's constructor doc. The tests expect the "5" Max
     * Count back as the Long 5, not the text.
     */
    private static final Feature TRANSFERS = new Feature("2", "transfers", null,
            Arrays.asList(new Attribute("Max Count", "5")));

    static Feature feature(String p_Name, String p_Status, Attribute... p_Attributes)
    {
        // The id is the name plus "-id", so SafeNetUsageTest can expect logins with ids such as
        // "transfers-id".
        return new Feature(p_Name + "-id", p_Name, p_Status, Arrays.asList(p_Attributes));
    }

    static Product product(Feature... p_Features)
    {
        return new Product("Server^1.0", Arrays.asList(p_Features));
    }

    static Entitlement entitlement(Product... p_Products)
    {
        return new Entitlement("(UTC)", Arrays.asList(p_Products));
    }

    /**
     * Whatever entitlements are passed are returned on every lookup; passing none gives an empty
     * list.
     */
    private static HashMap<String, Object> features(List<String> p_Requested, final Entitlement... p_Entitlements)
            throws Exception
    {
        SafeNetLicenseServer server = new SafeNetLicenseServer(AleeConfig.builder().build(), false)
        {
            @Override
            protected List<Entitlement> getEntitlements(CustomerIdentity p_Identity)
            {
                return Arrays.asList(p_Entitlements);
            }
        };
        FeatureListRequest req = new FeatureListRequest();
        req.customer_id = "c";
        req.license_id = "l";
        // A null list means no filter; otherwise a mutable copy is sent.
        req.features = p_Requested == null ? null : new ArrayList<>(p_Requested);
        return server.getFeatures(req).features;
    }

    @Test
    public void usableFeaturesGiveTrueOrTheirMaxCountAndUnusableOnesAreLeftOut() throws Exception
    {
        // Neither mobile_enabled, which has a reason as its status, nor maximum_bandwidth appears
        // in the expected map below.
        HashMap<String, Object> res = features(null, entitlement(product(CONNECT, TRANSFERS,
                feature("mobile_enabled", "Feature is disabled"), feature("maximum_bandwidth", null))));

        HashMap<String, Object> expected = new HashMap<>();
        expected.put("connect_enabled", true);
        expected.put("transfers", 5L);
        // An accepted licence still carries an empty failure entry.
        expected.put("failure", "");
        assertEquals(expected, res);
    }

    @Test
    public void requestedNamesFilterTheListIgnoringCase() throws Exception
    {
        // The uppercase name still selects connect_enabled, and a filtered result holds no failure
        // entry. With a single empty name, all three entries come back: connect_enabled, transfers
        // and failure.
        assertEquals(singletonMap("connect_enabled", true),
                features(Arrays.asList("CONNECT_ENABLED"), entitlement(product(CONNECT, TRANSFERS))));
        // a single empty name asks for everything
        assertEquals(3, features(Arrays.asList(""), entitlement(product(CONNECT, TRANSFERS))).size());
    }

    @Test
    public void anExpiredOrInactiveTermRefusesTheLicense() throws Exception
    {
        // Only the prefix of each failure text is asserted, so the exact date format stays
        // unpinned.
        Feature expired = feature("term", "License is expired", new Attribute("End Date", "2020-01-31 00:00:00"));
        Feature inactive = feature("term", "License is not in active state",
                new Attribute("Start Date", "2030-01-01 00:00:00"));

        // The expired term follows CONNECT here, and the inactive one precedes it below, so its
        // position in the product does not matter.
        String failure = (String) features(null, entitlement(product(CONNECT, expired))).get("failure");
        assertTrue(failure, failure.startsWith("License expired on 20"));
        failure = (String) features(null, entitlement(product(inactive, CONNECT))).get("failure");
        assertTrue(failure, failure.startsWith("License not activated (activation date 20"));
        // a usable term does not limit anything
        assertEquals(true, features(null, entitlement(product(feature("term", null), CONNECT))).get("connect_enabled"));
    }

    @Test
    public void anExceededTransferVolumeRefusesTheLicense() throws Exception
    {
        // With a Max Count of 1000, the message names 1000 MB. The map holds only the failure,
        // even though CONNECT is usable.
        Feature exceeded = feature("usage_mb_total", "Usage exceeded", new Attribute("Max Count", "1000"));

        assertEquals(singletonMap("failure", "License disabled: maximum transfer volume of 1000 MB reached."),
                features(null, entitlement(product(CONNECT, exceeded))));
    }

    @Test
    public void consolidationMergesUsableProductsAndKeepsTheMostSevereFailure() throws Exception
    {
        Product unusable = product(feature("connect_enabled", "Feature is disabled"));
        // This has no Max Count, so the expected message below drops the MB figure.
        Product exceeded = product(feature("usage_mb_total", "Usage exceeded"));
        Product expired = product(feature("term", "License is expired", new Attribute("End Date", "2020-01-31 00:00:00")));

        // one usable product is enough, across products and entitlements
        assertEquals(true, features(null, entitlement(unusable), entitlement(product(CONNECT))).get("connect_enabled"));
        // Features from separate products of one entitlement merge into one map.
        assertEquals(5L, features(null, entitlement(product(CONNECT), product(TRANSFERS))).get("transfers"));
        // otherwise the most severe failure wins, in any order
        assertEquals(singletonMap("failure", "License disabled: maximum transfer volume reached."),
                features(null, entitlement(exceeded), entitlement(unusable)));
        // An unusable feature on its own yields its status text as the failure.
        assertEquals(singletonMap("failure", "Feature is disabled"), features(null, entitlement(unusable)));
        // an invalid term wins at once, over usable products too
        String failure = (String) features(null, entitlement(product(CONNECT)), entitlement(expired)).get("failure");
        // The expired term comes from a second entitlement and still overrides the usable CONNECT
        // in the first.
        assertTrue(failure, failure.startsWith("License expired on"));
        // With no entitlements at all, the result is a single fixed failure.
        assertEquals(singletonMap("failure", "No features found"), features(null));
    }
}
