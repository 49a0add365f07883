package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the platform's sign-in of REST services: HTTP Basic credentials checked against the
 * users of the settings. Anything else throws.
 */
public class RestService {

    protected Context getAuthenticatedContext(HttpServletRequest request, boolean unused) throws Exception {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            throw new MatrixException("Not signed in");
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Context context = new Context("");
        context.resetContext(credentials[0], credentials.length > 1 ? credentials[1] : "", null);
        return context;
    }
}
