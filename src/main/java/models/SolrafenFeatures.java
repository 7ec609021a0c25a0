/*
 * Lists the licensed feature names by their wire strings; for example, OVERALL gives "transfers".
 * The FAILURE name keys the rejection message in a feature list.
 */
package models;

/**
 * Core features for Solrafen Licensing.
 */
public enum SolrafenFeatures
{

    OVERALL("transfers"),
    USAGE_KB_IN("usage_kb_in"),
    USAGE_KB_OUT("usage_kb_out"),
    MAXIMUM_BANDWIDTH("maximum_bandwidth"),
    AWS_S3_ENABLED("aws_s3_enabled"),
    CONNECT_ENABLED("connect_enabled"),
    MOBILE_ENABLED("mobile_enabled"),
    FAILURE("failure");

    private final String m_FeatureName;

    private SolrafenFeatures(final String p_FeatureName)
    {
        m_FeatureName = p_FeatureName;
    }

    /**
     * Gets name.
     * @return Name.
     */
    public String getName()
    {
        return m_FeatureName;
    }
}
