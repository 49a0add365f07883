/*
 * Tokens come from getCSRFToken, which creates the session if needed and sets one random token per
 * session under a lock; checkSecurity compares against it without creating a session;
 * setRoleOnContext takes the first role listed under user.<name>.roles.
 */
package com.lanvebex.enocommon.services;

import com.lanvebex.stubs.Settings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the platform's web service helpers: a CSRF token kept in the caller's HTTP session,
 * responses by error type, and the default role of a user.
 */
public final class ENOCommonWSServices {

    private static final String CSRF_ATTRIBUTE = "csrfToken";

    private ENOCommonWSServices() {
    }

    public static String getCSRFToken(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        synchronized (session) {
            String token = (String) session.getAttribute(CSRF_ATTRIBUTE);
            if (token == null) {
                token = UUID.randomUUID().toString();
                session.setAttribute(CSRF_ATTRIBUTE, token);
            }
            return token;
        }
    }

    public static void checkSecurity(HttpServletRequest request, String token) throws MatrixException {
        HttpSession session = request.getSession(false);
        if (session == null || token == null || !token.equals(session.getAttribute(CSRF_ATTRIBUTE))) {
            throw new MatrixException("CSRF token is not the session's");
        }
    }

    public static Response buildResponse(Context context, ENOCSCollabSpaceConstant.ERROR_TYPE type, String body, HttpServletRequest request) {
        switch (type) {
        case NO_ERROR:
            return Response.ok(body).build();
        case AUTHENTIFICATION_FAILED:
            return Response.status(Response.Status.UNAUTHORIZED).entity(body).build();
        case SECURITY_FAILED:
            return Response.status(Response.Status.FORBIDDEN).entity(body).build();
        default:
            return Response.status(Response.Status.BAD_REQUEST).entity(body).build();
        }
    }

    /** Sets the first role of the user. */
    public static void setRoleOnContext(Context context) throws MatrixException {
        List<String> roles = Settings.list("user." + context.getUser() + ".roles");
        if (roles.isEmpty()) {
            throw new MatrixException("User " + context.getUser() + " has no role");
        }
        context.resetRole("ctx::" + roles.get(0));
    }
}
