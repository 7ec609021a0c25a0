/*
 * Answers GET on the root path with the single shared Version instance, serialized as JSON.
 */
package controllers;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import models.Version;

@Path( "/" )
public class Application
{
    /**
     * Version info
     */
    @GET
    @Produces( MediaType.APPLICATION_JSON )
    public Version index()
    {
        return Version.VERSION;
    }
}
