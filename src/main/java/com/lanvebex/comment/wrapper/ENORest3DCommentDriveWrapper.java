/*
 * Adapts the generic comment wrapper to Drive content by supplying the Drive notification app and
 * setting identifiers and building a Drive link for notifications. It also reads the subject's
 * title and owner from the database. getNls loads that data once per instance through
 * setBOInformation, which also fills the inherited owner id. Guest access depends on two settings
 * read by MQL from a control-center page and on the share service's answer for the subject.
 */
package com.lanvebex.comment.wrapper;

import jakarta.json.Json;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENORest3DCommentDriveWrapper extends ENORest3DCommentWrapper{

	private final static String DRIVE_SERVICE_NAME = "3DDrive";
	private final static String DRIVE_APP_ID ="X3DDRIV_AP";
    private static final String DRIVE_COMMENT_NOTIFICATION_ID = "drive.owner.comment.setting";
    /**
     * Set after the first load attempt, even a failed one, so setBOInformation reads the object at
     * most once per instance.
     */
    private boolean _initialized = false;
	private String _name = "";
	
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORest3DCommentDriveWrapper.class);
	
	public ENORest3DCommentDriveWrapper(Context context, HttpServletRequest request, String tenant) {
		super(context, request, tenant);
	}

	@Override
	protected String getFromServiceName() {
		return DRIVE_SERVICE_NAME;
	}
	
	@Override
	protected JsonArray getAdditionalRecipients() {
		return Json.createArrayBuilder().build();
	}

	@Override
	protected String getLinkUri(String boId) {
		return getDriveUriForNotif(boId);
	}

	@Override
	protected JsonObject getNls(String userName, String boId) {
		setBOInformation(boId);
		
		return Json.createObjectBuilder()
                .add("data", Json.createObjectBuilder()
                		.add("FROM_USER_NAME",userName)
                		.add("CONTENT_TITLE", _name))
                .build();
	}
	
	@Override
	protected JsonObject getService() {
		return Json.createObjectBuilder()
				.add("appID", DRIVE_APP_ID)
				.add("notificationID", DRIVE_COMMENT_NOTIFICATION_ID)
				.build();
	}
	
	/**
	 * The saved fragment is percent-encoded twice, so each slash appears as %252F. For tenant T1
	 * and id 42 the result starts /#app:X3DDRIV_AP/content:granted-T1=true and ends with
	 * inode%252F42%252Fpreview.
	 */
	private String getDriveUriForNotif(String psid) {
		String uri = "drives%252F" + tenant
	            + "%252Fmimetype%252Ftext%25252Fdirectory%252Finode%252F"
	            + psid
	            + "%252Fpreview";

	    return "/#app:" + DRIVE_APP_ID
	            + "/content:granted-" + tenant + "=true"
	            + "&firstlyLoading=false&saved-fragment="
	            + uri;
	}
	
	@Override
	protected void setBOInformation(String boId) {
	
		if(!_initialized) {
			BusinessObject bo = null;
			try {
				bo = new BusinessObject(boId);
				// The context is pushed before opening and popped on both the success and the
				// error path, so the caller's context is restored either way.
				ContextUtil.pushContext(context,null,null,null);
				bo.open(context);
				
					_name = bo.getAttributeValues(context, "Title", false).getValue();

					_ownerId = bo.getOwner(context).toString();
			
				bo.close(context);
				ContextUtil.popContext(context);
				
			} catch (Exception e) {
				if (bo != null) {
					bo.close(context);
				}
				try {
					ContextUtil.popContext(context);
				} catch (FrameworkException e1) {
					e1.printStackTrace();		
				}
				// Errors are only logged, so callers still get a result; after a failure _name
				// stays empty.
				_trace.error("ERROR RETRIEVING BO DATA",e);
			}
			_initialized=true;
		}
	}
	
	@Override
	protected void checkSubjectURI(String subjectid) throws Exception {
        String idPrefix = "driveid:";
        // Either driveid: or odt: is accepted. For example, odt:123 passes and pid:123 throws,
        // even though the message names only driveid:.
        if (!subjectid.startsWith(idPrefix) && !subjectid.startsWith("odt:")) {
            throw new Exception("The subject id URI prefix [" + idPrefix + "] is missing");
        }
	}

	/**
	 * Reads a property of the 3DDriveControlCenter page. If the output contains value anywhere,
	 * the text after the name followed by " value " is returned, so guestcomments value true gives
	 * true. Otherwise the default is used only when it is non-null and the name is absent from the
	 * output; in all other cases the result is empty.
	 */
	private String getConfig(String configName, String defaultValue) throws  MatrixException {
        String mql = "print page $1 select $2";
        String[] args = new String[] {"3DDriveControlCenter", "property[" + configName + "]"};
        String mqlResult = MQLCommand.exec(context, mql, args);
        String result = "";
        if (mqlResult.indexOf("value") != -1) {
            result = mqlResult.split(configName + " value ")[1];
        } else if (defaultValue != null) {
            if (mqlResult.indexOf(configName) == -1) {
                result = defaultValue;
            }
        }
        return result;
    }

    private boolean isShareByLinkActive() throws MatrixException {

        // With a null default, a missing setting yields an empty string, and that parses as false.
        return Boolean.parseBoolean(getConfig("sharebylink", null));
    }
    private boolean isGuestCommentsActive() throws MatrixException {
        return Boolean.parseBoolean(getConfig("guestcomments", "false"));
    }

    /**
     * Drive takes no recovery step after a failed notification.
     */
    @Override
	protected void onNotificationError() {
		// nothing
	}

	@Override
	protected boolean hasGuestAccess(String subjectId) throws Exception {
		// Both settings must be true before the share service is asked. A 204, 404 or 503 answer
		// means no access, and a body without a comment key also gives false.
		if(isShareByLinkActive() && isGuestCommentsActive())
		{
            ENORestShareContentWrapper shareWrapper = new ENORestShareContentWrapper(context, request, tenant);
            Response response = shareWrapper.getAccess(parseSubjectId(subjectId));
            if (response.getStatus() == HttpServletResponse.SC_NO_CONTENT) {
                return false;
            }
            if (response.getStatus() == HttpServletResponse.SC_NOT_FOUND || response.getStatus() == HttpServletResponse.SC_SERVICE_UNAVAILABLE) {
                return false;
            }
            String accessJson = response.getEntity().toString();
            JsonObject jsonObject = Json.createReader(new StringReader(accessJson)).readObject();
            return jsonObject.containsKey("comment") ? jsonObject.getBoolean("comment") : false;
        } else {
            return false;
        }
	}
}
