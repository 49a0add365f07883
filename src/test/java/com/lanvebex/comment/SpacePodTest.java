/*
 * Runs the signed-in API with PodDefinitionName set to 3DSpace for the whole class, where subjects
 * take the pid: form. Each comment's newest notification is checked for the app id X3DCSMA_AP, the
 * owner, a link carrying collab space, object id and type, and a title that comes out differently
 * for each of three objects. On this pod guest access reads false and driveid subjects are
 * refused.
 */
package com.lanvebex.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The signed-in API on a pod other than 3DDrive, where subjects are pid:<object id>. */
class SpacePodTest {

    @BeforeAll
    static void spacePod() {
        // Set before any test runs and cleared after all of them, because the property is JVM-wide
        // and other test classes expect the 3DDrive pod.
        System.setProperty("PodDefinitionName", "3DSpace");
    }

    @AfterAll
    static void drivePod() {
        System.clearProperty("PodDefinitionName");
    }

    @Test
    void commentsOnSpaceObjectWithTitleFallbackOwnerAndLink() throws Exception {
        Api alice = Api.user("alice", "alice-pw");

        String comment = alice.comment("pid:part1", "space comment");

        assertTrue(alice.get("/subjects/pid:part1/comments").body().contains("\"id\":\"" + comment + "\""));
        JsonObject notification = Api.notifications().getJsonObject(Api.notifications().size() - 1).getJsonObject("notification");
        assertEquals("X3DCSMA_AP", notification.getJsonObject("service").getString("appID"));
        assertEquals("bob", notification.getString("contentOwner"));
        assertEquals("Pump shaft", title(notification));
        // The link must hold the collab space, object id and type in the form getSpaceURIForNotif
        // builds.
        assertTrue(notification.getString("linkUri").contains("collabspace=Common Space&objectId=part1&objectType=VPMReference"));
        alice.comment("pid:part3", "external id");
        // Each title is read right after its own comment, so the three titles belong to part1,
        // part3 and part2 in that order.
        assertEquals("EXT-44", title(Api.notifications().getJsonObject(Api.notifications().size() - 1).getJsonObject("notification")));
        alice.comment("pid:part2", "name only");
        assertEquals("prd-00043", title(Api.notifications().getJsonObject(Api.notifications().size() - 1).getJsonObject("notification")));
        assertEquals("false", alice.get("/subjects/pid:part1/contributions").headers().firstValue("X-3DCOMMENT-HAS-GUEST-ACCESS").orElseThrow());
        assertEquals(403, alice.get("/subjects/driveid:doc1/comments").statusCode());
    }

    private static String title(JsonObject notification) {
        // Throws if nls, data or CONTENT_TITLE is missing from the notification.
        return notification.getJsonObject("nls").getJsonObject("data").getString("CONTENT_TITLE");
    }
}
