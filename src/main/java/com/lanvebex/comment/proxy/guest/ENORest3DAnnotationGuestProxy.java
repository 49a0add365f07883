/*
 * Deletes a media annotation from a subject for a guest who arrives through a share link. The
 * method authenticates a context for the tenant, checks that guest commenting is enabled and that
 * the share token matches the subject, and only then lets the guest Drive wrapper remove the
 * annotation. A failed check gives a security-failure response, and a failed removal gives HTTP
 * 500.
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
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

/**
 * 3D Comment proxy class to delete a media based on a annotation uri
 */

@Path("/subjects/{subjectid}/media/{annotationuri}")
public class ENORest3DAnnotationGuestProxy extends RestService {

	private static final String SUBJECTID = "subjectid";
	private static final String ANNOTATIONURI = "annotationuri";
	
	@DELETE
	public Response deleteAnnotation(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam(SUBJECTID) String subjectId,
			@DefaultValue("") @PathParam(ANNOTATIONURI) String annotationUri,
			@DefaultValue("") @QueryParam("tenant") String tenant,
			@DefaultValue("") @HeaderParam("X-DS-SHARETOKEN") String shareToken,
			@QueryParam("SecurityContext") @DefaultValue("") String securityContext) throws FrameworkException {
		
		// Authentication runs before the try block, so anything it throws leaves the method
		// instead of becoming a security-failure response.
		matrix.db.Context context = ENORest3DCommentsGuestUtil.authenticateForUser(request, tenant);
		try {
			ENORest3DCommentsGuestUtil.checkGuestCommentActivation(context);
			// The share-token check runs only after the activation check passes. Either failure
			// gives the same SECURITY_FAILED response with an empty message.
			ENORest3DCommentsGuestUtil.checkIdFromShareToken(request, context, subjectId, shareToken, tenant);
		} catch (Exception e) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}

		ENORest3DCommentWrapper wrapper = new ENORest3DCommentDriveGuestWrapper(context, request, null);
		try {
			return wrapper.removeAnnotation(subjectId, annotationUri);
		} catch (Exception e) {
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
