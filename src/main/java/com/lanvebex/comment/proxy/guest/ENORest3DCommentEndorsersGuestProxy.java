/*
 * Returns, as JSON, the users who endorsed a comment, for a guest who arrives through a share
 * link. Authentication uses the tenant only, with no CSRF token. Guest commenting must then be
 * enabled and the share token must cover the subject before the guest Drive wrapper is asked for
 * the endorsers. Failed checks give a security-failure response, and wrapper failures give HTTP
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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

/**
 * 3D Comment proxy class to return the endorsers of a comment based on a
 * subject URI and a comment URI
 * 
 *
 */

@Path("/subjects/{subjectid}/comments/{commenturi}/endorses/users")
public class ENORest3DCommentEndorsersGuestProxy extends RestService {

	// Path Params variable
	private static final String SUBJECTID = "subjectid";
	/**
	 * The fixed segment users sits where the endorse resource has its {endorseid} placeholder.
	 * JAX-RS ranks the template with more literal characters first, so GET on /endorses/users
	 * reaches this class.
	 */
	private static final String COMMENTURI = "commenturi";

	@GET
	@Produces("application/json")
	public Response getEndorsers(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam(SUBJECTID) String subjectId,
			@DefaultValue("") @PathParam(COMMENTURI) String commentUri,
			@DefaultValue("") @QueryParam("tenant") String tenant,
			@DefaultValue("") @HeaderParam("X-DS-SHARETOKEN") String shareToken,
			@QueryParam("SecurityContext") @DefaultValue("") String securityContext)
			throws FrameworkException {

		matrix.db.Context context = ENORest3DCommentsGuestUtil.authenticateForUser(request, tenant);

		try {
			ENORest3DCommentsGuestUtil.checkGuestCommentActivation(context);
			ENORest3DCommentsGuestUtil.checkIdFromShareToken(request, context, subjectId, shareToken, tenant);
		} catch (Exception e) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}

		ENORest3DCommentWrapper wrapper = new ENORest3DCommentDriveGuestWrapper(context, request, null);
		try {
			// Wrapper failures of any kind become HTTP 500 carrying the exception message.
			return wrapper.getCommentEndorsers(subjectId, commentUri);
		} catch (Exception e) {
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

}
