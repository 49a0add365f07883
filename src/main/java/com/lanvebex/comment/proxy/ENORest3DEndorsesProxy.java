/*
 * Serves the endorsement collection of a subject at /subjects/{subjectid}/endorses: GET lists
 * endorsements and POST adds one. Both obtain an authenticated context from an inherited helper
 * first, and POST also passes the CSRF header. A WebApplicationException from the helper is
 * answered with its own response. Otherwise a comment wrapper from the factory produces the
 * result, and any exception it throws becomes a 500 carrying the message.
 */
package com.lanvebex.comment.proxy;

import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapperFactory;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Comment service tool
 */
@Path("/subjects/{subjectid}/endorses")
public class ENORest3DEndorsesProxy extends ENO3DCommentProxyRestService {

	private static final String SUBJECTID = "subjectid";

	/**
	 * Service GET /subjects/{uri}/endorses
	 * @param sSubject
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEndorses(
			@Context HttpServletRequest httpRequest,
			@DefaultValue("") @PathParam(SUBJECTID) String sSubject,
			@QueryParam(ENORest3DCommentServices.QUERY_RANGE) String range,
			@QueryParam(ENORest3DCommentServices.QUERY_SECURITYCONTEXT) @DefaultValue("") String role) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// The read does not involve the CSRF header; the role defaults to the empty string.
			ctx = getAuthenticatedContextWithDataAccess(httpRequest, sSubject, role);
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		ENORest3DCommentWrapperFactory wrapperFactory = new ENORest3DCommentWrapperFactory();
		ENORest3DCommentWrapper wrapper = wrapperFactory.get3DCommentWrapper(ctx, httpRequest, null);
		
		try {
			// The Range query value is passed through as a raw string and is null when the query
			// omits it.
			return wrapper.getEndorses(sSubject, range);
		}
		catch (Exception e) {
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}

	/**
	 * Service POST /subjects/{uri}/endorses
	 * @param sSubject
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addEndorse(
			@Context HttpServletRequest httpRequest,
			@HeaderParam(ENORest3DCommentServices.HEADER_CSRF) final String csrf,
			@DefaultValue("") @PathParam(SUBJECTID) String sSubject,
			@QueryParam(ENORest3DCommentServices.QUERY_SECURITYCONTEXT) @DefaultValue("") String role,
			String endorseToCreate
	) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// POST passes the X-DS-CSRFTOKEN header value to the authentication helper along with
			// the subject and role.
			ctx = getAuthenticatedContextWithDataAccessAndCsrf(httpRequest, sSubject, role, csrf);
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		ENORest3DCommentWrapperFactory wrapperFactory = new ENORest3DCommentWrapperFactory();
		ENORest3DCommentWrapper wrapper = wrapperFactory.get3DCommentWrapper(ctx, httpRequest, null);
		
		try {
			
			// The wrapper is always called with the id "me", the same value the single-endorse
			// POST insists on, so both routes reach the same wrapper call.
			return wrapper.addEndorse(sSubject, "me", endorseToCreate);
			
		}
		catch (Exception e) {
			// Only the exception message is returned, with status 500.
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}

}
