/*
 * Serves the guest collection of endorsements on a subject at /subjects/{subjectid}/endorses:
 * listing them and adding one for the current guest. Both methods log in, check guest-comment
 * activation and match the share token to the subject before building a guest wrapper. POST also
 * verifies the CSRF token before logging in. Check failures return SECURITY_FAILED, and exceptions
 * from the wrapper return a 500 carrying their message.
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/subjects/{subjectid}/endorses")
public class ENORest3DEndorsesGuestProxy extends RestService {

    private static final String SUBJECTID = "subjectid";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEndorses(@Context final HttpServletRequest request, @DefaultValue("") @PathParam(SUBJECTID) final String subjectid,
            @QueryParam("Range") final String range, @DefaultValue("") @QueryParam("tenant") final String tenant,
            @DefaultValue("") @HeaderParam("X-DS-SHARETOKEN") final String shareToken, @QueryParam("SecurityContext") @DefaultValue("") final String securityContext)
            throws FrameworkException {
        final matrix.db.Context context = ENORest3DCommentsGuestUtil.authenticateForUser(request, tenant);

        // Check if allow guest comment is enabled
        try {
            ENORest3DCommentsGuestUtil.checkGuestCommentActivation(context);
            ENORest3DCommentsGuestUtil.checkIdFromShareToken(request, context, subjectid, shareToken, tenant);
        } catch (final Exception me) {
            // Any exception from either check, whatever its kind, becomes this SECURITY_FAILED
            // response.
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
        }

        final ENORest3DCommentWrapper wrapper = new ENORest3DCommentDriveGuestWrapper(context, request, null);

        try {
            return wrapper.getEndorses(subjectid, range);
        } catch (final Exception e) {
            return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Adding on the collection path always endorses as me, the same id that
     * ENORest3DEndorseGuestProxy requires on its item path.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addEndorse(@Context final HttpServletRequest request, @HeaderParam("X-DS-CSRFTOKEN") final String csrfToken,
            @DefaultValue("") @PathParam(SUBJECTID) final String subjectid, @DefaultValue("") @QueryParam("tenant") final String tenant,
            @QueryParam("SecurityContext") @DefaultValue("") final String securityContext, final String body) throws FrameworkException {
        final matrix.db.Context context = ENORest3DCommentsGuestUtil.authenticateForUserWithCsrf(request, tenant, csrfToken);
        // Read from the raw header, unlike in GET, so a missing token is null here and is mapped
        // to an empty string below.
        final String shareToken = request.getHeader("X-DS-SHARETOKEN");

        // Check if allow guest comment is enabled
        try {
            ENORest3DCommentsGuestUtil.checkGuestCommentActivation(context);
            ENORest3DCommentsGuestUtil.checkIdFromShareToken(request, context, subjectid, shareToken == null ? "" : shareToken, tenant);
        } catch (final Exception me) {
            return ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request);
        }

        final ENORest3DCommentWrapper wrapper = new ENORest3DCommentDriveGuestWrapper(context, request, null);

        try {
            // The endorse id is fixed to me, so this path offers no way to name another endorser.
            return wrapper.addEndorse(subjectid, "me", body);
        } catch (final Exception e) {
            return ENORest3DCommentServices.buildResponseFromOtherService(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }

    }

}
