package com.matrixone.apps.domain.util;

import matrix.db.Context;

/**
 * Stand-in for the platform's context switch: push runs the context as another user (a null user
 * being the super user), pop goes back to the previous one.
 */
public final class ContextUtil {

    private ContextUtil() {
    }

    public static void pushContext(Context context, String user, String password, String vault) throws FrameworkException {
        if (context == null) {
            throw new FrameworkException("No context to push");
        }
        context.push(user);
    }

    public static void popContext(Context context) throws FrameworkException {
        if (context == null || !context.pop()) {
            throw new FrameworkException("No context pushed");
        }
    }
}
