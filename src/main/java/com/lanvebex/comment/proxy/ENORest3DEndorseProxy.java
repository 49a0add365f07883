/*
 * Handles GET, POST, PUT and DELETE on a single endorsement at
 * /subjects/{subjectid}/endorses/{endorseid}. Each method authenticates against the subject first;
 * the three writes also pass the CSRF header. If authentication throws WebApplicationException,
 * its response is returned unchanged. The work is delegated to a comment wrapper from the factory,
 * and an exception from the wrapper becomes a 500 carrying its message. POST accepts only the
 * endorse id "me" and answers any other id with an invalid-parameter response.
 */
package com.lanvebex.comment.proxy;

import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapperFactory;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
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
@Path("/subjects/{subjectid}/endorses/{endorseid}")
public class ENORest3DEndorseProxy extends ENO3DCommentProxyRestService {

	private static final String SUBJECTID = "subjectid";
	/**
	 * Both constants must match the variables in the class-level path template.
	 */
	private static final String ENDORSEID = "endorseid";


	/**
	 * Service GET /subjects/{subjectid}/endorses/{endorseid}
	 * @param sSubject
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEndorse(
			@Context HttpServletRequest httpRequest,
			@DefaultValue("") @PathParam(SUBJECTID) String sSubject,
			@DefaultValue("") @PathParam(ENDORSEID) String endorseId,
			@QueryParam(ENORest3DCommentServices.QUERY_SECURITYCONTEXT) @DefaultValue("") String role) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// No CSRF header is needed for the read; the role defaults to the empty string.
			ctx = getAuthenticatedContextWithDataAccess(httpRequest, sSubject, role);
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		ENORest3DCommentWrapperFactory wrapperFactory = new ENORest3DCommentWrapperFactory();
		ENORest3DCommentWrapper wrapper = wrapperFactory.get3DCommentWrapper(ctx, httpRequest, null);
		
		try {
			// Both ids go to the wrapper exactly as received from the path.
			return wrapper.getEndorse(sSubject, endorseId);
		}
		catch (Exception e) {
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}


	/**
	 * Service POST /subjects/{subjectid}/endorses/{endorseid}
	 * @param sSubject
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addMyEndorse(
			@Context HttpServletRequest httpRequest,
			@HeaderParam(ENORest3DCommentServices.HEADER_CSRF) final String csrf,
			@DefaultValue("") @PathParam(SUBJECTID) String sSubject,
			@DefaultValue("") @PathParam(ENDORSEID) String endorseId,
			@QueryParam(ENORest3DCommentServices.QUERY_SECURITYCONTEXT) @DefaultValue("") String role,
			String endorseToCreate
	) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// Authentication and the CSRF check run before the endorse id is inspected, so a bad
			// id is reported only to a caller who passes them.
			ctx = getAuthenticatedContextWithDataAccessAndCsrf(httpRequest, sSubject, role, csrf);
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		// Only "me", in any letter case (for example "ME"), may be the target of creation; any
		// other id goes to the else branch.
		if (null != endorseId && "me".equalsIgnoreCase(endorseId)) {
			ENORest3DCommentWrapperFactory wrapperFactory = new ENORest3DCommentWrapperFactory();
			ENORest3DCommentWrapper wrapper = wrapperFactory.get3DCommentWrapper(ctx, httpRequest, null);
			
			try {
				
				// The id is forwarded as received, so its case may differ from "me".
				return wrapper.addEndorse(sSubject, endorseId, endorseToCreate);
				
			}
			catch (Exception e) {
				return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		}
		else {
			// Answers with the common invalid-parameter response and an empty detail; the wrapper
			// is never built on this path.
			return ENOCommonWSServices.buildResponse(ctx,ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER,"",httpRequest);
		}
		
	}


	/**
	 * Service PUT /subjects/{subjectid}/endorses/{endorseid}
	 * @param sSubject
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response editEndorse(
			@Context HttpServletRequest httpRequest,
			@HeaderParam(ENORest3DCommentServices.HEADER_CSRF) final String csrf,
			@DefaultValue("") @PathParam(SUBJECTID) String sSubject,
			@DefaultValue("") @PathParam(ENDORSEID) String endorseId,
			@QueryParam(ENORest3DCommentServices.QUERY_SECURITYCONTEXT) @DefaultValue("") String role,
			String endorseToCreate
	) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// Unlike POST, PUT does not restrict the endorse id; the wrapper receives it as is.
			ctx = getAuthenticatedContextWithDataAccessAndCsrf(httpRequest, sSubject, role, csrf);
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		ENORest3DCommentWrapperFactory wrapperFactory = new ENORest3DCommentWrapperFactory();
		ENORest3DCommentWrapper wrapper = wrapperFactory.get3DCommentWrapper(ctx, httpRequest, null);
		
		try {
			
			// The request body is forwarded unparsed, as a string.
			return wrapper.editEndorse(sSubject, endorseId, endorseToCreate);
		}
		catch (Exception e) {
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}

	/**
	 * Service DELETE /subjects/{subjectid}/endorses/{endorseid}
	 * @param sSubject
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@DELETE
	public Response deleteEndorse(
			@Context HttpServletRequest httpRequest,
			@HeaderParam(ENORest3DCommentServices.HEADER_CSRF) final String csrf,
			@DefaultValue("") @PathParam(SUBJECTID) String sSubject,
			@DefaultValue("") @PathParam(ENDORSEID) String endorseId,
			@QueryParam(ENORest3DCommentServices.QUERY_SECURITYCONTEXT) @DefaultValue("") String role
	) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// DELETE takes no body but still needs the CSRF header to pass authentication.
			ctx = getAuthenticatedContextWithDataAccessAndCsrf(httpRequest, sSubject, role, csrf);
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		ENORest3DCommentWrapperFactory wrapperFactory = new ENORest3DCommentWrapperFactory();
		ENORest3DCommentWrapper wrapper = wrapperFactory.get3DCommentWrapper(ctx, httpRequest, null);
		
		try {			
			return wrapper.removeEndorse(sSubject, endorseId);
		}
		catch (Exception e) {
			// As in the other methods, the exception message becomes the 500 entity.
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}

}
