/*
 * Serves GET /session/info. It authenticates the caller and returns, as JSON of the form
 * {"csrfToken": ...}, the token that the write endpoints read from the X-DS-CSRFTOKEN header.
 */
package com.lanvebex.comment.proxy;

import jakarta.json.Json;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Comment service tool
 */
@Path("/session/info")
public class ENORest3DInfoProxy extends ENO3DCommentProxyRestService {

	/**
	 * Service GET /session/info
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSessionInfo(
			@Context HttpServletRequest httpRequest) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// No subject is involved, so only authentication with the default (empty) role is
			// requested, and no CSRF token is needed to fetch one.
			ctx = getAuthenticatedContextAndRole(httpRequest, "");
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		String strCSRFToken = ENOCommonWSServices.getCSRFToken(httpRequest);
		
		JsonObjectBuilder job = Json.createObjectBuilder();
		// JsonObjectBuilder.add throws NullPointerException for a null value, so a null token
		// makes this request fail here.
		job.add("csrfToken", strCSRFToken);
		
		// The common response builder is given the NO_ERROR type and the serialized JSON as its
		// body.
		return ENOCommonWSServices.buildResponse(ctx, ENOCSCollabSpaceConstant.ERROR_TYPE.NO_ERROR, job.build().toString(), httpRequest);
		
	}

}
