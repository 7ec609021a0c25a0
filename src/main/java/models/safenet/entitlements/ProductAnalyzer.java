/*
 * Checks one product's features against one entitlement and collects the usable ones under mapped
 * names. An invalid "term" stops the scan with TERM_INVALID, while an exhausted "usage_mb_total"
 * records USAGE_EXCEEDED and the scan goes on. Other usable features are converted and stored.
 * After the scan, a product whose other features are all unusable with one shared status becomes
 * PRODUCT_UNUSABLE, and a product that collected nothing becomes NO_FEATURES.
 */
package models.safenet.entitlements;

import com.solrafen.safenet.cloudconnect.util.FeatureHelper;
import com.sfnt.saas.common.entitlement.Entitlement;
import com.sfnt.saas.common.entitlement.Feature;
import com.sfnt.saas.common.entitlement.Product;

import java.util.Date;

import models.safenet.FeatureMap;

public class ProductAnalyzer
{

	public FeatureAnalysis analyze(Entitlement p_Entitlement, Product p_Product)
	{
		FeatureAnalysis res = new FeatureAnalysis();
		// Stays true only while no other feature is usable and every unusable one reports the same
		// status.
		boolean identicallyUnusable = true;
		String unusableStatus = null;

		for (Feature feature : p_Product.getFeatures())
			if ("term".equals(feature.getName()))
			{
				if (!isTermValid(res, p_Entitlement, feature)) return res;
			}
			else if ("usage_mb_total".equals(feature.getName()))
			{
				// An exceeded volume sets the failure but scanning continues; a final
				// PRODUCT_UNUSABLE, which is less severe, does not replace it.
				isTransferVolumeBelowLimit(res, feature);
			}
			else if (FeatureHelper.isUsable(feature))
			{
				identicallyUnusable = false;
				Object val = FeatureMap.convertToLicenseValue(feature);
				// A usable feature whose converted value is null is dropped. It has already
				// cleared identicallyUnusable, though, so the product can still end as
				// NO_FEATURES.
				if (val != null) res.putFeature(FeatureMap.getSolrafenFeatureName(feature.getName()), val);
			}
			else if (identicallyUnusable)
			{
				if (unusableStatus == null)
					unusableStatus = feature.getUsabilityStatus();
				else if (!unusableStatus.equals(feature.getUsabilityStatus()))
					identicallyUnusable = false;
			}

		// For example, two unusable features that both report status "X" give PRODUCT_UNUSABLE
		// with "X". Statuses "X" and "Y" skip this branch and fall to NO_FEATURES if nothing was
		// collected.
		if (identicallyUnusable && unusableStatus != null
				&& FailureSeverity.PRODUCT_UNUSABLE.isMoreSevereThan(res.getFailureSeverity()))
			res.failure(FailureSeverity.PRODUCT_UNUSABLE, unusableStatus);
		else if (res.getFailureSeverity() == null && res.getFeatures().isEmpty())
			res.failure(FailureSeverity.NO_FEATURES, "No features found");

		return res;
	}


	private boolean isTermValid(FeatureAnalysis p_Res, Entitlement p_Entitlement, Feature p_Feature)
	{
		if (FeatureHelper.isUsable(p_Feature))
			return true;
		else if (startsWith(p_Feature.getUsabilityStatus(), "License is expired"))
		{
			Date endDate = FeatureMap.getEndDate(p_Feature, p_Entitlement.getTimeZone());
			p_Res.failure(FailureSeverity.TERM_INVALID, "License expired on " + FeatureMap.toDisplayDate(endDate));
		}
		else if (startsWith(p_Feature.getUsabilityStatus(), "License is not in active state"))
		{
			Date startDate = FeatureMap.getStartDate(p_Feature, p_Entitlement.getTimeZone());
			p_Res.failure(FailureSeverity.TERM_INVALID,
					"License not activated (activation date " + FeatureMap.toDisplayDate(startDate) + ")");
		}
		else
			return true;
		return false;
	}


	private boolean startsWith(String p_Status, String p_Prefix)
	{
		// Null-safe prefix test: two nulls match, but a single null does not.
		if (p_Status == null) return p_Prefix == null;
		if (p_Prefix == null) return false;
		return p_Status.startsWith(p_Prefix);
	}


	private boolean isTransferVolumeBelowLimit(FeatureAnalysis p_Result, Feature p_Feature)
	{
		if (!FeatureHelper.isUsable(p_Feature))
		{
			Long cap = FeatureMap.getCount(p_Feature);
			p_Result.failure(FailureSeverity.USAGE_EXCEEDED,
					"License disabled: maximum transfer volume" + (cap == null ? "" : " of " + cap + " MB")
							+ " reached.");
			return false;
		}
		return true;
	}
}
