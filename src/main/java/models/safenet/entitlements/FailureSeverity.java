/*
 * Ranks failure kinds by declaration order, where a later constant is more severe and null ranks
 * below every constant.
 */
package models.safenet.entitlements;

public enum FailureSeverity
{
	NO_FEATURES,
	PRODUCT_UNUSABLE,
	USAGE_EXCEEDED,
	TERM_INVALID,
	;


	public boolean isMoreSevereThan(FailureSeverity p_Other)
	{
		return p_Other == null || this.ordinal() > p_Other.ordinal();
	}
}
