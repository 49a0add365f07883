/*
 * Both lookups read only Settings: share.<id>.comment is parsed as a boolean, so any text but true
 * (ignoring case) gives false, and sharetoken.<token> gives the object id.
 */
package com.lanvebex.stubs;

import jakarta.json.Json;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Set;

/**
 * Stand-in for the share service: the comment right of a shared object and the object of a share
 * token, from the shares of the settings; 404 for what is not shared.
 */
@ApplicationPath("/stubs/scdatamgt")
public class ShareServiceStub extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(Shares.class);
    }

    @Path("/share/v1")
    @Produces(MediaType.APPLICATION_JSON)
    public static class Shares {

        @GET
        @Path("services/drive/accesses/{objectId}")
        public Response getAccess(@PathParam("objectId") String objectId) {
            String comment = Settings.get("share." + objectId + ".comment");
            if (comment == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            return Response.ok(Json.createObjectBuilder().add("comment", Boolean.parseBoolean(comment)).build().toString()).build();
        }

        @GET
        @Path("guest/{token}")
        public Response getGuestAccess(@PathParam("token") String token) {
            String objectId = Settings.get("sharetoken." + token);
            if (objectId == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            return Response.ok(Json.createObjectBuilder().add("objectid", objectId).build().toString()).build();
        }
    }
}
