/*
 * Converts license features into the values, dates and strings the rest of the code works with.
 * convertToLicenseValue and the date and count getters read a feature's attributes through
 * FeatureHelper, compare attribute names ignoring case, and use the first match. Dates are parsed
 * with one shared formatter after a time-zone string is appended, and are formatted back with two
 * other shared formatters. The formatters are static and shared by every caller, so each use locks
 * the formatter it touches.
 */
package models.safenet;

import com.solrafen.safenet.cloudconnect.util.FeatureHelper;
import com.sfnt.saas.common.entitlement.Attribute;
import com.sfnt.saas.common.entitlement.Feature;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for mapping SafeNet features, their attributes and dates to the values used by the
 * license server.
 */
public class FeatureMap
{
    //~ Static fields/initializers ---------------------------------------------

    /** Class logger */
    private static final Logger LOG = LoggerFactory.getLogger(FeatureMap.class);

    /**
     * Output format for toSolrafenDate: date and time joined by a literal T, followed by a numeric
     * offset such as +0000.
     */
    private static final SimpleDateFormat ISO8601_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Output format for toDisplayDate, ending in a time-zone name rather than a numeric offset.
     */
    private static final SimpleDateFormat DISPLAY_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    /**
     * Parse pattern for attribute dates: the zone must follow the seconds, wrapped in parentheses.
     */
    private static final DateFormat SAFENET_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss (z)");

    /**
     * Attribute names are compared ignoring case, so an attribute named "max count" also matches.
     */
    public static final String MAX_COUNT = "Max Count";
    private static final String START_DATE = "Start Date";
    private static final String END_DATE = "End Date";

    //~ Methods ----------------------------------------------------------------

    /**
     * Maps SafeNet feature names to local feature names (currently identical)
     */
    public static String getSolrafenFeatureName(String p_SafeNetFeatureName)
    {
        return p_SafeNetFeatureName;
    }

    /**
     * Maps local feature names to SafeNet feature names (currently identical)
     */
    public static String getSafeNetFeatureName(String p_SolrafenFeatureName)
    {
        return p_SolrafenFeatureName;
    }

    /**
     * Maps SafeNet features to boolean or count values; null if the feature is not usable
     */
    public static Object convertToLicenseValue(Feature p_Feature)
    {
        // Unusable features give null before the name is checked, so an unusable feature whose
        // name ends in "Enabled" returns null, not TRUE.
        if (!FeatureHelper.isUsable(p_Feature))
        {
            return null;
        }
        else if (p_Feature.getName().toLowerCase().endsWith("enabled"))
        {
            // A name ending in "enabled", in any case, marks an on/off switch, so its Max Count
            // attribute is never read.
            return Boolean.TRUE;
        }
        // Any other usable feature gives its Max Count as a Long, or null when it has no such
        // attribute.
        return getCount(p_Feature);
    }

    public static Date getStartDate(Feature p_SafeNetFeature,
                                    String  p_TimeZone)
    {
        return getDate(p_SafeNetFeature, START_DATE, p_TimeZone);
    }

    public static Date getEndDate(Feature p_SafeNetFeature,
                                  String  p_TimeZone)
    {
        return getDate(p_SafeNetFeature, END_DATE, p_TimeZone);
    }

    /**
     * Used by getStartDate and getEndDate. Returns the first attribute whose name matches, parsed
     * as a date; returns null when none matches or the value is null or cannot be parsed.
     */
    private static Date getDate(Feature p_SafeNetFeature,
                                String  p_AttributeName,
                                String  p_TimeZone)
    {
        List<Attribute> atts =
            FeatureHelper.getAttributes(p_SafeNetFeature);

        for (Attribute attribute : atts)
        {
            if (attribute.getName().equalsIgnoreCase(p_AttributeName))
            {
                return parseSafenetDate(attribute.getValue(), p_TimeZone);
            }
        }
        return null;
    }

    /**
     * Returns a Date for the given SafeNet date value, or null if it cannot be parsed
     */
    private static Date parseSafenetDate(String p_Date,
                                         String p_TimeZone)
    {
        if (p_Date == null)
        {
            return null;
        }
        // The zone is appended after a space because the pattern ends with " (z)". For a value
        // that stops after the seconds, p_TimeZone must carry its own parentheses, e.g. "(UTC)".
        // DateFormat.parse(String) ignores text left over after a full match, so a value that
        // already ends with a zone keeps that zone and the appended one is dropped.
        String date = p_Date + " " + p_TimeZone;
        try
        {
            // SimpleDateFormat keeps mutable state while parsing, so the shared instance is locked
            // for each call.
            synchronized (SAFENET_DATE_FORMAT)
            {
                return SAFENET_DATE_FORMAT.parse(date);
            }
        }
        catch (ParseException ex)
        {
            // Parse failures are logged and turned into null, so callers cannot tell a bad value
            // from a missing attribute.
            LOG.warn("Invalid date [" + date + "]");
        }
        return null;
    }

    public static String toSolrafenDate(Date p_Date)
    {
        // The lock is needed for formatting too, because SimpleDateFormat also keeps mutable state
        // while formatting.
        synchronized (ISO8601_DATE_FORMAT)
        {
            return ISO8601_DATE_FORMAT.format(p_Date);
        }
    }

    public static String toDisplayDate(Date p_Date)
    {
        synchronized (DISPLAY_DATE_FORMAT)
        {
            return DISPLAY_DATE_FORMAT.format(p_Date);
        }
    }

    public static Long getCount(Feature p_SafeNetFeature)
    {
        List<Attribute> atts =
            FeatureHelper.getAttributes(p_SafeNetFeature);

        for (Attribute attribute : atts)
        {
            if (attribute.getName().equalsIgnoreCase(MAX_COUNT))
            {
                // The value is parsed as a decimal long. A non-numeric value throws
                // NumberFormatException to the caller, which includes convertToLicenseValue.
                return new Long(attribute.getValue());
            }
        }
        return null;
    }
}
