package models.types.json;

import java.util.HashMap;

/**
 * Feature name to "success" or "failure" for each feature of a usage request.
 */
public class FeatureUsageResponse
{

	public HashMap<String, String> usage = new HashMap<>();


	@Override
	public String toString()
	{
		return String.valueOf(usage);
	}
}
