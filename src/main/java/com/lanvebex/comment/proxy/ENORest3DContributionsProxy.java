/*
 * Serves GET /subjects/{subjectid}/contributions. It authenticates the request for the subject
 * through the inherited helper and returns that helper's response if it throws
 * WebApplicationException. It then builds a comment wrapper and returns the wrapper's paged
 * contributions response, turning any wrapper exception into a 500 carrying the exception message.
 */
package com.lanvebex.comment.proxy;

import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapperFactory;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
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
@Path("/subjects/{subjectid}/contributions")
public class ENORest3DContributionsProxy extends ENO3DCommentProxyRestService {

	private static final String SUBJECTID = "subjectid";

	/**
	 * Service GET /subjects/{uri}/contributions
	 * @param sSubject
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getContributions(
			@Context HttpServletRequest httpRequest,
			@PathParam(SUBJECTID) String sSubject,
			@QueryParam("page_number") String page_number, 
			@QueryParam("page_size") String page_size,
			@QueryParam("total_pages") String total_pages, 
			@QueryParam("order_by") String order_by,
			@QueryParam(ENORest3DCommentServices.QUERY_SECURITYCONTEXT) @DefaultValue("") String role) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// This read-only call reads no CSRF header; the role comes from the SecurityContext
			// query parameter, empty by default.
			ctx = getAuthenticatedContextWithDataAccess(httpRequest, sSubject, role);
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		ENORest3DCommentWrapperFactory wrapperFactory = new ENORest3DCommentWrapperFactory();
		ENORest3DCommentWrapper wrapper = wrapperFactory.get3DCommentWrapper(ctx, httpRequest,null);
		
		try {
			// Unlike the comments listing, no offset is taken. The paging values are passed as raw
			// strings, null when absent from the query.
			return wrapper.getContributions(sSubject, page_number, page_size, total_pages, order_by);
		}
		catch (Exception e) {
			// The exception message becomes the entity of the 500; a null message leaves the
			// response empty.
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}

}
