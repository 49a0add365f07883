/*
 * Exercises the guest proxy as a holder of share token tok-doc1 on subject driveid:doc1. JUnit
 * creates a new instance for each test, so every test gets a fresh guest session and CSRF token,
 * and some tests first create content through a signed-in Api.user session. Results are checked
 * through status codes, JSON fields, response headers and the last notification recorded by the
 * comment stub. Tests that set system properties clear them in finally, because later requests to
 * the shared server behave differently while they are set.
 */
package com.lanvebex.comment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The jobs of /resources/guest/commentproxy, for a guest holding the share link of doc1. */
class GuestApiTest {

    private static final String SUBJECT = "driveid:doc1";
    private static final String COMMENTS = "/subjects/" + SUBJECT + "/comments";
    private static final String ENDORSES = "/subjects/" + SUBJECT + "/endorses";
    private static final String MEDIA = "/subjects/" + SUBJECT + "/media/";
    /**
     * The body sent for every endorsement post in this class.
     */
    private static final String LIKE = Api.comment("like");

    private final Api guest = Api.guest("tok-doc1");

    @Test
    void sessionInfoGivesTokenWithoutSignIn() {
        assertFalse(guest.csrf.isBlank());
    }

    @Test
    void listsComments() {
        String comment = Api.user("alice", "alice-pw").comment(SUBJECT, "visible to guests");

        // Matching the raw "id":"…" text relies on the listing being compact JSON without spaces.
        assertTrue(guest.get(COMMENTS).body().contains("\"id\":\"" + comment + "\""));
    }

    @Test
    void postsCommentAsGuest() throws Exception {
        HttpResponse<String> created = guest.post(COMMENTS, Api.comment("from outside"));

        assertEquals(201, created.statusCode());
        // A guest's comment is expected to carry the author login "guest".
        assertEquals("guest", Api.json(created).getJsonObject("author").getString("login"));
        // notifications() is read twice; its last element is the newest, and it must name the
        // guest as sender and the subject's owner as recipient.
        JsonObject sent = Api.notifications().getJsonObject(Api.notifications().size() - 1);
        assertEquals("guest", sent.getString("from"));
        assertEquals("alice", sent.getJsonObject("notification").getString("contentOwner"));
    }

    @Test
    void replyIsReadWithItsComment() {
        String comment = guest.comment(SUBJECT, "guest question");

        // A reply is posted to the comment's own path; index 0 holds it because it is the only
        // reply.
        String reply = Api.json(guest.post(COMMENTS + "/" + comment, Api.comment("guest answer"))).getString("id");

        assertEquals(reply, Api.json(guest.get(COMMENTS + "/" + comment)).getJsonArray("replies").getJsonObject(0).getString("id"));
    }

    @Test
    void editsOwnCommentOnly() {
        String own = guest.comment(SUBJECT, "guest draft");
        String alices = Api.user("alice", "alice-pw").comment(SUBJECT, "owner's");

        assertEquals("guest final", Api.json(guest.put(COMMENTS + "/" + own, Api.comment("guest final"))).getString("content"));
        // Editing a comment written by another user is refused with 403, even though the guest may
        // edit its own.
        assertEquals(403, guest.put(COMMENTS + "/" + alices, Api.comment("hijack")).statusCode());
    }

    @Test
    void moderatesComment() {
        String comment = guest.comment(SUBJECT, "guest spam");

        // PATCH with no body is what marks the comment moderated, and a guest is allowed to do it.
        assertEquals(200, guest.patch(COMMENTS + "/" + comment).statusCode());
        assertTrue(Api.json(guest.get(COMMENTS + "/" + comment)).getBoolean("moderated"));
    }

    @Test
    void deletesComment() {
        String comment = guest.comment(SUBJECT, "guest mistake");

        assertEquals(204, guest.delete(COMMENTS + "/" + comment).statusCode());
        assertEquals(404, guest.get(COMMENTS + "/" + comment).statusCode());
    }

    @Test
    void listsContributions() {
        String comment = guest.comment(SUBJECT, "guest contribution");

        HttpResponse<String> contributions = guest.get("/subjects/" + SUBJECT + "/contributions");
        assertTrue(contributions.body().contains("\"id\":\"" + comment + "\""));
        // The flags come back as the strings "false" and "true"; HttpClient header lookup ignores
        // case, so the mixed-case names still match, and a missing header makes orElseThrow fail
        // the test.
        assertEquals("false", contributions.headers().firstValue("X-3DComment-Has-Moderation-Rights").orElseThrow());
        assertEquals("true", contributions.headers().firstValue("X-3DCOMMENT-HAS-GUEST-ACCESS").orElseThrow());
    }

    @Test
    void managesEndorsementsOfSubject() {
        assertEquals(201, guest.post(ENDORSES, LIKE).statusCode());
        assertEquals(201, guest.post(ENDORSES + "/me", LIKE).statusCode());
        // Both ENDORSES and ENDORSES/me create the caller's endorsement, while naming another user
        // is refused with 400; later steps address the guest's own endorsement through /me.
        assertEquals(400, guest.post(ENDORSES + "/alice", LIKE).statusCode());
        assertTrue(guest.get(ENDORSES).body().contains("\"user\":\"guest\""));
        assertEquals("love", Api.json(guest.put(ENDORSES + "/me", Api.comment("love"))).getString("content"));
        assertEquals("love", Api.json(guest.get(ENDORSES + "/me")).getString("content"));
        assertEquals(204, guest.delete(ENDORSES + "/me").statusCode());
        assertEquals(404, guest.get(ENDORSES + "/me").statusCode());
    }

    @Test
    void endorsesCommentAndWithdraws() {
        String comment = guest.comment(SUBJECT, "guest endorse");

        assertEquals(400, guest.post(COMMENTS + "/" + comment + "/endorses/alice", LIKE).statusCode());
        assertEquals(201, guest.post(COMMENTS + "/" + comment + "/endorses/me", LIKE).statusCode());
        assertEquals(204, guest.delete(COMMENTS + "/" + comment + "/endorses/me").statusCode());
        // After withdrawing, the list of endorsers must be exactly the empty array text.
        assertEquals("[]", guest.get(COMMENTS + "/" + comment + "/endorses/users").body());
    }

    @Test
    void listsEndorsersOfComment() {
        String comment = guest.comment(SUBJECT, "guest popular");
        guest.post(COMMENTS + "/" + comment + "/endorses/me", LIKE);

        assertEquals("[\"guest\"]", guest.get(COMMENTS + "/" + comment + "/endorses/users").body());
    }

    @Test
    void uploadsAnnotation() {
        // Only the "m" prefix of the returned media id is checked.
        assertTrue(guest.upload(SUBJECT, "{\"shape\":\"line\"}", new byte[] { 3 }).startsWith("m"));
    }

    @Test
    void downloadsAnnotation() {
        String media = guest.upload(SUBJECT, "{\"shape\":\"box\"}", new byte[] { 3 });

        HttpResponse<String> download = guest.get(MEDIA + media + "/type/original");
        assertEquals("{\"shape\":\"box\"}", download.body());
        // The content type is compared as an exact string, charset included.
        assertEquals("application/octet-stream;charset=UTF-8", download.headers().firstValue("Content-Type").orElseThrow());
    }

    @Test
    void givesOriginalThumbnail() throws Exception {
        byte[] thumbnail = { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff };
        String media = guest.upload(SUBJECT, "{}", thumbnail);

        // bytes() keeps 0x89, 0 and 0xff intact, which a decode through String could alter.
        assertArrayEquals(thumbnail, guest.bytes(MEDIA + media + "/type/thumb/key/original").body());
    }

    @Test
    void deletesAnnotation() {
        String media = guest.upload(SUBJECT, "{}", new byte[] { 3 });

        assertEquals(204, guest.delete(MEDIA + media).statusCode());
        assertEquals(404, guest.get(MEDIA + media + "/type/original").statusCode());
    }

    @Test
    void signsInGuestsOnPremiseOrAsCloudUserOfKnownTenant() {
        // Tenants OnPremise and acme are accepted and an unknown one is refused; with
        // ODTGuestPassword changed even a plain request is refused, so the property is cleared in
        // finally.
        assertEquals(200, guest.get(COMMENTS + "?tenant=OnPremise").statusCode());
        assertEquals(200, guest.get(COMMENTS + "?tenant=acme").statusCode());
        assertEquals(403, guest.get(COMMENTS + "?tenant=unknown").statusCode());
        System.setProperty("ODTGuestPassword", "changed");
        try {
            assertEquals(403, guest.get(COMMENTS).statusCode());
        } finally {
            System.clearProperty("ODTGuestPassword");
        }
    }

    @Test
    void refusesGuestsWithoutRights() {
        String comment = guest.comment(SUBJECT, "guest only");
        // Without a share token, with the token of doc2, and on the pid: form of the same subject,
        // the guest is refused; posting on doc2 with its own token is expected to give 500, not
        // 403.
        assertEquals(403, Api.guest(null).get(COMMENTS).statusCode());
        assertEquals(403, Api.guest("tok-doc2").get(COMMENTS).statusCode());
        assertEquals(403, guest.get("/subjects/pid:doc1/contributions").statusCode());
        assertEquals(500, Api.guest("tok-doc2").post("/subjects/driveid:doc2/comments", Api.comment("no comment right")).statusCode());
        System.setProperty("page.3DDriveControlCenter.guestcomments", "false");
        try {
            assertEquals(403, guest.get(COMMENTS).statusCode());
        } finally {
            System.clearProperty("page.3DDriveControlCenter.guestcomments");
        }
        // Drops the token for the last two writes only; the comment they target was created
        // earlier with a valid token.
        guest.csrf = null;
        assertEquals(403, guest.post(COMMENTS, Api.comment("no token")).statusCode());
        assertEquals(403, guest.patch(COMMENTS + "/" + comment).statusCode());
    }

    @Test
    void refusesGuestOfAnotherShareOnEveryEndpoint() {
        String comment = COMMENTS + "/" + guest.comment(SUBJECT, "for guests of doc1");
        String media = MEDIA + guest.upload(SUBJECT, "{}", new byte[] { 3 });
        Api stranger = Api.guest("tok-doc2");

        // List.of evaluates its arguments in order, so every call runs right here and the
        // comment's delete comes last, after all other refusals have been tried on an existing
        // comment.
        for (HttpResponse<String> refused : List.of(stranger.get(comment), stranger.post(comment, Api.comment("reply")), stranger.put(comment, Api.comment("edit")),
                stranger.patch(comment), stranger.post(comment + "/endorses/me", LIKE), stranger.delete(comment + "/endorses/me"),
                stranger.get(comment + "/endorses/users"), stranger.get(media + "/type/original"), stranger.get(media + "/type/thumb/key/original"),
                stranger.delete(media), stranger.delete(comment))) {
            assertEquals(403, refused.statusCode());
        }
        // The owning guest can still read both, which shows the stranger's deletes changed
        // nothing.
        assertEquals(200, guest.get(media + "/type/original").statusCode());
        assertEquals(200, guest.get(comment).statusCode());
    }
}
