/*
 * Accepts a multipart upload from a share-link guest and creates a media annotation on the
 * subject. Guest authentication, the guest-comment activation check and the share-token check run
 * in that order, and any failed check returns a security-failure response. Only then do the raw
 * request stream and its content type go to the guest Drive wrapper.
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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;

/**
 * POST on this collection path creates an annotation, while DELETE on the longer path with
 * /{annotationuri} removes one.
 */
@Path("/subjects/{subjectid}/media")
public class ENORest3DAnnotationsGuestProxy extends RestService {

	private static final String SUBJECTID = "subjectid";

	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response createAnnotation(@Context HttpServletRequest request, @PathParam(SUBJECTID) String subjectId,
			@DefaultValue("") @QueryParam("tenant") String tenant,
			@DefaultValue("") @HeaderParam("X-DS-SHARETOKEN") String shareToken,
			@QueryParam("SecurityContext") @DefaultValue("") String securityContext, InputStream is)
			throws FrameworkException, IOException {

		matrix.db.Context context = ENORest3DCommentsGuestUtil.authenticateForUser(request, tenant);
		try {
			ENORest3DCommentsGuestUtil.checkGuestCommentActivation(context);
		} catch (Exception e) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}
		// The two checks sit in separate try blocks but give the same response, so a client cannot
		// tell which one failed.
		try {
			ENORest3DCommentsGuestUtil.checkIdFromShareToken(request, context, subjectId,
					shareToken, tenant);
		} catch (Exception e) {
			return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
		}


		ENORest3DCommentWrapper wrapper = new ENORest3DCommentDriveGuestWrapper(context, request, null);
		try {
			// The body is passed as an unread InputStream together with the request's
			// Content-Type, which for multipart data holds the boundary needed to split the parts.
			return wrapper.addAnnotation(subjectId, request.getContentType(), is);
		} catch (Exception e) {
			return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
