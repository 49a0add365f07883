/*
 * Lets a share-link guest endorse a comment or withdraw an endorsement. Both handlers authenticate
 * with the tenant and a CSRF token, require guest commenting to be enabled and the share token to
 * cover the subject, and then hand the call to the guest Drive wrapper. Failed checks map to a
 * security-failure response, and wrapper failures map to HTTP 500. POST also accepts only the
 * endorse id "me", in any letter case.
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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * 3D Comment proxy class to add or remove an endorse on a comment based on a
 * subject URI, a comment URI and an endorse ID
 * 
 *
 */

@Path("/subjects/{subjectid}/comments/{commenturi}/endorses/{endorseid}")
public class ENORest3DCommentEndorseGuestProxy extends RestService {

	// Path Params variable
	private static final String SUBJECTID = "subjectid";
	private static final String ENDORSEID = "endorseid";
	private static final String COMMENTURI = "commenturi";

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addEndorseComment(@Context HttpServletRequest request,
			@HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			@DefaultValue("") @PathParam(SUBJECTID) String subjectId,
			@DefaultValue("") @PathParam(ENDORSEID) String endorseId,
			@DefaultValue("") @PathParam(COMMENTURI) String commentUri,
			@DefaultValue("") @QueryParam("tenant") String tenant,
			@DefaultValue("") @HeaderParam("X-DS-SHARETOKEN") String shareToken,
			@QueryParam("SecurityContext") @DefaultValue("") String securityContext, String body)
			throws FrameworkException {

		// Write handlers authenticate with the CSRF header as well, while the read-only GET
		// handlers in this package call authenticateForUser without it.
		matrix.db.Context context = ENORest3DCommentsGuestUtil.authenticateForUserWithCsrf(request, tenant, csrfToken);
		// The comparison ignores case, so "ME" or "Me" pass. Any other id, including the empty
		// default, returns INVALID_PARAMETER before the activation and share-token checks run.
		if (!"me".equalsIgnoreCase(endorseId)) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.INVALID_PARAMETER, "", request);
		}
		try {
			ENORest3DCommentsGuestUtil.checkGuestCommentActivation(context);
			ENORest3DCommentsGuestUtil.checkIdFromShareToken(request, context, subjectId, shareToken, tenant);
		} catch (Exception e) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}

		ENORest3DCommentWrapper wrapper = new ENORest3DCommentDriveGuestWrapper(context, request, null);
		try {
			// The raw JSON body is forwarded unparsed, together with the endorse id checked above.
			return wrapper.addEndorseComment(subjectId, commentUri, endorseId, body);
		} catch (Exception e) {
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	@DELETE
	public Response deleteEndorse(@Context HttpServletRequest request,
			@HeaderParam("X-DS-CSRFTOKEN") String csrfToken,
			@DefaultValue("") @PathParam(SUBJECTID) String subjectId,
			@DefaultValue("") @PathParam(ENDORSEID) String endorseId,
			@DefaultValue("") @PathParam(COMMENTURI) String commentUri,
			@DefaultValue("") @QueryParam("tenant") String tenant,
			@DefaultValue("") @HeaderParam("X-DS-SHARETOKEN") String shareToken,
			@QueryParam("SecurityContext") @DefaultValue("") String securityContext)
			throws FrameworkException {

		// Unlike addEndorseComment, this handler does not restrict endorseId to "me" and passes it
		// to the wrapper as received.
		matrix.db.Context context = ENORest3DCommentsGuestUtil.authenticateForUserWithCsrf(request, tenant, csrfToken);

		try {
			ENORest3DCommentsGuestUtil.checkGuestCommentActivation(context);
			ENORest3DCommentsGuestUtil.checkIdFromShareToken(request, context, subjectId, shareToken, tenant);
		} catch (Exception e) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}

		ENORest3DCommentWrapper wrapper = new ENORest3DCommentDriveGuestWrapper(context, request, null);
		try {
			// Wrapper exceptions of any kind become HTTP 500, with the exception message as the
			// body.
			return wrapper.removeEndorseComment(subjectId, commentUri, endorseId);
		} catch (Exception e) {
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
