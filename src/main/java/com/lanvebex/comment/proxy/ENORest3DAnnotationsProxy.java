/*
 * Handles a multipart POST that creates an annotation on a subject. The request goes through the
 * same role, CSRF and subject-access checks as the other write endpoints. The raw body stream is
 * then handed, with its content type, to a new comment wrapper, and the wrapper's response is
 * returned directly. A wrapper exception turns into a 500 response with the exception message.
 */
package com.lanvebex.comment.proxy;

import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapperFactory;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;

@Path("/subjects/{subjectid}/media")
public class ENORest3DAnnotationsProxy extends ENO3DCommentProxyRestService {
    private static final String SUBJECTID = "subjectid";
    @POST  
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response createAnnotation(
            @Context HttpServletRequest servletRequest, 
            @PathParam(value = SUBJECTID) String pSubjectId, 
            @QueryParam(value = "SecurityContext") @DefaultValue("") String contextString,
            InputStream pInputStream
            ) throws FrameworkException, IOException {

        //Get authenticated context, check the CSRF token and verify the user has access to the subject data
        matrix.db.Context pUserContext; 
        try {
            // If any check fails, the exception's prebuilt error response is returned and the body
            // stream is left unread.
            pUserContext = getAuthenticatedContextWithDataAccessAndCsrf(servletRequest,pSubjectId,contextString,servletRequest.getHeader("X-DS-CSRFTOKEN")); 
        } catch (WebApplicationException e) {
            return e.getResponse();
        }
        // Proxy management  
        ENORest3DCommentWrapper commentWrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(pUserContext, servletRequest, null);
        try {      
            // The full Content-Type header is passed along because, for multipart/form-data, it
            // carries the boundary needed to split the body into parts.
            return commentWrapper.addAnnotation(pSubjectId, servletRequest.getContentType(),pInputStream);
        } catch (Exception e) {
            return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
          
    }
}
