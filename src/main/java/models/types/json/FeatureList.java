package models.types.json;

import java.util.HashMap;

/**
 * Feature name to value (true for an enabled feature, a count otherwise); "failure" holds the
 * reason when the license cannot be used.
 */
public class FeatureList
{

	public HashMap<String, Object> features = new HashMap<>();


	@Override
	public String toString()
	{
		return String.valueOf(features);
	}
}
