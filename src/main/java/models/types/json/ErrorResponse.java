package models.types.json;

/**
 * Body of every error response.
 */
public class ErrorResponse
{

	public Error error;


	public ErrorResponse(Error p_Error)
	{
		this.error = p_Error;
	}
}
