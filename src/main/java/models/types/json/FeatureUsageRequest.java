package models.types.json;

import java.util.HashMap;

/**
 * Body of PUT /usage: the customer identity, an optional access key and the usage per feature.
 */
public class FeatureUsageRequest extends CustomerIdentity
{

	public String                access_key_id;
	public HashMap<String, Long> usage = new HashMap<>();


	@Override
	public String toString()
	{
		return super.toString() + " access_key_id [" + access_key_id + "] usage " + usage;
	}
}
