package models.types.json;

import java.util.ArrayList;

/**
 * Body of PUT /features: the customer identity and, optionally, the names of the features to list.
 */
public class FeatureListRequest extends CustomerIdentity
{

	/**
	 * Null, empty or a single "" asks for every feature.
	 */
	public ArrayList<String> features;


	@Override
	public String toString()
	{
		return super.toString() + " features " + features;
	}
}
