/*
 * Drive comment wrapper for guest callers. Each security header map built by the Drive wrapper
 * gets an extra guest authentication entry. The Drive guest-access check is replaced by a stricter
 * one that throws instead of returning false.
 */
package com.lanvebex.comment.wrapper;

import jakarta.json.Json;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.Map;

import matrix.db.Context;

public class ENORest3DCommentDriveGuestWrapper extends ENORest3DCommentDriveWrapper {
    public ENORest3DCommentDriveGuestWrapper(Context context, HttpServletRequest request, String tenant) {
        super(context, request, tenant);
    }

    /**
     * Unlike the parent, this ignores the share-by-link and guest-comment settings and treats only
     * 204 specially. A 204 or a false comment flag throws, and getBoolean also throws when the key
     * is absent, so true is the only normal result.
     */
    @Override
    protected boolean hasGuestAccess(String subjectId) throws Exception {
        ENORestShareContentWrapper shareWrapper = new ENORestShareContentWrapper(context, request, tenant);
        Response response = shareWrapper.getAccess(parseSubjectId(subjectId));
        if (response.getStatus() == HttpServletResponse.SC_NO_CONTENT) {
            throw new Exception();
        }
        String accessJson = response.getEntity().toString();
        JsonObject jsonObject = Json.createReader(new StringReader(accessJson)).readObject();
        if (jsonObject.getBoolean("comment")) {
            return true;
        } else {
            throw new Exception();
        }
    }

    @Override
    protected Map<String, String> buildSecurityHeaders(String pMethod, String pAPIURL, String pContent, String pContentBuffer) throws Exception {
        Map<String, String> headers = super.buildSecurityHeaders(pMethod, pAPIURL, pContent, pContentBuffer);
        headers.put("X-3DSO-Authenticate-As", "guest");
        return headers;
    }
}
