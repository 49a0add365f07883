/*
 * Lists the users who endorsed a given comment on a subject. Being a read-only GET, it skips the
 * CSRF check. It only authenticates, sets the role from the SecurityContext query value and checks
 * access to the subject. It then returns the response of a newly built comment wrapper as is, and
 * any wrapper exception is turned into a 500 response carrying the exception message.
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
 * JAX-RS prefers the template with more literal characters, so a GET to .../endorses/users is
 * routed here rather than to the endorse resource with "users" taken as its endorse id.
 */
@Path("/subjects/{subjectid}/comments/{commenturi}/endorses/users")
public class ENORest3DCommentEndorsersProxy extends ENO3DCommentProxyRestService {
	
    private static final String SUBJECTID = "subjectid"; 
    private static final String COMMENTURI = "commenturi";
	@GET 
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEndorsers(@Context HttpServletRequest servletRequest,
	        @DefaultValue("") @PathParam(value = SUBJECTID) String pSubjectId, 
	        @DefaultValue("") @PathParam(value = COMMENTURI) String pCommentUri, 
            @QueryParam(value = "SecurityContext") @DefaultValue("") String contextString
	        ) throws FrameworkException {

        //Get authenticated context and verify the user has access to the subject data
        matrix.db.Context pUserContext; 
        try {
            pUserContext = getAuthenticatedContextWithDataAccess(servletRequest,pSubjectId,contextString); 
        } catch (WebApplicationException e) {
            return e.getResponse();
        }
        // Proxy management 
        ENORest3DCommentWrapper commentWrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(pUserContext, servletRequest, null);
        try {
            return commentWrapper.getCommentEndorsers(pSubjectId, pCommentUri);
        } catch (Exception e) {
            return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
	}
	
}
