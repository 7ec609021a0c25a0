/*
 * Checks how ResponseHelper.error turns a cause into a WebApplicationException. The status depends
 * on the kind of cause. The ErrorResponse body carries the ErrorCode's number, the given user
 * message and the cause's toString as internal info.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.solrafen.safenet.cloudconnect.CloudConnectException;
import com.solrafen.safenet.cloudconnect.ErrorCode;

import javax.ws.rs.WebApplicationException;

import models.types.json.ErrorResponse;

import org.junit.Test;

public class ResponseHelperTest
{
    /**
     * error is expected to throw; if it returns instead, the test fails. The trailing return only
     * satisfies the compiler.
     */
    private static WebApplicationException thrown(Throwable p_Cause)
    {
        try
        {
            ResponseHelper.error("Cannot retrieve features", p_Cause);
        }
        catch (WebApplicationException ex)
        {
            return ex;
        }
        fail("error() returned instead of throwing");
        return null;
    }

    private static void assertMapped(int p_Status, ErrorCode p_Code, Throwable p_Cause)
    {
        WebApplicationException ex = thrown(p_Cause);
        assertEquals(p_Status, ex.getResponse().getStatus());
        // The response entity is the ErrorResponse object itself, so its fields can be read
        // directly.
        ErrorResponse body = (ErrorResponse) ex.getResponse().getEntity();
        assertEquals(Integer.valueOf(p_Code.getCode()), body.error.code);
        assertEquals("Cannot retrieve features", body.error.user_message);
        assertEquals(p_Cause.toString(), body.error.internal_info);
    }

    @Test
    public void licenseErrorsMapTo404BadRequestsTo400AndOtherLicenseServerErrorsTo503()
    {
        // Expired and unknown licenses map to 404, an invalid user parameter to 400, and any other
        // CloudConnect error such as exceeded usage to 503.
        assertMapped(404, ErrorCode.WS_LICENSE_EXPIRED, new CloudConnectException(ErrorCode.WS_LICENSE_EXPIRED, "expired"));
        assertMapped(404, ErrorCode.WS_LICENSE_NOT_FOUND, new CloudConnectException(ErrorCode.WS_LICENSE_NOT_FOUND, "none"));
        assertMapped(400, ErrorCode.WS_INVALID_PARAM_USER, new CloudConnectException(ErrorCode.WS_INVALID_PARAM_USER, "user"));
        assertMapped(503, ErrorCode.WS_USAGE_EXCEEDED, new CloudConnectException(ErrorCode.WS_USAGE_EXCEEDED, "used up"));
    }

    @Test
    public void otherExceptionsMapTo500WithTheUnknownCodeAndWebExceptionsPassUnchanged()
    {
        // A cause that is not a CloudConnectException maps to 500 with the UNKNOWN code.
        assertMapped(500, ErrorCode.UNKNOWN, new IllegalStateException("broken"));

        WebApplicationException own = new WebApplicationException(418);
        // A WebApplicationException cause is returned, not thrown, as the same object, and the
        // message argument plays no part.
        assertSame(own, ResponseHelper.error("ignored", own));
    }
}
