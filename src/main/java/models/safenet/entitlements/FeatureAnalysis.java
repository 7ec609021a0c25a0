/*
 * Carries one analysis outcome: a feature map plus an optional failure, where a null severity
 * means usable. failure() marks the object and returns it for chaining, leaving any collected
 * features in place, so a failed result can still hold features that callers ignore.
 */
package models.safenet.entitlements;

import java.util.HashMap;

class FeatureAnalysis
{

	private HashMap<String, Object> m_Features        = new HashMap<>();

	private String                  m_Failure;
	private FailureSeverity         m_FailureSeverity;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// *** Accessors ***
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	boolean isUsable()
	{
		return m_FailureSeverity == null;
	}


	HashMap<String, Object> getFeatures()
	{
		return m_Features;
	}


	String getFailure()
	{
		return m_Failure;
	}


	FailureSeverity getFailureSeverity()
	{
		return m_FailureSeverity;
	}


	FeatureAnalysis failure(FailureSeverity p_FailureSeverity, String p_Failure)
	{
		m_FailureSeverity = p_FailureSeverity;
		m_Failure = p_Failure;
		return this;
	}


	void putFeature(String p_Name, Object p_Val)
	{
		m_Features.put(p_Name, p_Val);
	}


	/**
	 * Names already present are overwritten by the incoming values.
	 */
	void putFeatures(HashMap<String, Object> p_Features)
	{
		m_Features.putAll(p_Features);
	}
}
