/*
 * Sends signed REST requests to the comment service for a subject. Each public method first calls
 * checkSubjectURI, then builds a path under /subjects/{subject}, signs it with
 * buildSecurityHeaders and sends it, mostly through callAPI, which shuts the context down when it
 * is done. POST bodies that create comments or endorsements are wrapped by
 * appendNotificationOption into a payload plus a notification block; its service, owner,
 * recipients, link and texts come from abstract hooks. Subclasses supply those hooks, the subject
 * check, the guest-access test and the reaction to a 400 response. Steps that need the context,
 * such as the moderation-rights lookup, run before callAPI shuts it down.
 */
package com.lanvebex.comment.wrapper;

import jakarta.json.Json;
import com.lanvebex.comment.proxy.ENORest3DCommentServices;
import com.lanvebex.enocommon.services.ENOCommonAPIWrapper;
import com.lanvebex.rest.client.ENO3DResponseWrapper;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public abstract class ENORest3DCommentWrapper extends ENOCommonAPIWrapper {
    /**
     * Names this service both to the superclass constructor and to getServiceUrl in
     * buildSecurityHeaders, so the signed path is resolved against the same service URL.
     */
    private static final String COMMENT_SERVICE_ID = "comment";

    private static final String COMMENT_AUTHORIZATION_SECRET = "<COMMENT_AUTHORIZATION_SECRET>";

    /**
     * Each signed request carries this header, set to the subclass's getFromServiceName value.
     */
    protected static final String HEADER_SERVICE_NAME = "X-3DSO-Service-Name";

    /**
     * Returned as contentOwner in the notification block. It stays empty unless setBOInformation
     * assigns it, and getContentOwner calls that method just before reading it.
     */
    protected String _ownerId = "";

    private static XLogger _trace = XLoggerFactory.getXLogger(ENORest3DCommentWrapper.class);

    public ENORest3DCommentWrapper(Context context, HttpServletRequest request, String tenant) {
        super(context, request, tenant, COMMENT_SERVICE_ID);
    }

    public Response getComment(String subject, String commentId, String page, String perPage, String totalPages, String orderBy) throws Exception {

        // Every public request method calls checkSubjectURI first, so a rejected subject throws
        // before any path is built or any header is signed.
        checkSubjectURI(subject);

        String lMethod = "GET";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/comments/" + commentId;
        // Values are concatenated as given, with no URL encoding. For example, page 2, perPage 10,
        // totalPages true and orderBy asc give ?page=2&per_page=10&total_pages=true&order_by=asc,
        // and a null argument becomes the text null.
        String lQueryPart = "?" + "page=" + page + "&per_page=" + perPage + "&total_pages=" + totalPages + "&order_by=" + orderBy;
        String lContentBuffer = null;

        // Signing uses the bare path. The query part is added only to the URL handed to callAPI,
        // here and in the other paged reads.
        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);

        return callAPI(lMethod, lURI + lQueryPart, lContent, lContentBuffer, lHeaders);
    }

    public Response getComments(String subject, String pageNumber, String pageSize, String totalPages, String offset, String orderBy) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "GET";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/comments";
        // Uses page_number, page_size and offset, unlike getComment's page and per_page, and
        // concatenates the values unencoded in the same way.
        String lQueryPart = "?" + "page_number=" + pageNumber + "&page_size=" + pageSize + "&total_pages=" + totalPages + "&offset=" + offset + "&order_by=" + orderBy;
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        return callAPI(lMethod, lURI + lQueryPart, lContent, lContentBuffer, lHeaders);
    }

    public Response addSubComment(String subject, String commentId, String content) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "POST";
        String lContent = "application/json";
        String lURI = "/subjects/" + subject + "/comments/" + commentId + "/sendNotification/true";
        // The caller's JSON is wrapped before signing, so both the signature and the sent body
        // cover the wrapped document, not the original one.
        String lContentBuffer = appendNotificationOption(content, subject);

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response addComment(String subject, String content) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "POST";
        String lContent = "application/json";
        String lURI = "/subjects/" + subject + "/comments/sendNotification/true";
        String lContentBuffer = appendNotificationOption(content, subject);

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);

        // Runs before callAPI, while the context is still open. An exception from it stops the
        // post.
        hasGuestAccess(subject);

        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response editComment(String subject, String commentId, String content) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "PUT";
        String lContent = "application/json";
        String lURI = "/subjects/" + subject + "/comments/" + commentId;
        // Edits send the caller's JSON unchanged, without the notification wrapping used when
        // creating.
        String lContentBuffer = content;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        // Added after signing, so it is not part of the signature input. Its value is the string
        // form of ENORest3DCommentServices.hasModerationRight for this subject, read before
        // callAPI shuts the context down.
        lHeaders.put("X-3DComment-Has-Moderation-Rights", hasModerationRights(subject));

        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response moderateComment(String subject, String commentId, String content) throws Exception {
        checkSubjectURI(subject);

        // Sent with no content type and an empty body, and callAPI then blanks the PATCH response
        // body as well.
        String lMethod = "PATCH";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/comments/" + commentId;
        String lContentBuffer = "";

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response removeComment(String subject, String commentId) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "DELETE";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/comments/" + commentId;
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        lHeaders.put("X-3DComment-Has-Moderation-Rights", hasModerationRights(subject));

        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response removeCommentsFromSubject(String subject) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "DELETE";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/comments";
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response getContributions(String subject, String pageNumber, String pageSize, String totalPages, String orderBy) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "GET";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/contributions";
        String lQueryPart = "?" + "page_number=" + pageNumber + "&page_size=" + pageSize + "&total_pages=" + totalPages + "&order_by=" + orderBy;
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        // Both flags are gathered before callAPI, which shuts the context down at its end. They
        // are then copied onto the returned response, the guest flag as true or false.
        String hasModerationRights = hasModerationRights(subject);
        boolean hasGuestAccess = hasGuestAccess(subject);

        Response response = callAPI(lMethod, lURI + lQueryPart, lContent, lContentBuffer, lHeaders);
        return Response.fromResponse(response).header("X-3DComment-Has-Moderation-Rights", hasModerationRights)
                .header("X-3DCOMMENT-HAS-GUEST-ACCESS", String.valueOf(hasGuestAccess)).build();
    }

    public Response getEndorse(String subject, String endorseId) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "GET";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/endorses/" + endorseId;
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response addEndorse(String subject, String endorseId, String content) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "POST";
        String lContent = "application/json";
        // Endorsement creation uses the same notification wrapping and sendNotification/true
        // suffix as comment creation.
        String lURI = "/subjects/" + subject + "/endorses/" + endorseId + "/sendNotification/true";
        String lContentBuffer = appendNotificationOption(content, subject);

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);

        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response editEndorse(String subject, String endorseId, String content) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "PUT";
        String lContent = "application/json";
        String lURI = "/subjects/" + subject + "/endorses/" + endorseId;
        String lContentBuffer = content;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);

        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response removeEndorse(String subject, String endorseId) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "DELETE";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/endorses/" + endorseId;
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response getEndorses(String subject, String range) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "GET";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/endorses";
        // Passed as a query parameter named Range, not as an HTTP Range header. Like the other
        // queries, it is left out of the signed path.
        String lQueryPart = "?" + "Range=" + range;
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        return callAPI(lMethod, lURI + lQueryPart, lContent, lContentBuffer, lHeaders);
    }

    public Response addEndorseComment(String subject, String commentId, String endorseId, String content) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "POST";
        String lContent = "application/json";
        String lURI = "/subjects/" + subject + "/comments/" + commentId + "/endorses/" + endorseId + "/sendNotification/true";
        String lContentBuffer = appendNotificationOption(content, subject);

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);

        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response removeEndorseComment(String subject, String commentId, String endorseId) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "DELETE";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/comments/" + commentId + "/endorses/" + endorseId;
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response getCommentEndorsers(String subject, String commentId) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "GET";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/comments/" + commentId + "/endorses/users";
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);

        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response getAnnotationThumbnail(String subject, String oid) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "GET";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/media/" + oid + "/type/original";
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        Response response = callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
        // Rebuilds the upstream response with fixed headers, so the client receives binary
        // octet-stream content named annotation.3dplayannotation, shown inline.
        return Response.fromResponse(response).header("Content-Disposition", "inline; filename*=UTF-8''annotation.3dplayannotation")
                .header("Content-Transfer-Encoding", "binary").header("Content-Type", "application/octet-stream;charset=UTF-8").build();
    }

    public Response getAnnotationOriginalThumbnail(String subject, String oid) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "GET";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/media/" + oid + "/type/thumb/key/original";
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);

        // Goes through the inherited callAPIRaw instead of callAPI, so this method does no
        // empty-body rewrite, no 400 hook and no context shutdown.
        return callAPIRaw(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    public Response addAnnotation(String subject, String contentType, InputStream input) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "POST";
        String lURI = "/subjects/" + subject + "/media";
        // The whole upload is buffered in memory, 1024 bytes at a time until read returns -1,
        // because the ByteArrayOutputStream overload signs the complete body. The input stream is
        // not closed here.
        ByteArrayOutputStream bufferResult = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = input.read(buffer)) != -1) {
            bufferResult.write(buffer, 0, len);
        }

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, contentType, bufferResult);

        // This goes to the inherited callApi, not to callAPI below. The empty-body handling and the
        // 400 hook of callAPI do not run on this path; the context is shut down as callAPI does.
        Response lResponse = callApi(lMethod, lURI, contentType, bufferResult, lHeaders);
        try {
            context.shutdown();
        } catch (MatrixException e) {
            _trace.error("Impossible to shutdown context", e);
        }
        return lResponse;
    }

    public Response removeAnnotation(String subject, String oid) throws Exception {
        checkSubjectURI(subject);

        String lMethod = "DELETE";
        String lContent = "";
        String lURI = "/subjects/" + subject + "/media/" + oid;
        String lContentBuffer = null;

        Map<String, String> lHeaders = buildSecurityHeaders(lMethod, lURI, lContent, lContentBuffer);
        return callAPI(lMethod, lURI, lContent, lContentBuffer, lHeaders);
    }

    /**
     * Resolves the relative API path against the comment service URL and signs only the resulting
     * URL path. Any path prefix of the service URL is therefore part of the signed URI, and any
     * query string would be dropped from it.
     */
    protected Map<String, String> buildSecurityHeaders(String pMethod, String pAPIURL, String pContent, String pContentBuffer) throws Exception {
        String lCommentServiceURL = getServiceUrl(COMMENT_SERVICE_ID);
        URL lFullURL = new URL(lCommentServiceURL + pAPIURL);

        String lURI = lFullURL.getPath();

        _trace.debug("comment URL: " + lCommentServiceURL);

        _trace.debug("lFullURL URL: " + lFullURL);
        _trace.debug("Actual URI: " + lURI);

        // Delegates to the inherited overload with the comment authorization constant, then adds
        // the service-name header to the returned map. Callers may extend that map further, as
        // editComment does.
        Map<String, String> lHeaders = buildSecurityHeaders(COMMENT_AUTHORIZATION_SECRET, pMethod, lURI, pContent, pContentBuffer);
        lHeaders.put(HEADER_SERVICE_NAME, getFromServiceName());

        return lHeaders;
    }

    /**
     * Same steps as the String overload, for a binary body held in a ByteArrayOutputStream, as
     * used by addAnnotation.
     */
    protected Map<String, String> buildSecurityHeaders(String pMethod, String pAPIURL, String pContent, ByteArrayOutputStream pContentBuffer) throws Exception {
        String lCommentServiceURL = getServiceUrl(COMMENT_SERVICE_ID);
        URL lFullURL = new URL(lCommentServiceURL + pAPIURL);

        String lURI = lFullURL.getPath();

        _trace.debug("comment URL: " + lCommentServiceURL);

        _trace.debug("lFullURL URL: " + lFullURL);
        _trace.debug("Actual URI: " + lURI);

        Map<String, String> lHeaders = buildSecurityHeaders(COMMENT_AUTHORIZATION_SECRET, pMethod, lURI, pContent, pContentBuffer);
        lHeaders.put(HEADER_SERVICE_NAME, getFromServiceName());

        return lHeaders;
    }

    /**
     * All public methods except addAnnotation and getAnnotationOriginalThumbnail end here. After
     * the call the context is shut down whatever the status; a shutdown failure is logged and the
     * response is still returned.
     */
    protected Response callAPI(String pMethod, String pAPIURL, String pContentType, String pContentBuffer, Map<String, String> pHeaders) throws Exception {
        Response lResponse = null;

        // PATCH and DELETE responses are returned with an empty body
        if ("PATCH".equals(pMethod) || "DELETE".equals(pMethod)) {
            lResponse = Response.fromResponse(super.callApi(pMethod, pAPIURL, pContentType, pContentBuffer, pHeaders)).entity("").build();
        } else {
            lResponse = super.callApi(pMethod, pAPIURL, pContentType, pContentBuffer, pHeaders);
        }

        // A 400 from the service triggers the subclass hook onNotificationError, after the body
        // handling above and before the context is shut down. Other error codes pass through
        // without it.
        if(lResponse.getStatus()==HttpServletResponse.SC_BAD_REQUEST) {
        	onNotificationError();
        }

        try {
            context.shutdown();
        } catch (MatrixException e) {
            _trace.error("Impossible to shutdown context", e);
        }

        return lResponse;
    }

    /**
     * A non-2xx status replaces the body with the reason phrase. For 404, 404/100 = 4, so the body
     * becomes the reason text; 201 gives 2 and keeps its body.
     */
    protected void customizeResponse(ENO3DResponseWrapper lResponseWrapper) {
        int lHTTPResponseCode = lResponseWrapper.getStatusCode();
        String lReasonPhrase = lResponseWrapper.getReasonPhrase();
        boolean isSuccess = lHTTPResponseCode / 100 == 2;

        if (!isSuccess) {
            lResponseWrapper.setBody(lReasonPhrase);
        }

        Map<String, String> lResponseHeaders = lResponseWrapper.getHeaders();

        String hasModerationRights = lResponseHeaders.get("X-3DComment-Has-Moderation-Rights");
        // The outgoing headers are rebuilt from scratch. Only the moderation-rights header is
        // carried over, and only if the upstream map held it under that exact key; every other
        // upstream header is dropped.
        HashMap<String, String> lCommentHeaders = new HashMap<>();

        if (hasModerationRights != null) {
            lCommentHeaders.put("X-3DComment-Has-Moderation-Rights", hasModerationRights);
        }

        lCommentHeaders.put("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");// HTTP 1.1.
        lCommentHeaders.put("Pragma", "no-cache");// HTTP 1.0.
        lCommentHeaders.put("Expires", "Thu, 01 Jan 1970 00:00:00 GMT");// Proxies.

        lResponseWrapper.setHeaders(lCommentHeaders);
    }

    /**
     * Reads through the context, so callers must use it before callAPI shuts that context down.
     */
    private String hasModerationRights(String subject) {
        return String.valueOf(ENORest3DCommentServices.hasModerationRight(context, subject));
    }

    /**
     * Turns the caller's comment JSON into an object with payload (the original) and notification.
     * The content must be a JSON object with an author object holding a displayName string,
     * otherwise reading it throws. Builder arguments are evaluated in order, so getService runs
     * first, then getContentOwner (and with it setBOInformation(boId)), then
     * getAdditionalRecipients, getLinkUri and getNls.
     */
    private String appendNotificationOption(String content, String subject) {
        String boId = parseSubjectId(subject);

        JsonObject commentObject = Json.createReader(new StringReader(content)).readObject();

        String userName = commentObject.getJsonObject("author").getString("displayName");

        JsonObject notification = Json.createObjectBuilder()
                .add("service", getService())
                .add("contentOwner", getContentOwner(boId))
                .add("additionalRecipients", getAdditionalRecipients())
                .add("linkServiceName", "3DDashboard")
                .add("linkUri", getLinkUri(boId))
                .add("nls", getNls(userName, boId))
                .build();

        JsonObject wrappedComment = Json.createObjectBuilder()
                .add("payload", commentObject)
                .add("notification", notification)
                .build();
        return wrappedComment.toString();
    }

    /**
     * Used by addComment and getContributions. In getContributions its result becomes the
     * X-3DCOMMENT-HAS-GUEST-ACCESS header.
     */
    protected abstract boolean hasGuestAccess(String subject) throws Exception;

    protected String getContentOwner(String boId) {
        setBOInformation(boId);
        return _ownerId;
    }

    /**
     * Called by callAPI whenever the service answers 400.
     */
    protected abstract void onNotificationError();

    protected abstract void setBOInformation(String boId);

    protected abstract JsonArray getAdditionalRecipients();

    protected abstract String getLinkUri(String boId);

    protected abstract JsonObject getNls(String userName, String boId);

    protected abstract JsonObject getService();

    protected abstract String getFromServiceName();

    protected abstract void checkSubjectURI(String subject) throws Exception;

    /**
     * Returns the second colon-separated field of the subject: for a:b:c it returns b. A subject
     * with no colon throws ArrayIndexOutOfBoundsException.
     */
    protected String parseSubjectId(String subject) {
        String[] lBOIdParts = subject.split(":");
        return lBOIdParts[1];
    }
}
