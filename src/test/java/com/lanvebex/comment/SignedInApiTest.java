package com.lanvebex.comment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The jobs of /resources/commentproxy on the 3DDrive pod. */
class SignedInApiTest {

    private static final String SUBJECT = "driveid:doc1";
    private static final String COMMENTS = "/subjects/" + SUBJECT + "/comments";
    private static final String ENDORSES = "/subjects/" + SUBJECT + "/endorses";
    private static final String MEDIA = "/subjects/" + SUBJECT + "/media/";
    private static final String LIKE = Api.comment("like");

    private final Api alice = Api.user("alice", "alice-pw");
    private final Api bob = Api.user("bob", "bob-pw");

    @Test
    void sessionInfoGivesTokenToSignedInUserOnly() {
        assertNotNull(alice.csrf);
        Api wrongPassword = Api.user("alice", "wrong");
        assertNull(wrongPassword.csrf);
        assertEquals(401, wrongPassword.get("/session/info").statusCode());
    }

    @Test
    void listsCommentsOfSubjectByPage() {
        String first = alice.comment("driveid:doc2", "first of list");
        alice.comment("driveid:doc2", "second of list");

        JsonArray all = Api.array(bob.get("/subjects/driveid:doc2/comments"));
        assertTrue(all.toString().contains("\"id\":\"" + first + "\"") && all.toString().contains("second of list"));
        assertEquals(List.of(all.get(1)), Api.array(bob.get("/subjects/driveid:doc2/comments?page_number=2&page_size=1")));
    }

    @Test
    void postsCommentWithNotificationToOwner() throws Exception {
        HttpResponse<String> created = bob.post(COMMENTS, Api.comment("bearing tolerance?"));

        assertEquals(201, created.statusCode());
        assertEquals("bob", Api.json(created).getJsonObject("author").getString("login"));
        JsonObject sent = Api.notifications().getJsonObject(Api.notifications().size() - 1);
        assertEquals(SUBJECT, sent.getString("subject"));
        assertEquals("alice", sent.getJsonObject("notification").getString("contentOwner"));
        assertEquals("Gearbox design review", sent.getJsonObject("notification").getJsonObject("nls").getJsonObject("data").getString("CONTENT_TITLE"));
    }

    @Test
    void replyIsReadWithItsComment() throws Exception {
        String comment = alice.comment(SUBJECT, "question");

        HttpResponse<String> reply = bob.post(COMMENTS + "/" + comment, Api.comment("answer"));

        assertEquals(201, reply.statusCode());
        JsonObject sent = Api.notifications().getJsonObject(Api.notifications().size() - 1);
        assertEquals("bob", sent.getString("from"));
        assertEquals("alice", sent.getJsonObject("notification").getString("contentOwner"));
        JsonObject read = Api.json(alice.get(COMMENTS + "/" + comment));
        assertEquals("question", read.getString("content"));
        assertEquals(Api.json(reply).getString("id"), read.getJsonArray("replies").getJsonObject(0).getString("id"));
    }

    @Test
    void editIsForAuthorOrAdmin() {
        String comment = alice.comment(SUBJECT, "draft");

        assertEquals(403, bob.put(COMMENTS + "/" + comment, Api.comment("hijack")).statusCode());
        assertEquals(200, alice.put(COMMENTS + "/" + comment, Api.comment("final")).statusCode());
        assertEquals(200, Api.user("carol", "carol-pw").put(COMMENTS + "/" + comment, Api.comment("moderated")).statusCode());
        assertEquals("moderated", Api.json(alice.get(COMMENTS + "/" + comment)).getString("content"));
    }

    @Test
    void moderatesComment() {
        String comment = alice.comment(SUBJECT, "off topic");

        assertEquals(200, bob.patch(COMMENTS + "/" + comment).statusCode());
        assertTrue(Api.json(alice.get(COMMENTS + "/" + comment)).getBoolean("moderated"));
    }

    @Test
    void deletesComment() {
        String comment = alice.comment(SUBJECT, "obsolete");

        assertEquals(403, bob.delete(COMMENTS + "/" + comment).statusCode());
        assertEquals(204, alice.delete(COMMENTS + "/" + comment).statusCode());
        assertEquals(404, alice.get(COMMENTS + "/" + comment).statusCode());
    }

    @Test
    void contributionsTellModerationAndGuestAccess() {
        String comment = alice.comment(SUBJECT, "contribution");
        bob.post(COMMENTS + "/" + comment, Api.comment("reply contribution"));

        HttpResponse<String> contributions = Api.user("carol", "carol-pw").get("/subjects/" + SUBJECT + "/contributions");
        assertTrue(contributions.body().contains("\"reply contribution\""));
        assertEquals("true", contributions.headers().firstValue("X-3DComment-Has-Moderation-Rights").orElseThrow());
        assertEquals("true", contributions.headers().firstValue("X-3DCOMMENT-HAS-GUEST-ACCESS").orElseThrow());
        HttpResponse<String> notShared = alice.get("/subjects/driveid:doc2/contributions");
        assertEquals("false", notShared.headers().firstValue("X-3DComment-Has-Moderation-Rights").orElseThrow());
        assertEquals("false", notShared.headers().firstValue("X-3DCOMMENT-HAS-GUEST-ACCESS").orElseThrow());
        System.setProperty("page.3DDriveControlCenter.guestcomments", "false");
        try {
            assertEquals("false", alice.get("/subjects/" + SUBJECT + "/contributions").headers().firstValue("X-3DCOMMENT-HAS-GUEST-ACCESS").orElseThrow());
        } finally {
            System.clearProperty("page.3DDriveControlCenter.guestcomments");
        }
    }

    @Test
    void listsEndorsementsByRange() {
        alice.post(ENDORSES, LIKE);
        bob.post(ENDORSES, LIKE);

        JsonArray all = Api.array(alice.get(ENDORSES));
        assertTrue(all.toString().contains("\"user\":\"alice\"") && all.toString().contains("\"user\":\"bob\""));
        assertEquals(List.of(all.get(1)), Api.array(alice.get(ENDORSES + "?Range=1-1")));
    }

    @Test
    void endorsesSubjectAsCallerOnly() {
        assertEquals(201, alice.post("/subjects/driveid:doc2/endorses", LIKE).statusCode());
        assertEquals("bob", Api.json(bob.post("/subjects/driveid:doc2/endorses/me", LIKE)).getString("user"));
        assertEquals(400, bob.post("/subjects/driveid:doc2/endorses/alice", LIKE).statusCode());
    }

    @Test
    void readsEditsAndRemovesEndorsement() {
        bob.post(ENDORSES + "/me", LIKE);

        assertEquals("love", Api.json(bob.put(ENDORSES + "/me", Api.comment("love"))).getString("content"));
        assertEquals("love", Api.json(alice.get(ENDORSES + "/bob")).getString("content"));
        assertEquals(204, bob.delete(ENDORSES + "/me").statusCode());
        assertEquals(404, alice.get(ENDORSES + "/bob").statusCode());
    }

    @Test
    void endorsesCommentAndWithdraws() {
        String comment = alice.comment(SUBJECT, "endorse me");

        assertEquals(201, bob.post(COMMENTS + "/" + comment + "/endorses/me", LIKE).statusCode());
        assertEquals(400, bob.post(COMMENTS + "/" + comment + "/endorses/alice", LIKE).statusCode());
        assertEquals(204, bob.delete(COMMENTS + "/" + comment + "/endorses/me").statusCode());
        assertEquals("[]", alice.get(COMMENTS + "/" + comment + "/endorses/users").body());
    }

    @Test
    void listsEndorsersOfComment() {
        String comment = alice.comment(SUBJECT, "popular");
        bob.post(COMMENTS + "/" + comment + "/endorses/me", LIKE);
        alice.post(COMMENTS + "/" + comment + "/endorses/ME", LIKE);

        assertEquals("[\"bob\",\"alice\"]", bob.get(COMMENTS + "/" + comment + "/endorses/users").body());
    }

    @Test
    void uploadsAnnotation() {
        String media = alice.upload(SUBJECT, "{\"shape\":\"circle\"}", new byte[] { 1, 2 });

        assertTrue(media.startsWith("m"));
    }

    @Test
    void downloadsAnnotationAsFile() {
        String media = alice.upload(SUBJECT, "{\"shape\":\"arrow\"}", new byte[] { 1, 2 });

        HttpResponse<String> download = bob.get(MEDIA + media + "/type/original");
        assertEquals("{\"shape\":\"arrow\"}", download.body());
        assertEquals("inline; filename*=UTF-8''annotation.3dplayannotation", download.headers().firstValue("Content-Disposition").orElseThrow());
    }

    @Test
    void givesOriginalThumbnailUnchanged() throws Exception {
        byte[] thumbnail = "\u0089PNG\r\n\u001a\n\u00ff\u0000".getBytes(StandardCharsets.ISO_8859_1);
        String media = alice.upload(SUBJECT, "{}", thumbnail);

        HttpResponse<byte[]> got = bob.bytes(MEDIA + media + "/type/thumb/key/original");
        assertArrayEquals(thumbnail, got.body());
        assertEquals("image/png", got.headers().firstValue("Content-Type").orElseThrow());
    }

    @Test
    void deletesAnnotation() {
        String media = alice.upload(SUBJECT, "{}", new byte[] { 1 });

        assertEquals(204, alice.delete(MEDIA + media).statusCode());
        assertEquals(404, alice.get(MEDIA + media + "/type/original").statusCode());
    }

    @Test
    void refusesCallersWithoutCredentialsOrRole() throws Exception {
        HttpRequest anonymous = HttpRequest.newBuilder(URI.create(Api.BASE + "/resources/commentproxy" + COMMENTS)).build();
        assertEquals(401, HttpClient.newHttpClient().send(anonymous, HttpResponse.BodyHandlers.discarding()).statusCode());
        assertEquals(401, bob.get(COMMENTS + "?SecurityContext=VPLMAdmin.Company%20Name.Common%20Space").statusCode());
        assertEquals(200, bob.get(COMMENTS + "?SecurityContext=ctx::VPLMContributor.Company%20Name.Common%20Space").statusCode());
    }

    @Test
    void refusesWritesWithoutTokenAndSubjectsNotReadable() {
        alice.csrf = "forged";
        assertEquals(403, alice.post(COMMENTS, Api.comment("forged")).statusCode());
        Api dave = Api.user("dave", "dave-pw");
        assertEquals(403, dave.get(COMMENTS).statusCode());
        assertEquals(403, dave.post(COMMENTS, Api.comment("not mine")).statusCode());
        assertEquals(403, bob.get("/subjects/pid:doc1/comments").statusCode());
        assertEquals(403, bob.get("/subjects/driveid:unknown/comments").statusCode());
    }
}
