/*
 * Handles DELETE on one annotation of a subject. It authenticates the caller, checks the CSRF
 * token and the caller's access to the subject, then asks a newly built comment wrapper to remove
 * the annotation and returns the wrapper's response as is. A failed security check returns the
 * response carried by the WebApplicationException, and any exception from the wrapper becomes a
 * 500 response holding the exception message.
 */
package com.lanvebex.comment.proxy;

import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapperFactory;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

@Path("/subjects/{subjectid}/media/{annotationuri}")
public class ENORest3DAnnotationProxy extends ENO3DCommentProxyRestService {
    private static final String SUBJECTID = "subjectid";
    private static final String ANNOTATIONURI = "annotationuri";

    @DELETE
    public Response deleteAnnotation(
            @Context HttpServletRequest servletRequest, 
            @DefaultValue("") @PathParam(value = SUBJECTID) String pSubjectId,
            @DefaultValue("") @PathParam(value = ANNOTATIONURI) String pAnnotationUri,
            @QueryParam(value = "SecurityContext") @DefaultValue("") String contextString) throws FrameworkException {
         
        //Get authenticated context, check the CSRF token and verify the user has access to the subject data
        matrix.db.Context pUserContext;
        try {
            // The CSRF token is read straight from the X-DS-CSRFTOKEN header, and the
            // SecurityContext query value is used as the role to set on the context.
            pUserContext = getAuthenticatedContextWithDataAccessAndCsrf(servletRequest,pSubjectId,contextString,servletRequest.getHeader("X-DS-CSRFTOKEN")); 
        } catch (WebApplicationException e) {
            return e.getResponse();
        }
        
        // Proxy management 
        ENORest3DCommentWrapper commentWrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(pUserContext, servletRequest, null);
        try {
            return commentWrapper.removeAnnotation(pSubjectId, pAnnotationUri);
        } catch (Exception e) {
            return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
          
    }
}
