/*
 * Serves a guest GET request for an annotation image of a shared subject as a binary stream. The
 * handler first obtains a database context from the request and tenant, then runs two guest checks
 * against the subject and share token. Only after both pass does it ask a Drive guest wrapper for
 * the image through getAnnotationThumbnail. Any exception raised while fetching becomes a 500
 * response carrying the exception message.
 */
package com.lanvebex.comment.proxy.guest;

import com.lanvebex.comment.proxy.ENORest3DCommentServices;
import com.lanvebex.comment.wrapper.ENORest3DCommentDriveGuestWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/subjects/{subjectid}/media/{annotationuri}/type/original")
public class ENORest3DThumbnailGuestProxy extends RestService {

	private static final String SUBJECTID = "subjectid";
	private static final String ANNOTATIONURI = "annotationuri";
	
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getThumbnail(@Context HttpServletRequest request,
                                 @DefaultValue("") @PathParam(SUBJECTID) String subjectId,
                                 @DefaultValue("") @PathParam(ANNOTATIONURI) String annotationUri,
                                 @DefaultValue("") @QueryParam("tenant") String tenant,
                                 @DefaultValue("") @HeaderParam("X-DS-SHARETOKEN") String shareToken,
                                 @QueryParam("SecurityContext") @DefaultValue("") String securityContext) throws FrameworkException {
		// Both checks and the wrapper below use this context, so it has to be obtained before
		// anything else runs.
		matrix.db.Context context = ENORest3DCommentsGuestUtil.authenticateForUser(request,tenant);
		
		try {
			// A failure here means guest comments are not activated or the share token does not
			// grant this subject, so the caller gets a security failure rather than a server error.
			ENORest3DCommentsGuestUtil.checkGuestCommentActivation(context);
			ENORest3DCommentsGuestUtil.checkIdFromShareToken(request, context, subjectId, shareToken, tenant);
		} catch (Exception e) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}
		
		// The guest variant of the Drive wrapper is used so that the security headers it builds
		// carry the guest marker.
		ENORest3DCommentWrapper wrapper = new ENORest3DCommentDriveGuestWrapper(context, request, null);
		try {
			return wrapper.getAnnotationThumbnail(subjectId,annotationUri);
		} catch(Exception e) {
			// Only the exception message is passed on, so the stack trace is dropped; a null
			// message is passed as it is.
			return ENORest3DCommentServices.buildResponseFromOtherService(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage());
		}
	}
}
