/*
 * Starts one embedded Jetty server and gives each test a client session against it. Every listed
 * Application, the comment proxies and the stubs alike, gets its own Jersey servlet under the path
 * its ApplicationPath annotation gives. Each Api object keeps its own cookies and adds its Basic
 * credentials, share token and CSRF token to every request it sends. The user and guest factories
 * call /session/info before returning, so the token is in place for later writes and any cookie
 * from that answer is kept. Static helpers build comment JSON, parse answers and read the
 * notifications that the comment stub recorded.
 */
package com.lanvebex.comment;

import com.lanvebex.comment.proxy.ENORest3DCommentsConfig;
import com.lanvebex.comment.proxy.guest.ENORest3DCommentsGuestConfig;
import com.lanvebex.stubs.CommentServiceStub;
import com.lanvebex.stubs.ShareServiceStub;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.io.StringReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * A session of a client against the module deployed in an embedded Jetty on a free port: each
 * Application at the path its annotation names, the stand-in services beside them.
 */
final class Api {

    /**
     * start() runs while the class is initialised, so the server comes up the first time any test
     * touches Api and stays up for the rest of the JVM; if it fails, the wrapped exception
     * surfaces as an ExceptionInInitializerError.
     */
    static final String BASE = start();

    /**
     * Each Api object has its own CookieManager, so two sessions, even of the same user, never
     * share cookies.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private final String root;
    private final String authorization;
    final String shareToken;
    /**
     * Left non-final because tests overwrite it with null or a forged value to check refusals;
     * null means the X-DS-CSRFTOKEN header is left out.
     */
    String csrf;

    private Api(String root, String authorization, String shareToken) {
        this.root = root;
        this.authorization = authorization;
        this.shareToken = shareToken;
    }

    static Api user(String name, String password) {
        // The header is Basic plus the Base64 of "name:password" in UTF-8, so user("alice",
        // "alice-pw") encodes the bytes of "alice:alice-pw".
        Api api = new Api("/resources/commentproxy", "Basic " + Base64.getEncoder().encodeToString((name + ":" + password).getBytes(StandardCharsets.UTF_8)), null);
        HttpResponse<String> info = api.get("/session/info");
        // Any status other than 200, such as the 401 for a wrong password, leaves csrf null
        // instead of failing, so a test can still check what such a session is refused.
        api.csrf = info.statusCode() == 200 ? json(info).getString("csrfToken") : null;
        return api;
    }

    static Api guest(String shareToken) {
        Api api = new Api("/resources/guest/commentproxy", null, shareToken);
        // Unlike user, this reads the token without checking the status, so creation throws unless
        // the answer is a JSON object that holds csrfToken.
        api.csrf = json(api.get("/session/info")).getString("csrfToken");
        return api;
    }

    private static String start() {
        try {
            // Port 0 lets the OS pick a free port, and SESSIONS turns on HTTP sessions for every
            // servlet in the context.
            Server server = new Server(0);
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            for (Class<? extends Application> app : List.of(ENORest3DCommentsConfig.class, ENORest3DCommentsGuestConfig.class, CommentServiceStub.class,
                    ShareServiceStub.class)) {
                // A listed class without ApplicationPath makes getAnnotation return null; the
                // NullPointerException is then wrapped below.
                String path = app.getAnnotation(ApplicationPath.class).value();
                context.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplicationClass(app))), path + "/*");
            }
            server.setHandler(context);
            server.start();
            String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // These names match the "service." + id keys that ENOCommonAPIWrapper.getServiceUrl
            // asks Settings for, so outgoing service calls land on the stubs of this same server.
            System.setProperty("service.comment", base + "/stubs/comment");
            System.setProperty("service.scdatamgt", base + "/stubs/scdatamgt");
            return base;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    HttpResponse<String> get(String path) {
        return send("GET", path, BodyPublishers.noBody(), null);
    }

    HttpResponse<String> post(String path, String json) {
        return send("POST", path, BodyPublishers.ofString(json), "application/json");
    }

    HttpResponse<String> put(String path, String json) {
        return send("PUT", path, BodyPublishers.ofString(json), "application/json");
    }

    HttpResponse<String> patch(String path) {
        return send("PATCH", path, BodyPublishers.noBody(), null);
    }

    HttpResponse<String> delete(String path) {
        return send("DELETE", path, BodyPublishers.noBody(), null);
    }

    /** Posts a comment and returns its id. */
    String comment(String subject, String text) {
        // Throws if the answer is not a JSON object with an id, for example after a refusal with a
        // non-JSON body.
        return json(post("/subjects/" + subject + "/comments", comment(text))).getString("id");
    }

    /** Uploads an annotation with a thumbnail and returns its id. */
    String upload(String subject, String annotation, byte[] thumbnail) {
        // Nothing checks that the boundary text is absent from the annotation or the thumbnail, so
        // callers must not use it in either.
        String boundary = "b0undary";
        // The head holds the whole "file" part and the headers of the "thumbnail" part, ending
        // exactly where the thumbnail bytes begin.
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.3dplayannotation\"\r\nContent-Type: application/json\r\n\r\n"
                + annotation + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"thumbnail\"; filename=\"t.png\"\r\nContent-Type: image/png\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // The parts are joined as byte publishers rather than one string, so binary thumbnail
        // bytes such as 0x89 or 0xff reach the server unchanged.
        BodyPublisher body = BodyPublishers.concat(BodyPublishers.ofByteArray(head), BodyPublishers.ofByteArray(thumbnail), BodyPublishers.ofByteArray(tail));
        return json(send("POST", "/subjects/" + subject + "/media", body, "multipart/form-data; boundary=" + boundary)).getString("id");
    }

    HttpResponse<byte[]> bytes(String path) throws Exception {
        // Keeps the body as bytes for thumbnails that would not survive decoding as text; unlike
        // send it lets checked exceptions through.
        return client.send(request("GET", path, BodyPublishers.noBody(), null).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    HttpResponse<String> send(String method, String path, BodyPublisher body, String contentType) {
        try {
            // Error statuses come back as normal responses; only transport failures and interrupts
            // become IllegalStateException.
            return client.send(request(method, path, body, contentType).build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private HttpRequest.Builder request(String method, String path, BodyPublisher body, String contentType) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + root + path)).method(method, body);
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (shareToken != null) {
            request.header("X-DS-SHARETOKEN", shareToken);
        }
        // csrf is read on every call, so changing the field affects the very next request.
        if (csrf != null) {
            request.header("X-DS-CSRFTOKEN", csrf);
        }
        return request;
    }

    /** The notifications that the stand-in comment service kept, newest last. */
    static JsonArray notifications() throws Exception {
        // A fresh client with no cookies or credentials, and BASE without root, because the stub
        // path lies outside both proxies.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + "/stubs/comment/notifications")).build(),
                HttpResponse.BodyHandlers.ofString());
        return Json.createReader(new StringReader(response.body())).readArray();
    }

    static String comment(String text) {
        // For example comment("like") gives {"content":"like","author":{"displayName":"Tester"}};
        // the same shape serves as an endorsement body.
        return Json.createObjectBuilder().add("content", text).add("author", Json.createObjectBuilder().add("displayName", "Tester")).build().toString();
    }

    static JsonObject json(HttpResponse<String> response) {
        // Throws if the body is not a single JSON object; array does the same for arrays.
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    static JsonArray array(HttpResponse<String> response) {
        return Json.createReader(new StringReader(response.body())).readArray();
    }
}
