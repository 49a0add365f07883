/*
 * Serves the original-size media thumbnail of an annotation on a subject as a binary stream to an
 * authenticated user. The request is first turned into a database context, with data access
 * checked against the subject. A comment wrapper chosen by the factory then fetches the thumbnail,
 * and its response is returned unchanged.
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
import jakarta.ws.rs.core.Response;

/**
 * 3D Comment proxy class to return media original thumbnail based on a subject
 * URI and an annotation URI
 */


@Path("/subjects/{subjectid}/media/{annotationuri}/type/original")
public class ENORest3DThumbnailProxy extends ENO3DCommentProxyRestService {

	// Path Params variable
	private static final String	SUBJECTID	= "subjectid";
	private static final String	ANNOTATIONURI	= "annotationuri";
	
	@GET
    @Produces("application/octet-stream")		
    public Response getThumbnail(@Context HttpServletRequest request,
    		@DefaultValue("") @PathParam(SUBJECTID) String subjectId,
    		@DefaultValue("") @PathParam(ANNOTATIONURI) String annotationUri,
    		@QueryParam("SecurityContext") @DefaultValue("") String securityContext)
            throws FrameworkException {

		matrix.db.Context context = null;
		try { 
			// If authentication or the data-access check throws WebApplicationException, the
			// response it already carries is returned as is, and no wrapper is built.
			context = getAuthenticatedContextWithDataAccess(request, subjectId, securityContext);
		} catch (WebApplicationException wAEx) {
            return wAEx.getResponse();
		}
		
		ENORest3DCommentWrapper wrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(context, request, null);
		try {
			return wrapper.getAnnotationThumbnail(subjectId, annotationUri);
		} catch (Exception e) {
			// Any failure from the wrapper becomes an HTTP 500 response that carries the exception
			// message.
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
		
	}
	

}
