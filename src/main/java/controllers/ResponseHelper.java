/*
 * Turns request-validation failures and backend exceptions into JAX-RS WebApplicationExceptions
 * that carry an ErrorResponse body. The ensureNotEmpty checks throw 400 through badRequest. The
 * two-argument error picks an HTTP status from a CloudConnectException's error code, then hands
 * off to the four-argument error, which builds the response and throws it.
 */
package controllers;

import com.solrafen.safenet.cloudconnect.CloudConnectException;
import com.solrafen.safenet.cloudconnect.ErrorCode;

import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import models.types.json.Error;
import models.types.json.ErrorResponse;

public class ResponseHelper
{

    /**
     * Rejects null or zero-length strings with 400; a value of only spaces passes, since isEmpty
     * checks length alone.
     */
    public static void ensureNotEmpty( final String p_Label, final String p_Value ) throws WebApplicationException
    {
        if( p_Value == null || p_Value.isEmpty() )
        {
            badRequest( p_Label );
        }
    }


    /**
     * Same rule for maps: null or no entries gives 400.
     */
    public static void ensureNotEmpty( final String p_Label, final Map<?, ?> p_Value ) throws WebApplicationException
    {
        if( p_Value == null || p_Value.isEmpty() )
        {
            badRequest( p_Label );
        }
    }


    /**
     * Returns only when given a WebApplicationException; every other input ends in a throw, so
     * callers write throw error(...) to cover both cases.
     */
    public static WebApplicationException error( final String p_ErrorMsg, final Throwable p_Exception ) throws WebApplicationException
    {
        // do not wrap if this is the same exception!
        if( p_Exception instanceof WebApplicationException )
        {
            // Passing it through keeps the status and body chosen where it was first thrown.
            return (WebApplicationException) p_Exception;
        }

        // An exception that is not a CloudConnectException, such as an IOException, keeps 500 with
        // the UNKNOWN code.
        Status httpStatus = Status.INTERNAL_SERVER_ERROR;

        // by default return UNKNOWN code
        ErrorCode errorCode = ErrorCode.UNKNOWN;

        // customize using exception type
        if( p_Exception instanceof CloudConnectException )
        {
            final CloudConnectException licEx = (CloudConnectException) p_Exception;
            errorCode = licEx.getErrorCode();
            // License-state codes map to 404, invalid-request codes to 400, and every other code
            // to 503; for example, WS_LICENSE_EXPIRED yields 404 with that code in the body.
            switch( errorCode )
            {
            case WS_LICENSE_NOT_FOUND:
            case WS_LICENSE_DISABLED:
            case WS_LICENSE_EXPIRED:
            case WS_LICENSE_NOT_ACTIVE:
            case WS_LICENSE_REVOKED:
                httpStatus = Status.NOT_FOUND;
                break;

            case WS_AUTHORIZATION_HEADER_MISSING:
            case WS_DATE_HEADER_MISSING:
            case WS_INVALID_PARAM:
            case WS_INVALID_PARAM_CUSTOMER:
            case WS_INVALID_PARAM_ENTITLEMENT_ID:
            case WS_INVALID_PARAM_FEATURE_ID:
            case WS_INVALID_PARAM_MACHINE_ID:
            case WS_INVALID_PARAM_PRODUCT_NAME:
            case WS_INVALID_PARAM_SESSION_HANDLE:
            case WS_INVALID_PARAM_USAGE:
            case WS_INVALID_PARAM_USER:
            case WS_INVALID_PARAM_VENDOR_DATA:
            case WS_INVALID_PARAM_VENDOR_ID:
            case WS_INVALID_PARAMETER_FORMAT:
            case WS_INVALID_REQUEST_MSG:
            case WS_INVALID_WS_URI:
            case WS_WRONG_VERSION:
            case WS_XML_NOT_WELL_FORMED:
                httpStatus = Status.BAD_REQUEST;
                break;

            default:
                httpStatus = Status.SERVICE_UNAVAILABLE;
                break;
            }
        }

        // The four-argument overload throws the exception it builds, so control leaves from inside
        // that call.
        throw error( httpStatus, errorCode, p_ErrorMsg, p_Exception );
    }


    /**
     * Always throws. The body uses the given code unless it is null or UNKNOWN, in which case a
     * CloudConnectException cause supplies its own code.
     */
    public static WebApplicationException error( final Status p_Status,
                                                 final ErrorCode p_ErrorCode,
                                                 final String p_ErrorMsg,
                                                 final Throwable p_Exception ) throws WebApplicationException
    {
        // use suggested error code (if any)
        ErrorCode errorCode = p_ErrorCode;

        // if suggested code is unavailable use the one from exception (if valid)
        if( errorCode == null || errorCode == ErrorCode.UNKNOWN )
        {
            if( p_Exception instanceof CloudConnectException )
            {
                errorCode = ((CloudConnectException) p_Exception).getErrorCode();
            }
        }

        // The cause falls back to a new Exception built from the message; the body holds the
        // numeric code, the message and the exception.
        throw new WebApplicationException(

                        // wrapped exception must not be null
                        p_Exception != null ? p_Exception : new Exception( p_ErrorMsg ),

                        Response.status( p_Status )
                                        .entity( new ErrorResponse(
                                                        new Error( errorCode.getCode(),
                                                                   p_ErrorMsg,
                                                                   p_Exception ) ) )
                                        .build() );
    }


    /**
     * The body's code is the HTTP status 400 itself, and its message is the label plus " not
     * specified!", for example "license_id not specified!".
     */
    private static void badRequest( final String p_Label )
    {
        throw new WebApplicationException(
                        Response.status( Status.BAD_REQUEST )
                                        .entity( new ErrorResponse( new Error(
                                                        Status.BAD_REQUEST.getStatusCode(),
                                                        p_Label + " not specified!" ) ) ).build() );
    }

}
