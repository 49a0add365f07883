/*
 * Exposes GET and POST on /subjects/{subjectid}/comments, to list the comments on a subject or add
 * one. Each method first gets an authenticated platform context from an inherited helper; POST
 * also passes the CSRF header. If the helper throws WebApplicationException, its response is
 * returned as is. Otherwise a comment wrapper from the factory does the work and its response is
 * returned, and any exception it throws becomes a 500 carrying the exception message.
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
@Path("/subjects/{subjectid}/comments")
public class ENORest3DCommentsProxy extends ENO3DCommentProxyRestService {

	/**
	 * Must match the {subjectid} variable in the class-level path, or the path parameter arrives
	 * as null.
	 */
	private static final String SUBJECTID = "subjectid";

	/**
	 * Service GET /subjects/{uri}/comments
	 * @param sSubject
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getComments(
			@Context HttpServletRequest httpRequest,
			@PathParam(SUBJECTID) String sSubject,
			@QueryParam("page_number") String page_number, 
			@QueryParam("page_size") String page_size,
			@QueryParam("total_pages") String total_pages, 
			@QueryParam("order_by") String order_by,
			@QueryParam("offset") String offset,
			@QueryParam(ENORest3DCommentServices.QUERY_SECURITYCONTEXT) @DefaultValue("") String role) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// Reading takes the subject and the SecurityContext role (empty by default) but no
			// CSRF token.
			ctx = getAuthenticatedContextWithDataAccess(httpRequest, sSubject, role);
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		ENORest3DCommentWrapperFactory wrapperFactory = new ENORest3DCommentWrapperFactory();
		ENORest3DCommentWrapper wrapper = wrapperFactory.get3DCommentWrapper(ctx, httpRequest,null);
		
		try {
			// Paging values are passed as raw strings and are null when absent from the query.
			// Offset comes before order_by in this call, unlike in the parameter list.
			return wrapper.getComments(sSubject, page_number, page_size, total_pages, offset,order_by);
		}
		catch (Exception e) {
			// Only the exception message reaches the client; a null message gives a 500 with no
			// entity.
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}

	/**
	 * Service POST /subjects/{uri}/comments
	 * @param sSubject
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createComment(
			@Context HttpServletRequest httpRequest,
			@HeaderParam(ENORest3DCommentServices.HEADER_CSRF) final String csrf,
			@PathParam(SUBJECTID) String sSubject,
			@QueryParam(ENORest3DCommentServices.QUERY_SECURITYCONTEXT) @DefaultValue("") String role,
			String commentToCreate
	) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// Writing goes through the helper variant that also receives the X-DS-CSRFTOKEN header
			// value.
			ctx = getAuthenticatedContextWithDataAccessAndCsrf(httpRequest, sSubject, role, csrf);
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		ENORest3DCommentWrapperFactory wrapperFactory = new ENORest3DCommentWrapperFactory();
		ENORest3DCommentWrapper wrapper = wrapperFactory.get3DCommentWrapper(ctx, httpRequest,null);
		
		try {
			// The JSON body is forwarded unparsed as a string.
			return wrapper.addComment(sSubject,commentToCreate);
		}
		catch (Exception e) {
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}

}
