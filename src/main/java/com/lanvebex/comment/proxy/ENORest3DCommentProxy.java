/*
 * Serves a single comment of a subject for reading, replying, editing, moderation and deletion.
 * Every method first gets an authenticated context through the base class: the read checks only
 * subject access, and the writes add the CSRF check. On failure the method returns the error
 * response carried by the exception. Otherwise it builds a new comment wrapper and returns its
 * response unchanged, mapping any wrapper exception to a 500 response with the exception message.
 * Validation of identifiers and bodies is left to the wrapper.
 */
package com.lanvebex.comment.proxy;

import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapperFactory;
import com.lanvebex.platform.restServices.PATCH;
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

@Path("/subjects/{subjectid}/comments/{comment_uri}")
public class ENORest3DCommentProxy extends ENO3DCommentProxyRestService {
    private static final String SUBJECTID = "subjectid"; 
    private static final String COMMENTURI = "comment_uri";
  /**
   * Reads need no CSRF token, so only authentication, role setting and subject access are checked
   * before the wrapper is called.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getSubComments(
        @Context HttpServletRequest servletRequest,
        @DefaultValue("") @PathParam(value = SUBJECTID) String pSubjectId, 
        @DefaultValue("") @PathParam(value = COMMENTURI) String pCommentUri, 
        //"filter" params should be in the request
        @QueryParam("page") String pPage, 
        @QueryParam("per_page") String pPerPage, 
        @QueryParam("total_pages") String pTotalPages,
        @QueryParam("total_entries") String pTotalEntries, 
        @QueryParam("order_by") String pOrderBy,
        @QueryParam(value = "SecurityContext") @DefaultValue("") String contextString
        ) throws FrameworkException {
      
      //Get authenticated context and verify the user has access to the subject data
      matrix.db.Context pUserContext; 
      try {
          // If the role setting or the access check fails, the response built by the base class is
          // returned as is, so the client sees its specific error type rather than a 500.
          pUserContext = getAuthenticatedContextWithDataAccess(servletRequest,pSubjectId,contextString); 
      } catch (WebApplicationException e) {
          return e.getResponse();
      }
      // Proxy management
      ENORest3DCommentWrapper commentWrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(pUserContext, servletRequest, null);
      // the comment uri is passed on without being checked here
      try {
          // The paging and ordering query values are forwarded as raw strings, null when absent.
          // No parsing or range checks happen in this method.
          return commentWrapper.getComment (pSubjectId, pCommentUri, pPage, pPerPage, pTotalPages, pOrderBy);
      } catch (Exception e) {
          // Whatever the exception type, the status is fixed at 500 and only the exception message
          // is kept in the response.
          return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
  }
  

  /**
   * Adds a reply under the comment named in the path. The JSON body is forwarded unparsed to
   * addSubComment.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)   
  public Response createSubComment(
        @Context HttpServletRequest servletRequest,
        @HeaderParam("X-DS-CSRFTOKEN") String csrfToken, 
        @DefaultValue("") @PathParam(value = SUBJECTID) String pSubjectId,
        @DefaultValue("") @PathParam(value = COMMENTURI) String pCommentUri,
        @QueryParam(value = "SecurityContext") @DefaultValue("") String contextString,
        String pJsonBody) throws FrameworkException {

      //Get authenticated context, check the CSRF token and verify the user has access to the subject data
      matrix.db.Context pUserContext; 
      try {
          pUserContext = getAuthenticatedContextWithDataAccessAndCsrf(servletRequest,pSubjectId,contextString,csrfToken); 
      } catch (WebApplicationException e) {
          return e.getResponse();
      }
      // Proxy management 
      ENORest3DCommentWrapper commentWrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(pUserContext, servletRequest, null);
      // WARNING pCommentUri is not checked here to be a comment, the client is trusted for it
      try {      
          return commentWrapper.addSubComment(pSubjectId, pCommentUri,pJsonBody);
      } catch (Exception e) {
          return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
  }

  /**
   * Replaces the comment's content with the JSON body after the full write checks. The body is not
   * inspected here.
   */
  @PUT 
  @Consumes(MediaType.APPLICATION_JSON) 
  public Response editComment(
          @Context HttpServletRequest servletRequest, 
          @HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
          @DefaultValue("") @PathParam(value = SUBJECTID) String pSubjectId, 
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
      // Proxy management
      ENORest3DCommentWrapper commentWrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(pUserContext, servletRequest, null);
      try {
          return commentWrapper.editComment(pSubjectId, pCommentUri, pJsonBody);
      } catch (Exception e) {
          return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
  }
  
  /**
   * PATCH comes from the platform's restServices package rather than jakarta.ws.rs. This method
   * reads no request body, and it takes the CSRF token directly from the X-DS-CSRFTOKEN header
   * instead of through a header parameter.
   */
  @PATCH  
  public Response moderateComment(
          @Context HttpServletRequest servletRequest,
          @DefaultValue("") @PathParam(value = SUBJECTID) String pSubjectId,
          @DefaultValue("") @PathParam(value = COMMENTURI) String pCommentUri,
          @QueryParam(value = "SecurityContext") @DefaultValue("") String contextString
          ) throws FrameworkException {

      //Get authenticated context, check the CSRF token and verify the user has access to the subject data
      matrix.db.Context pUserContext; 
      try {
          pUserContext = getAuthenticatedContextWithDataAccessAndCsrf(servletRequest,pSubjectId,contextString,servletRequest.getHeader("X-DS-CSRFTOKEN")); 
      } catch (WebApplicationException e) {
          return e.getResponse();
      }
      // Proxy management
      ENORest3DCommentWrapper commentWrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(pUserContext, servletRequest, null);
      try {
          // The third argument is always null here, so the wrapper gets only the subject, the
          // comment URI and the user context to act on.
          return commentWrapper.moderateComment(pSubjectId, pCommentUri, null);
      } catch (Exception e) {
          return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
  }
  
  /**
   * Deletion runs the same role, CSRF and subject-access checks as the other writes. The comment
   * removed is chosen by the comment URI from the path alone.
   */
  @DELETE
  public Response deleteComment(
          @Context HttpServletRequest servletRequest,
          @HeaderParam("X-DS-CSRFTOKEN") String csrfToken, 
          @DefaultValue("") @PathParam(value = SUBJECTID) String pSubjectId,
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
          return commentWrapper.removeComment(pSubjectId, pCommentUri);
      } catch (Exception e) {
          return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
  }
  
  
}
