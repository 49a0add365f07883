/*
 * Status and reason are fixed and body and headers replaceable; addHeader writes into the map last
 * given, so that map must be mutable.
 */
package com.lanvebex.rest.client;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Stand-in for the platform's answer of an outside service, as a wrapper may customize it. */
public class ENO3DResponseWrapper {

    private final int statusCode;
    private final String reasonPhrase;
    private Map<String, String> headers;
    private byte[] body;

    public ENO3DResponseWrapper(int statusCode, String reasonPhrase, Map<String, String> headers, byte[] body) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body.getBytes(StandardCharsets.UTF_8);
    }
}
