package com.lanvebex.enocommon.services;

/** Stand-in for the platform's constants of web services. */
public final class ENOCSCollabSpaceConstant {

    public enum ERROR_TYPE {
        NO_ERROR, AUTHENTIFICATION_FAILED, SECURITY_FAILED, INVALID_PARAMETER
    }

    private ENOCSCollabSpaceConstant() {
    }
}
