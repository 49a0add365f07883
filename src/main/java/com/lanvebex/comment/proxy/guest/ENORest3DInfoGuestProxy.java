/*
 * Answers /session/info with a JSON object holding the CSRF token for the request, without any
 * guest login or share-token check.
 */
package com.lanvebex.comment.proxy.guest;

import jakarta.json.Json;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/session/info")
public class ENORest3DInfoGuestProxy extends RestService {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSessionInfo(@Context final HttpServletRequest request) throws FrameworkException {
        // Stays null because no platform context is opened, and buildResponse receives it as is.
        final matrix.db.Context context = null;
        final String csrfToken = ENOCommonWSServices.getCSRFToken(request);

        final JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
        // The response holds this single field. The data-changing endpoints in this package read
        // their token from the X-DS-CSRFTOKEN header.
        responseBuilder.add("csrfToken", csrfToken);

        return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, responseBuilder.build().toString(), request);
    }

}
