/*
 * Adapts the generic comment wrapper to 3DSpace objects by supplying the Space notification
 * identifiers and deriving a display title. It builds the notification link from the object's
 * collaborative space and type. getLinkUri and getNls both call setBOInformation first, and that
 * call loads title, owner, project and type once per instance. Guest access is never granted here.
 */
package com.lanvebex.comment.wrapper;

import jakarta.json.Json;
import com.lanvebex.enocommon.services.ENOCSNotificationServices;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENORest3DCommentSpaceWrapper extends ENORest3DCommentWrapper{

	private final static String SPACE_SERVICE_NAME = "3DSpace";
	private final static String SPACE_APP_ID ="X3DCSMA_AP";
	private static final String SPACE_COMMENT_NOTIFICATION_ID = "space.comment.setting";
	/**
	 * Guards setBOInformation; the three fields below stay empty strings if the load fails.
	 */
	private boolean _initialized = false;
	private String _name = "";
	private String _csName = "";
	private String _objectType = "";
	
	private static XLogger _trace = XLoggerFactory.getXLogger(ENORest3DCommentSpaceWrapper.class);
	
	public ENORest3DCommentSpaceWrapper(Context context, HttpServletRequest request, String tenant) {
		super(context, request, tenant);
	}

	@Override
	protected String getFromServiceName() {
		return SPACE_SERVICE_NAME;
	}
	
	@Override
	protected JsonObject getService() {
		return Json.createObjectBuilder()
				.add("appID", SPACE_APP_ID)
				.add("notificationID", SPACE_COMMENT_NOTIFICATION_ID)
				.build();
	}
	
	@Override
	protected JsonArray getAdditionalRecipients() {
		return Json.createArrayBuilder().build();
	}

	@Override
	protected String getLinkUri(String boId) {
		// This call is needed because the link uses _csName and _objectType, and only this call
		// fills them.
		setBOInformation(boId);
		
		return ENOCSNotificationServices.getSpaceURIForNotif(tenant,_csName,boId,_objectType);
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
	protected void setBOInformation(String boId) {
	
		if(!_initialized) {
			StringList busSelect = new StringList();
			busSelect.add("project");
			busSelect.add("attribute[Title]");
			busSelect.add("attribute[PLMEntity.V_Name]");
			busSelect.add("attribute[PLMEntity.PLM_ExternalID]");
	
			BusinessObjectWithSelect bosel = null;
			try {
				BusinessObject bo = new BusinessObject(boId);
				// The select runs before the context push, so it uses the caller's context; the
				// push covers opening the object and reading its owner.
				bosel = bo.select(context, busSelect);
				
				ContextUtil.pushContext(context,null,null,null);
				bosel.open(context);
		
				String  boTitle   = getBOTitle(bosel);	
				_ownerId = bosel.getOwner(context).toString();
				
				// If all three title attributes are null or empty, the object name is used. For
				// example, an object named P-01 with empty Title, V_Name and ExternalID gets P-01.
				_name = boTitle != null && !boTitle.isEmpty() ? boTitle : bosel.getName();
				_csName =  bosel.getSelectData("project");
				_objectType =  bosel.getTypeName();
				
				bosel.close(context);	
				ContextUtil.popContext(context);
				
			} catch (Exception e) {
				if (bosel != null) {
					bosel.close(context);
				}
				try {
					ContextUtil.popContext(context);
				} catch (FrameworkException e1) {
					e1.printStackTrace();		
				}
				_trace.error("ERROR RETRIEVING BO DATA",e);
			}
			// Marked done even after a failure, so a later call does not retry the load.
			_initialized=true;
		}
	}
	
	/**
	 * Returns the first non-empty value among Title, V_Name and PLM_ExternalID, in that order, so
	 * an empty Title with V_Name Bracket gives Bracket. It may return null or empty when none of
	 * them is set.
	 */
	private String getBOTitle(BusinessObjectWithSelect boWithSelect) {
		
		String  boTitle   = boWithSelect.getSelectData("attribute[Title]");
		
		if(boTitle == null || boTitle.isEmpty()) 
		{
			boTitle = boWithSelect.getSelectData("attribute[PLMEntity.V_Name]");
			
			if(boTitle == null || boTitle.isEmpty()) {
				boTitle = boWithSelect.getSelectData("attribute[PLMEntity.PLM_ExternalID]");
			}
		}
		return boTitle;
	}
	
	@Override
	protected void checkSubjectURI(String subjectid) throws Exception {
		String idPrefix = "pid:";
		// Accepts pid: or odt:, so driveid:7 is rejected.
		if(!subjectid.startsWith(idPrefix) && !subjectid.startsWith("odt:")) {
			throw new Exception("The subject id URI prefix [" + idPrefix + "] is missing");
		}
	}

	@Override
	protected void onNotificationError() {
		// Unlike the Drive wrapper, a failed notification leads to a call to
		// ENOCSNotificationServices.sendSettingsAndNLS with this context.
		ENOCSNotificationServices.sendSettingsAndNLS(context);
	}

	/**
	 * Returns false for every subject, so Space content never grants guest access.
	 */
	@Override
	protected boolean hasGuestAccess(String subjectId) {
		return false;
	}
}
