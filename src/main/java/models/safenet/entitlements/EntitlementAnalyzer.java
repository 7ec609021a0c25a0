/*
 * Turns a list of entitlements into one map of feature values or a failure message.
 * ProductAnalyzer checks each product of each entitlement, and consolidate merges those results
 * per entitlement and then again across entitlements, using the same rules both times. A usable
 * result's map is then narrowed to the requested names or, when none are requested, kept whole
 * with a "failure" key added.
 */
package models.safenet.entitlements;

import com.sfnt.saas.common.entitlement.Entitlement;
import com.sfnt.saas.common.entitlement.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntitlementAnalyzer
{

	/**
	 * ProductAnalyzer holds no fields, so this one instance serves every product of every
	 * entitlement.
	 */
	private final ProductAnalyzer     m_ProductAnalyzer = new ProductAnalyzer();

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// *** Accessors ***
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	public HashMap<String, Object> getFeatures(List<Entitlement> p_Entitlements, String[] p_RequestedFeatureNames)
	{
		ArrayList<FeatureAnalysis> entitlements = new ArrayList<>();

		for (Entitlement entitlement : p_Entitlements)
			entitlements.add(analyze(entitlement));

		FeatureAnalysis fa = consolidate(entitlements);

		// An empty entitlement list reaches here as a NO_FEATURES failure from consolidate, so the
		// caller gets a map holding only "failure" set to "No features found".
		if (fa.isUsable())
		{
			// This is the analysis's own map, not a copy, and filter removes entries from it in
			// place.
			HashMap<String, Object> features = fa.getFeatures();
			if (p_RequestedFeatureNames == null)
				features.put("failure", "");
			else
				filter(features, p_RequestedFeatureNames);
			return features;
		}

		HashMap<String, Object> features = new HashMap<String, Object>();
		features.put("failure", fa.getFailure());
		return features;
	}


	private FeatureAnalysis analyze(Entitlement p_Entitlement)
	{
		ArrayList<FeatureAnalysis> products = new ArrayList<>();
		for (Product product : p_Entitlement.getProducts())
			products.add(m_ProductAnalyzer.analyze(p_Entitlement, product));
		return consolidate(products);
	}


	private FeatureAnalysis consolidate(ArrayList<FeatureAnalysis> p_AnalysisList)
	{
		// Reached for an entitlement with no products, or for an empty entitlement list.
		if (p_AnalysisList.isEmpty()) return new FeatureAnalysis().failure(FailureSeverity.NO_FEATURES, "No features found");

		// Merge all usable results; otherwise keep the most severe failure.
		FeatureAnalysis consolidated = new FeatureAnalysis();
		FeatureAnalysis failure = null;
		boolean hasUsableResult = false;

		for (FeatureAnalysis fa : p_AnalysisList)
			if (fa.isUsable())
			{
				hasUsableResult = true;
				// putAll lets a later result overwrite a same-named feature from an earlier one.
				consolidated.putFeatures(fa.getFeatures());
			}
			else if (fa.getFailureSeverity() == FailureSeverity.TERM_INVALID)
			{
				// The first TERM_INVALID ends the scan even if other results are usable. The
				// returned object may already hold features merged from earlier entries, but the
				// failure makes it unusable.
				return consolidated.failure(fa.getFailureSeverity(), fa.getFailure());
			}
			else if (failure == null)
				failure = fa;
			else if (fa.getFailureSeverity().isMoreSevereThan(failure.getFailureSeverity())) failure = fa;

		if (hasUsableResult)
			return consolidated;
		else
			return failure;
	}


	private void filter(HashMap<String, Object> p_Features, String[] p_RequestedFeatureNames)
	{
		// Removal goes through the iterator, because removing through the map during iteration
		// would throw ConcurrentModificationException.
		Iterator<Map.Entry<String, Object>> it = p_Features.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Object> entry = it.next();
			if (!contains(p_RequestedFeatureNames, entry.getKey()))
				it.remove();
		}
	}


	private boolean contains(String[] p_RequestedFeatureNames, String p_SolrafenFeatureName)
	{
		if (p_RequestedFeatureNames == null) return true;
		for (int i = 0; i < p_RequestedFeatureNames.length; ++i)
			if (p_RequestedFeatureNames[i].equalsIgnoreCase(p_SolrafenFeatureName)) return true;
		return false;
	}
}
