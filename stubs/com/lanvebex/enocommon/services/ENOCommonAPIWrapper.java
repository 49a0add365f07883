/*
 * Callers get headers from buildSecurityHeaders, which puts the context's user and a signature
 * over the given uri and body into a new map, then pass them to callApi or callAPIRaw with the
 * same uri and body, which are sent to the service URL plus that uri. A null or empty body goes
 * out as no body, and Content-Type is set only when one is given. toResponse joins repeated answer
 * headers into one comma-separated value per name, then hands the wrapper to customizeResponse,
 * and its status, headers and body build the Response.
 */
package com.lanvebex.enocommon.services;

import com.lanvebex.rest.client.ENO3DResponseWrapper;
import com.lanvebex.stubs.Settings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import matrix.db.Context;

/**
 * Stand-in for the platform's client of its outside services: signs a request with an HMAC-SHA256
 * of method, path, content type and body, sends it over HTTP to the URL that the settings give
 * for the service id, and hands the answer to customizeResponse before returning it.
 */
public class ENOCommonAPIWrapper {

    public static final String HEADER_AUTHENTICATE_AS = "X-3DSO-Authenticate-As";
    public static final String HEADER_SIGNATURE = "X-3DSO-Signature";

    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    protected Context context;
    protected HttpServletRequest request;
    protected String tenant;
    private final String serviceId;

    public ENOCommonAPIWrapper(Context context, HttpServletRequest request, String tenant, String serviceId) {
        this.context = context;
        this.request = request;
        this.tenant = tenant;
        this.serviceId = serviceId;
    }

    /** Base64 HMAC-SHA256, keyed by the secret, of method, path, content type and body. */
    public static String sign(String secret, String method, String path, String contentType, byte[] body) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update((method + "\n" + path + "\n" + (contentType == null ? "" : contentType) + "\n").getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(mac.doFinal(body));
    }

    protected String getServiceUrl(String id) {
        return Settings.get("service." + id);
    }

    protected Map<String, String> buildSecurityHeaders(String secret, String method, String uri, String contentType, String body) throws Exception {
        return securityHeaders(secret, method, uri, contentType, bytes(body));
    }

    protected Map<String, String> buildSecurityHeaders(String secret, String method, String uri, String contentType, ByteArrayOutputStream body) throws Exception {
        return securityHeaders(secret, method, uri, contentType, body.toByteArray());
    }

    protected Response callApi(String method, String uri, String contentType, String body, Map<String, String> headers) throws Exception {
        return toResponse(send(method, uri, contentType, bytes(body), headers), false);
    }

    protected Response callApi(String method, String uri, String contentType, ByteArrayOutputStream body, Map<String, String> headers) throws Exception {
        return toResponse(send(method, uri, contentType, body.toByteArray(), headers), false);
    }

    /** Like callApi, but the body is returned as bytes with the service's content type. */
    protected Response callAPIRaw(String method, String uri, String contentType, String body, Map<String, String> headers) throws Exception {
        return toResponse(send(method, uri, contentType, bytes(body), headers), true);
    }

    protected void customizeResponse(ENO3DResponseWrapper responseWrapper) {
    }

    private Map<String, String> securityHeaders(String secret, String method, String uri, String contentType, byte[] body) throws GeneralSecurityException {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_AUTHENTICATE_AS, context.getUser());
        headers.put(HEADER_SIGNATURE, sign(secret, method, uri, contentType, body));
        return headers;
    }

    private HttpResponse<byte[]> send(String method, String uri, String contentType, byte[] body, Map<String, String> headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(getServiceUrl(serviceId) + uri))
                .method(method, body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (contentType != null && !contentType.isEmpty()) {
            builder.header("Content-Type", contentType);
        }
        headers.forEach(builder::header);
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private Response toResponse(HttpResponse<byte[]> answer, boolean raw) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        answer.headers().map().forEach((name, values) -> headers.put(name, String.join(",", values)));
        Response.Status status = Response.Status.fromStatusCode(answer.statusCode());
        ENO3DResponseWrapper wrapper = new ENO3DResponseWrapper(answer.statusCode(), status == null ? "" : status.getReasonPhrase(), headers, answer.body());
        customizeResponse(wrapper);

        Response.ResponseBuilder builder = Response.status(wrapper.getStatusCode())
                .entity(raw ? wrapper.getBody() : new String(wrapper.getBody(), StandardCharsets.UTF_8));
        wrapper.getHeaders().forEach(builder::header);
        if (raw) {
            answer.headers().firstValue("Content-Type").ifPresent(builder::type);
        }
        return builder.build();
    }

    private static byte[] bytes(String body) {
        return body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    }
}
