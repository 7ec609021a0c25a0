package providers;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@Provider
public class JsonObjectMapperProvider implements ContextResolver<ObjectMapper>
{

	private static ObjectMapper c_ObjectMapper;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// *** ContextResolver ***
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public ObjectMapper getContext(Class<?> type)
	{
		return getObjectMapper();
	}


	/**
	 * Created on first call and then shared by every resolved type; synchronized, so no caller gets
	 * it before its inclusion is set.
	 */
	public static synchronized ObjectMapper getObjectMapper()
	{
		if (c_ObjectMapper == null)
		{
			c_ObjectMapper = new ObjectMapper();
			// NON_EMPTY drops null and empty values, such as empty strings and collections, from
			// serialized output.
			c_ObjectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);
		}
		return c_ObjectMapper;
	}
}
