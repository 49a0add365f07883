/*
 * Calls two GET endpoints of the scdatamgt service, an access lookup under services/drive and a
 * guest lookup, each signed by a private helper and sent through the inherited callApi. Unlike the
 * comment wrapper, the path is signed as given, with no resolution against a service URL, and the
 * context is not shut down here. customizeResponse starts the client's headers from an empty map
 * and adds the CSRF token.
 */
package com.lanvebex.comment.wrapper;

import com.lanvebex.enocommon.services.ENOCommonAPIWrapper;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.rest.client.ENO3DResponseWrapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class ENORestShareContentWrapper extends ENOCommonAPIWrapper {

	private static final String SCDATAMGT_SERVICE_ID = "scdatamgt";

	private static final String SCDATAMGT_AUTHORIZATION_SECRET = "<SCDATAMGT_AUTHORIZATION_SECRET>";

	public ENORestShareContentWrapper(Context context, HttpServletRequest request, String tenant) {
		super(context, request, tenant, SCDATAMGT_SERVICE_ID);
	}

	public Response getAccess(String subject) throws Exception {
		String lMethod = "GET";
		String lContent = "";
		String lURI = "/share/v1/services/drive/accesses/" + subject;
		String lContentBuffer = null;

		Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);

		return callApi(lMethod, lURI, lContent, lContentBuffer, lHeaders);
	}

	public Response getGuestAccess(String subject) throws Exception {
		String lMethod = "GET";
		String lContent = "";
		String lURI = "/share/v1/guest/" + subject;
		String lContentBuffer = null;

		Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);

		return callApi(lMethod, lURI, lContent, lContentBuffer, lHeaders);
	}

	private Map<String, String> buildSecurityHeaders(String pMethod, String pAPIURL, String pContent,
			String pContentBuffer) throws Exception {
		return buildSecurityHeaders(SCDATAMGT_AUTHORIZATION_SECRET, pMethod, pAPIURL, pContent, pContentBuffer);
	}

	protected void customizeResponse(ENO3DResponseWrapper lResponseWrapper) {
		lResponseWrapper.setHeaders(new HashMap<String, String>());
		// Access-Control-Expose-Headers lets browser scripts on a cross-origin page read the
		// X-DS-CSRFTOKEN header, which CORS would otherwise hide from them.
		lResponseWrapper.addHeader("X-DS-CSRFTOKEN",
				ENOCommonWSServices.getCSRFToken(request));
		lResponseWrapper.addHeader("Access-Control-Expose-Headers",
				"X-DS-CSRFTOKEN");
	}

}
