/*
 * Adds and removes an endorsement on one comment of a subject. Both methods run the role, CSRF and
 * subject-access checks through the base class and return the carried error response on failure.
 * They then build a comment wrapper for the authenticated context and return whatever response the
 * wrapper produces. Adding also rejects any endorse id in the path other than "me". Any exception
 * from the wrapper becomes a 500 response with the exception message.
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
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/subjects/{subjectid}/comments/{commenturi}/endorses/{endorseid}")
public class ENORest3DCommentEndorseProxy  extends ENO3DCommentProxyRestService {
    private static final String SUBJECTID = "subjectid";
    private static final String ENDORSEID = "endorseid";
    private static final String COMMENTURI = "commenturi";

    /**
     * The CSRF token arrives as a header parameter here, and the JSON body is passed to the
     * wrapper as an unparsed string.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addEndorseComment(
            @Context HttpServletRequest servletRequest, 
            @HeaderParam("X-DS-CSRFTOKEN") String csrfToken, 
            @DefaultValue("") @PathParam(value = SUBJECTID) String pSubjectId, 
            @DefaultValue("") @PathParam(value = ENDORSEID) String pEndorseId, 
            @DefaultValue("") @PathParam(value = COMMENTURI) String pCommentUri, 
            @QueryParam(value = "SecurityContext") @DefaultValue("") String contextString, 
            String pJsonBody
            ) throws FrameworkException {
        
        //Get authenticated context, check the CSRF token and verify the user has access to the subject data
        matrix.db.Context pUserContext; 
        try {
            pUserContext = getAuthenticatedContextWithDataAccessAndCsrf(servletRequest,pSubjectId,contextString,csrfToken); 
        } catch (WebApplicationException e) {
            return e.getResponse();
        }
        // Check if Person_id (endorseid) is corresponding to current user
        if (!"me".equalsIgnoreCase(pEndorseId)) return ENOCommonWSServices.buildResponse(pUserContext, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "", servletRequest);      
        
        // Proxy management  
        ENORest3DCommentWrapper commentWrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(pUserContext, servletRequest, null);
        try {
            return commentWrapper.addEndorseComment(pSubjectId, pCommentUri, pEndorseId, pJsonBody);
        } catch (Exception e) {
            return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
    
    /**
     * Removes the endorsement named by the path after the same security checks as adding. The
     * endorse id from the path goes to removeEndorseComment as received.
     */
    @DELETE
    public Response deleteEndorse(
            @Context HttpServletRequest servletRequest, 
            @HeaderParam("X-DS-CSRFTOKEN") String csrfToken, 
            @DefaultValue("") @PathParam(value = SUBJECTID) String pSubjectId, 
            @DefaultValue("") @PathParam(value = ENDORSEID) String pEndorseId, 
            @DefaultValue("") @PathParam(value = COMMENTURI) String pCommentUri, 
            @QueryParam(value = "SecurityContext") @DefaultValue("") String contextString
            ) throws FrameworkException {
        
        //Get authenticated context, check the CSRF token and verify the user has access to the subject data
        matrix.db.Context pUserContext; 
        try {
            pUserContext = getAuthenticatedContextWithDataAccessAndCsrf(servletRequest,pSubjectId,contextString,csrfToken); 
        } catch (WebApplicationException e) {
            return e.getResponse();
        }  
        // Proxy management 
        ENORest3DCommentWrapper commentWrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(pUserContext, servletRequest, null);
        try {
            return commentWrapper.removeEndorseComment(pSubjectId, pCommentUri, pEndorseId);
        } catch (Exception e) {
            return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

}
