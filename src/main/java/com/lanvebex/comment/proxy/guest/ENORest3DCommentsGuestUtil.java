/*
 * Holds the steps shared by the guest comment endpoints: logging in a guest platform context,
 * checking CSRF, confirming that sharing by link and guest comments are both enabled, and matching
 * a share token to the subject id. authenticateForUser stores the context as a request attribute
 * and pushes it as 3DDriveGuest; ContextRelease later reads it back and shuts it down after the
 * response. Checks report refusal by throwing, and the calling endpoints turn any such exception
 * into a security failure. Subject ids have the form service:id, and both checkUriIdFormat and
 * parseSubjectId split them on the colon.
 */
package com.lanvebex.comment.proxy.guest;

import com.lanvebex.comment.proxy.ENORest3DCommentServices;
import com.lanvebex.comment.wrapper.ENORestShareContentWrapper;
import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;

import java.io.StringReader;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public final class ENORest3DCommentsGuestUtil {

    /**
     * Built once with no configuration and reused for every parse, since one reader factory can
     * create any number of readers.
     */
    private static final JsonReaderFactory JSON_READER_FACTORY = Json.createReaderFactory(null);
    private static XLogger _trace = XLoggerFactory.getXLogger(ENORest3DCommentsGuestUtil.class);
    /**
     * Key, qualified with the class name, under which the request carries the guest context from
     * authenticateForUser to ContextRelease.
     */
    private static final String GUEST_CONTEXT = ENORest3DCommentsGuestUtil.class.getName() + ".context";

    /**
     * Shuts down, once the resource has answered, the context that authenticateForUser connected
     * for the request, unless a wrapper call already did.
     */
    public static class ContextRelease implements ContainerResponseFilter {
        @Override
        public void filter(final ContainerRequestContext request, final ContainerResponseContext response) {
            final Context context = (Context) request.getProperty(GUEST_CONTEXT);
            try {
                // The null test covers requests whose login failed, and isConnected skips a
                // context that is already closed.
                if (context != null && context.isConnected())
                    context.shutdown();
            } catch (final MatrixException e) {
                _trace.error("Exception in shutdown", e);
            }
        }
    }

    public static void pushContext(final Context context) {
        try {
            // Switches the context to the 3DDriveGuest user. Errors are logged, not thrown, so the
            // caller carries on as the previous user.
            ContextUtil.pushContext(context, "3DDriveGuest", "3DDriveGuest", null);
        } catch (final FrameworkException e) {
            _trace.error("Exception in pushContext", e);
        }

    }

    public static void popContext(final Context context) {
        try {
            // Pops only while a transaction is active; otherwise the call does nothing.
            if (context.isTransactionActive())
                ContextUtil.popContext(context);
        } catch (final MatrixException e) {
            _trace.error("Exception in popContext", e);
        }
    }

    /**
     * Accepts only driveid and odt, compared case-sensitively, as the part before the first colon.
     * For example, driveid:abc passes and foo:abc throws. An id with no colon also passes, because
     * the test needs at least two parts.
     */
    public static void checkUriIdFormat(final Context context, final String uri) throws MatrixException {
        // split uri using ":"
        final String[] uriSplit = uri.split(":");
        if (uriSplit.length >= 2) {
            final String serviceId = uriSplit[0];
            if (null == serviceId || !(serviceId.equals("driveid") || serviceId.equals("odt"))) {
                throw new MatrixException("Service ID " + serviceId + " is not supported");
            }
        }
    }

    /**
     * Returns the text between the first and second colon, so driveid:abc gives abc and a:b:c
     * gives b. With no colon, index 1 is out of bounds and an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public static String parseSubjectId(final String uri) {
        // On Hybrid and On-Prem, use ODT:PIDxxxx for subjectId by default
        // On Cloud, use driveid:GUID for subjectId
        return uri.split(":")[1];
    }

    public static Context authenticateForUserWithCsrf(final HttpServletRequest request, final String tenant, final String csrfToken) {
        try {
            // Runs before any login, so a bad CSRF token never opens a platform connection.
            ENOCommonWSServices.checkSecurity(request, csrfToken);
        } catch (final MatrixException me) {
            _trace.error("Security Error", me);
            // Throwing WebApplicationException makes the framework send this SECURITY_FAILED
            // response directly. There is no context yet, hence null.
            throw new WebApplicationException(ENOCommonWSServices.buildResponse(null, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", request));
        }
        return authenticateForUser(request, tenant);
    }

    public static Context authenticateForUser(final HttpServletRequest request, final String tenant) {
        Context context = null;

        try {
            // Create context
            context = new Context("");

            // Cloud
            if (tenant != null && !tenant.equals("") && !tenant.equalsIgnoreCase("OnPremise")) {

                // Reached when tenant is non-empty and is not OnPremise in any letter case. The
                // user becomes ENOVIA_CLOUD@@ plus the tenant, for example ENOVIA_CLOUD@@acme. The
                // password file path is MATRIXHOME with .cldusr appended directly, with no
                // separator added.
                final String matrixHome = Environment.getValue(context, "MATRIXHOME");
                final String passwordFile = matrixHome + ".cldusr";

                context.resetContext("ENOVIA_CLOUD@@" + tenant, Context.makeFileBasedPassword(passwordFile), null);

            }
            // On-Premise/Hybrid
            else {

                final String odtServer = System.getenv("ODTEnoviaServer");

                if (null != odtServer && !odtServer.isEmpty()) {

                    String odtRootUri = System.getenv("ODTEnoviaRootURI");
                    if (null == odtRootUri || "".equals(odtRootUri)) {
                        odtRootUri = "ematrix";
                    }
                    final String url = "http://" + odtServer + "/" + odtRootUri;
                    context = new Context(url);
                }

                // Guest credentials are looked up through Environment.getValue, and the connection
                // is opened explicitly here, which the cloud branch does not do.
                context.setUser(Environment.getValue(context, "ODTGuestUser"));
                context.setPassword(Environment.getValue(context, "ODTGuestPassword"));
                context.connect();
            }
            // Stored on the request so ContextRelease can find the context and shut it down after
            // the response.
            request.setAttribute(GUEST_CONTEXT, context);
            // Any exception in the block, including one from this push, sets the context to null,
            // so the caller receives null instead of an error.
            ContextUtil.pushContext(context, "3DDriveGuest", "3DDriveGuest", null);
        } catch (final Exception e) {
            // Doing nothing since we check for context objects for authentication
            context = null;
        }
        return context;
    }


    public static void checkIdFromShareToken(final HttpServletRequest request, final Context context, final String uri, final String shareToken,
            final String tenant) throws Exception {
        // Asks the share service which object the token grants guest access to, and reads the
        // response entity as a JSON string.
        final String jsonResponse = new ENORestShareContentWrapper(context, request, tenant).getGuestAccess(shareToken).getEntity().toString();
        final JsonReader reader = JSON_READER_FACTORY.createReader(new StringReader(jsonResponse));
        final JsonObject jsonResponseObject = reader.readObject();
        // The token's objectid must equal the id part of the subject; for example, subject
        // driveid:abc needs objectid abc. A missing objectid makes getString throw too, so either
        // way the check fails by exception.
        if (!jsonResponseObject.getString("objectid").equals(parseSubjectId(uri))) {
            throw new MatrixException();
        }
    }

    public static void checkGuestCommentActivation(final Context context) throws MatrixException {
        // Both switches must be on; if either one is off, a bare MatrixException is thrown.
        if (!ENORest3DCommentServices.isShareByLinkActive(context) || !ENORest3DCommentServices.isGuestCommentsActive(context)) {
            throw new MatrixException();
        }
    }

}
