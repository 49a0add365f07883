/*
 * SignatureCheck buffers each body so it can recompute the signature over method, raw path,
 * content type and bytes yet still pass it on; a mismatch or no authenticate-as header aborts with
 * 401. One Comments singleton, whose handlers are all synchronized, holds every subject (created
 * on first mention, even by a read), the notification list and one counter numbering comments and
 * media. Replies sit among comments with a parent field: comment listings skip them, contributions
 * keep them, and deleting a comment drops its direct replies and endorsers. Create calls except
 * media need a body of payload and notification objects; an endorse id of me means the caller.
 */
package com.lanvebex.stubs;

import com.lanvebex.enocommon.services.ENOCommonAPIWrapper;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Stand-in for the comment service, in memory: comments and replies of a subject, endorsements of
 * a subject and of its comments, media, and the notifications that would have been sent. Every
 * request but GET /notifications must be signed with the secret of the settings, else 401.
 */
@ApplicationPath("/stubs/comment")
public class CommentServiceStub extends Application {

    private static final String HEADER_MODERATION = "X-3DComment-Has-Moderation-Rights";

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(SignatureCheck.class, MultiPartFeature.class);
    }

    @Override
    public Set<Object> getSingletons() {
        return Set.of(new Comments());
    }

    public static class SignatureCheck implements ContainerRequestFilter {

        @Override
        public void filter(ContainerRequestContext request) throws IOException {
            if ("notifications".equals(request.getUriInfo().getPath())) {
                return;
            }
            byte[] body = request.getEntityStream().readAllBytes();
            request.setEntityStream(new ByteArrayInputStream(body));
            try {
                String expected = ENOCommonAPIWrapper.sign(Settings.get("secret.comment"), request.getMethod(),
                        request.getUriInfo().getRequestUri().getRawPath(), request.getHeaderString(HttpHeaders.CONTENT_TYPE), body);
                if (!expected.equals(request.getHeaderString(ENOCommonAPIWrapper.HEADER_SIGNATURE))
                        || request.getHeaderString(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) == null) {
                    request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    private record Media(byte[] file, MediaType fileType, byte[] thumbnail, MediaType thumbnailType) {
    }

    private static class Subject {
        final Map<String, JsonObject> comments = new LinkedHashMap<>();
        final Map<String, JsonObject> endorses = new LinkedHashMap<>();
        final Map<String, Set<String>> commentEndorsers = new HashMap<>();
        final Map<String, Media> media = new HashMap<>();
    }

    @Path("/")
    public static class Comments {

        private final Map<String, Subject> subjects = new HashMap<>();
        private final List<JsonObject> notifications = new ArrayList<>();
        private int lastId;

        @GET
        @Path("notifications")
        public synchronized Response getNotifications() {
            return json(Response.Status.OK, array(notifications));
        }

        @GET
        @Path("subjects/{s}/comments")
        public synchronized Response getComments(@PathParam("s") String s, @QueryParam("page_number") String number, @QueryParam("page_size") String size) {
            return json(Response.Status.OK, page(subject(s).comments.values().stream().filter(c -> !c.containsKey("parent")).toList(), number, size));
        }

        @POST
        @Path("subjects/{s}/comments/sendNotification/true")
        public synchronized Response addComment(@PathParam("s") String s, @HeaderParam(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) String caller, String body) {
            JsonObject payload = notified(s, caller, body);
            return json(Response.Status.CREATED, store(s, withAuthor(payload, "c" + ++lastId, caller).build()));
        }

        @DELETE
        @Path("subjects/{s}/comments")
        public synchronized Response removeComments(@PathParam("s") String s) {
            Subject subject = subject(s);
            subject.comments.clear();
            subject.commentEndorsers.clear();
            return Response.noContent().build();
        }

        @GET
        @Path("subjects/{s}/comments/{c}")
        public synchronized Response getComment(@PathParam("s") String s, @PathParam("c") String c) {
            JsonObject comment = comment(s, c);
            return json(Response.Status.OK, Json.createObjectBuilder(comment).add("replies", array(replies(s, c))).build());
        }

        @POST
        @Path("subjects/{s}/comments/{c}/sendNotification/true")
        public synchronized Response addReply(@PathParam("s") String s, @PathParam("c") String c,
                @HeaderParam(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) String caller, String body) {
            comment(s, c);
            JsonObject reply = withAuthor(notified(s, caller, body), "c" + ++lastId, caller).add("parent", c).build();
            return json(Response.Status.CREATED, store(s, reply));
        }

        @PUT
        @Path("subjects/{s}/comments/{c}")
        public synchronized Response editComment(@PathParam("s") String s, @PathParam("c") String c,
                @HeaderParam(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) String caller, @HeaderParam(HEADER_MODERATION) String moderation, String body) {
            JsonObject comment = writable(s, c, caller, moderation);
            JsonObjectBuilder edited = Json.createObjectBuilder(comment);
            object(body).forEach((name, value) -> {
                if (!List.of("id", "author", "parent", "moderated").contains(name)) {
                    edited.add(name, value);
                }
            });
            return json(Response.Status.OK, store(s, edited.build()));
        }

        @PATCH
        @Path("subjects/{s}/comments/{c}")
        public synchronized Response moderateComment(@PathParam("s") String s, @PathParam("c") String c) {
            return json(Response.Status.OK, store(s, Json.createObjectBuilder(comment(s, c)).add("moderated", true).build()));
        }

        @DELETE
        @Path("subjects/{s}/comments/{c}")
        public synchronized Response removeComment(@PathParam("s") String s, @PathParam("c") String c,
                @HeaderParam(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) String caller, @HeaderParam(HEADER_MODERATION) String moderation) {
            writable(s, c, caller, moderation);
            Subject subject = subject(s);
            replies(s, c).forEach(reply -> subject.comments.remove(reply.getString("id")));
            subject.comments.remove(c);
            subject.commentEndorsers.remove(c);
            return Response.noContent().build();
        }

        @GET
        @Path("subjects/{s}/contributions")
        public synchronized Response getContributions(@PathParam("s") String s, @QueryParam("page_number") String number, @QueryParam("page_size") String size) {
            return json(Response.Status.OK, page(List.copyOf(subject(s).comments.values()), number, size));
        }

        @GET
        @Path("subjects/{s}/endorses")
        public synchronized Response getEndorses(@PathParam("s") String s, @QueryParam("Range") String range) {
            List<JsonObject> endorses = List.copyOf(subject(s).endorses.values());
            if (range != null && range.matches("\\d+-\\d+")) {
                String[] bounds = range.split("-");
                int first = Math.min(Integer.parseInt(bounds[0]), endorses.size());
                endorses = endorses.subList(first, Math.max(first, Math.min(Integer.parseInt(bounds[1]) + 1, endorses.size())));
            }
            return json(Response.Status.OK, array(endorses));
        }

        @POST
        @Path("subjects/{s}/endorses/{id}/sendNotification/true")
        public synchronized Response addEndorse(@PathParam("s") String s, @PathParam("id") String id,
                @HeaderParam(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) String caller, String body) {
            String user = user(id, caller);
            JsonObject endorse = Json.createObjectBuilder(notified(s, caller, body)).add("user", user).build();
            subject(s).endorses.put(user, endorse);
            return json(Response.Status.CREATED, endorse);
        }

        @GET
        @Path("subjects/{s}/endorses/{id}")
        public synchronized Response getEndorse(@PathParam("s") String s, @PathParam("id") String id,
                @HeaderParam(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) String caller) {
            return json(Response.Status.OK, endorse(s, user(id, caller)));
        }

        @PUT
        @Path("subjects/{s}/endorses/{id}")
        public synchronized Response editEndorse(@PathParam("s") String s, @PathParam("id") String id,
                @HeaderParam(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) String caller, String body) {
            String user = user(id, caller);
            endorse(s, user);
            JsonObject endorse = Json.createObjectBuilder(object(body)).add("user", user).build();
            subject(s).endorses.put(user, endorse);
            return json(Response.Status.OK, endorse);
        }

        @DELETE
        @Path("subjects/{s}/endorses/{id}")
        public synchronized Response removeEndorse(@PathParam("s") String s, @PathParam("id") String id,
                @HeaderParam(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) String caller) {
            found(subject(s).endorses.remove(user(id, caller)));
            return Response.noContent().build();
        }

        @POST
        @Path("subjects/{s}/comments/{c}/endorses/{id}/sendNotification/true")
        public synchronized Response endorseComment(@PathParam("s") String s, @PathParam("c") String c, @PathParam("id") String id,
                @HeaderParam(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) String caller, String body) {
            comment(s, c);
            notified(s, caller, body);
            String user = user(id, caller);
            subject(s).commentEndorsers.computeIfAbsent(c, key -> new LinkedHashSet<>()).add(user);
            return json(Response.Status.CREATED, Json.createObjectBuilder().add("user", user).build());
        }

        @DELETE
        @Path("subjects/{s}/comments/{c}/endorses/{id}")
        public synchronized Response removeCommentEndorse(@PathParam("s") String s, @PathParam("c") String c, @PathParam("id") String id,
                @HeaderParam(ENOCommonAPIWrapper.HEADER_AUTHENTICATE_AS) String caller) {
            Set<String> users = subject(s).commentEndorsers.get(c);
            if (users == null || !users.remove(user(id, caller))) {
                throw new NotFoundException();
            }
            return Response.noContent().build();
        }

        @GET
        @Path("subjects/{s}/comments/{c}/endorses/users")
        public synchronized Response getCommentEndorsers(@PathParam("s") String s, @PathParam("c") String c) {
            comment(s, c);
            JsonArrayBuilder users = Json.createArrayBuilder();
            subject(s).commentEndorsers.getOrDefault(c, Set.of()).forEach(users::add);
            return json(Response.Status.OK, users.build());
        }

        @POST
        @Path("subjects/{s}/media")
        public synchronized Response addMedia(@PathParam("s") String s, FormDataMultiPart form) {
            FormDataBodyPart file = form.getField("file");
            FormDataBodyPart thumbnail = form.getField("thumbnail");
            if (file == null) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
            String id = "m" + ++lastId;
            subject(s).media.put(id, new Media(file.getValueAs(byte[].class), file.getMediaType(),
                    thumbnail == null ? null : thumbnail.getValueAs(byte[].class), thumbnail == null ? null : thumbnail.getMediaType()));
            return json(Response.Status.CREATED, Json.createObjectBuilder().add("id", id).build());
        }

        @GET
        @Path("subjects/{s}/media/{m}/type/original")
        public synchronized Response getMedia(@PathParam("s") String s, @PathParam("m") String m) {
            Media media = media(s, m);
            return Response.ok(media.file(), media.fileType()).build();
        }

        @GET
        @Path("subjects/{s}/media/{m}/type/thumb/key/original")
        public synchronized Response getThumbnail(@PathParam("s") String s, @PathParam("m") String m) {
            Media media = media(s, m);
            return media.thumbnail() == null ? Response.ok(media.file(), media.fileType()).build()
                    : Response.ok(media.thumbnail(), media.thumbnailType()).build();
        }

        @DELETE
        @Path("subjects/{s}/media/{m}")
        public synchronized Response removeMedia(@PathParam("s") String s, @PathParam("m") String m) {
            media(s, m);
            subject(s).media.remove(m);
            return Response.noContent().build();
        }

        private Subject subject(String s) {
            return subjects.computeIfAbsent(s, key -> new Subject());
        }

        private JsonObject comment(String s, String c) {
            return found(subject(s).comments.get(c));
        }

        /** The comment, when the caller is its author or the request has moderation rights; else 403. */
        private JsonObject writable(String s, String c, String caller, String moderation) {
            JsonObject comment = comment(s, c);
            if (!"true".equals(moderation) && !caller.equals(comment.getJsonObject("author").getString("login"))) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            return comment;
        }

        private List<JsonObject> replies(String s, String c) {
            return subject(s).comments.values().stream().filter(reply -> c.equals(reply.getString("parent", null))).toList();
        }

        private JsonObject store(String s, JsonObject comment) {
            subject(s).comments.put(comment.getString("id"), comment);
            return comment;
        }

        private JsonObject endorse(String s, String user) {
            return found(subject(s).endorses.get(user));
        }

        private Media media(String s, String m) {
            return found(subject(s).media.get(m));
        }

        /** The value, or 404 when there is none. */
        private static <T> T found(T value) {
            if (value == null) {
                throw new NotFoundException();
            }
            return value;
        }

        /** Keeps the notification of a {"payload", "notification"} body and returns the payload. */
        private JsonObject notified(String s, String caller, String body) {
            JsonObject wrapped = object(body);
            if (!(wrapped.get("payload") instanceof JsonObject payload) || !(wrapped.get("notification") instanceof JsonObject notification)) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
            notifications.add(Json.createObjectBuilder().add("subject", s).add("from", caller).add("notification", notification).build());
            return payload;
        }

        private static String user(String id, String caller) {
            return "me".equalsIgnoreCase(id) ? caller : id;
        }

        private static JsonObjectBuilder withAuthor(JsonObject payload, String id, String caller) {
            JsonObjectBuilder author = payload.get("author") instanceof JsonObject given ? Json.createObjectBuilder(given) : Json.createObjectBuilder();
            return Json.createObjectBuilder(payload).add("id", id).add("author", author.add("login", caller)).add("moderated", false);
        }

        private static JsonObject object(String body) {
            try {
                return Json.createReader(new StringReader(body)).readObject();
            } catch (JsonException | IllegalStateException e) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        }

        private static JsonValue page(List<JsonObject> items, String number, String size) {
            if (number != null && size != null && number.matches("\\d+") && size.matches("\\d+")) {
                int pageSize = Integer.parseInt(size);
                int from = Math.min(items.size(), Math.max(0, Integer.parseInt(number) - 1) * pageSize);
                items = items.subList(from, Math.min(items.size(), from + pageSize));
            }
            return array(items);
        }

        private static JsonValue array(List<JsonObject> items) {
            JsonArrayBuilder array = Json.createArrayBuilder();
            items.forEach(array::add);
            return array.build();
        }

        private static Response json(Response.Status status, JsonValue body) {
            return Response.status(status).entity(body.toString()).type(MediaType.APPLICATION_JSON).build();
        }
    }
}
