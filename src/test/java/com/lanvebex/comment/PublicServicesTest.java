/*
 * Calls ENORest3DCommentPublicServices.deleteCommentsOnSubject in-process with a matrix Context
 * for alice, after creating comments over HTTP, and checks the result over HTTP. With
 * PodDefinitionName set to 3DSpace the same call must end in a MatrixException.
 */
package com.lanvebex.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.comment.proxy.ENORest3DCommentPublicServices;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

/** ENORest3DCommentPublicServices as other code of the platform calls it. */
class PublicServicesTest {

    /**
     * Creating this session also starts the server and sets the service URLs before any direct
     * call runs.
     */
    private final Api alice = Api.user("alice", "alice-pw");

    @Test
    void deletesAllCommentsOfDriveObjectOnly() throws Exception {
        alice.comment("driveid:doc2", "to remove");
        alice.comment("driveid:doc2", "to remove too");
        String kept = alice.comment("driveid:doc1", "to keep");

        // Only driveid:doc2 is emptied; the comment on driveid:doc1 must survive.
        ENORest3DCommentPublicServices.deleteCommentsOnSubject(signedIn(), null, "doc2", "doc2");

        assertEquals("[]", alice.get("/subjects/driveid:doc2/comments").body());
        assertTrue(alice.get("/subjects/driveid:doc1/comments").body().contains("\"id\":\"" + kept + "\""));
    }

    @Test
    void failedRemovalComesBackAsMatrixException() throws Exception {
        Context context = signedIn();
        System.setProperty("PodDefinitionName", "3DSpace");
        try {
            assertThrows(MatrixException.class, () -> ENORest3DCommentPublicServices.deleteCommentsOnSubject(context, null, "doc2", "doc2"));
        } finally {
            // Cleared in finally so the pod setting cannot leak into later tests.
            System.clearProperty("PodDefinitionName");
        }
    }

    private static Context signedIn() throws MatrixException {
        Context context = new Context("");
        context.resetContext("alice", "alice-pw", null);
        return context;
    }
}
