/*
 * Serves GET on the original thumbnail of an annotation's media under a subject, declared as an
 * octet stream. It authenticates against the subject through the inherited helper and returns the
 * helper's response if that throws WebApplicationException. Otherwise it returns the comment
 * wrapper's response for the subject and annotation URI, and turns any exception into a 500 whose
 * entity is the message text.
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
@Path("/subjects/{subjectid}/media/{annotationuri}/type/thumb/key/original")
public class ENORest3DThumbnailOriginalProxy extends ENO3DCommentProxyRestService {

	private static final String SUBJECTID = "subjectid";
	/**
	 * Must match the {annotationuri} variable in the class-level path.
	 */
	private static final String ANNOTATIONURI = "annotationuri";

	/**
	 * Service GET /subjects/{subjectid}/media/{annotationuri}/type/thumb/key/original
	 * @param sSubject
	 * @param httpRequest
	 * @return
	 * @throws FrameworkException 
	 */
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getThumbnailOriginal(
			@Context HttpServletRequest httpRequest,
			@DefaultValue("") @PathParam(SUBJECTID) String sSubject,
			@DefaultValue("") @PathParam(ANNOTATIONURI) String annotationUri,
			@QueryParam(ENORest3DCommentServices.QUERY_SECURITYCONTEXT) @DefaultValue("") String role) throws FrameworkException {

		matrix.db.Context ctx = null;			

		try {
			// The read needs no CSRF header; the role defaults to the empty string.
			ctx = getAuthenticatedContextWithDataAccess(httpRequest, sSubject, role);
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		}
		
		ENORest3DCommentWrapperFactory wrapperFactory = new ENORest3DCommentWrapperFactory();
		ENORest3DCommentWrapper wrapper = wrapperFactory.get3DCommentWrapper(ctx, httpRequest,null);
		
		try {
			// The annotation URI matches a single path segment, so a slash inside it has to be
			// encoded by the caller.
			return wrapper.getAnnotationOriginalThumbnail(sSubject, annotationUri);
		}
		catch (Exception e) {
			// Even though the method declares an octet stream, the error response carries the
			// message text as its entity.
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}

}
