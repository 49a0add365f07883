/*
 * Static helpers shared by the comment proxy resources. They set the role on a platform context,
 * check whether the caller can open the business object a subject URI points to, read on/off
 * switches from a configuration page through MQL, and build non-cacheable error responses.
 * hasUserAccesToData resolves the URI through getIdFromSubjectURI, which accepts only the prefix
 * that getPrefixFromService derives from the pod environment. getConfig supplies
 * isShareByLinkActive and isGuestCommentsActive. All members are static, and the only other state
 * is the logger.
 */
package com.lanvebex.comment.proxy;

import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.enocommon.services.ENOModelCommonServices;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.ws.rs.core.Response;

import java.util.Date;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENORest3DCommentServices {

	private static XLogger _trace = XLoggerFactory.getXLogger( ENORest3DCommentServices.class );

	public static final String QUERY_RANGE = "Range";
	public static final String QUERY_SECURITYCONTEXT = "SecurityContext";
	public final static String HEADER_CSRF = "X-DS-CSRFTOKEN";
	public final static String HEADER_SHARE_TOKEN = "X-DS-SHARETOKEN";
	public final static String HEADER_MOD_RIGHT = "X-3DComment-Has-Moderation-Rights";
	public final static String HEADER_HAS_GUEST_ACCESS = "X-3DCOMMENT-HAS-GUEST-ACCESS";
	public final static String HEADER_AUTHENTICATE_AS = "X-3DSO-Authenticate-As";
	/**
	 * Subject URI prefixes. getPrefixFromService picks one of these, or "odt", as the single
	 * prefix that getIdFromSubjectURI accepts on this server.
	 */
	public static final String SERVICE_ID_3DDRIVE = "driveid";
	public static final String SERVICE_ID_3DSPACE = "pid";
	public static final String SERVICE_ID_3DBOM = "bomid";
	
	/**
	 * Set the requested role on the context. Else, set role with current security
	 * context
	 * 
	 * @param ctx
	 * @param role
	 * @throws MatrixException
	 */
	public static void setRoleonContext(Context ctx, String role) throws MatrixException {

		if (null == role || "".equals(role)) {
			// If no role is provided, use default security context
			ENOCommonWSServices.setRoleOnContext(ctx);
		} else {
			String finalRole = role;
			// Roles reach resetRole with the ctx:: prefix: "Designer" becomes "ctx::Designer",
			// while "ctx::Designer" is passed unchanged.
			if (!finalRole.startsWith("ctx::"))
				finalRole = "ctx::" + finalRole;
			ctx.resetRole(finalRole);
		}

	}
	
	/**
	 * Returns true only when the URI resolves to an id and the business object opens for this
	 * context. Any exception from resolving the URI or opening the object is logged and turns the
	 * result to false.
	 */
	public static boolean hasUserAccesToData(Context ctx, String subjectURI) {			
			
			boolean hasAccessToData = true;
			 try {	
				String id = getIdFromSubjectURI(ctx, subjectURI);
				BusinessObject bObj = new BusinessObject(id);				 
				// Opening and at once closing the object is the whole check; nothing is read from
				// it.
				bObj.open(ctx);
				bObj.close(ctx);
			 } catch (Exception e) {				
				_trace.error("NOT ACCESS", e);
				hasAccessToData = false;
			 }
			 return hasAccessToData;
			 
	}

	
	/**
	 * A URI is split only when it holds exactly one colon. On a pod whose prefix is "pid",
	 * "pid:ABC" yields "ABC" and "driveid:ABC" throws MatrixException. A URI with no colon, or
	 * with two or more, is returned unchanged as the id.
	 */
	private static String getIdFromSubjectURI(Context ctx, String subjectURI) throws MatrixException {
		String id = subjectURI;
		String[] uriSplit = subjectURI.split(":");
		if (uriSplit.length == 2) {
			String serviceID = uriSplit[0];
			if (null != serviceID && serviceID.equals(getPrefixFromService(ctx))) {
				id = uriSplit[1];
			}
			else {
				throw new MatrixException("Service ID " + serviceID + " is not supported");
			}
		}		
		return id;
	}
	
	/**
	 * The first match wins, in this order: pod name 3DDrive (any case), a pod name containing
	 * EV6MT, one containing 3DBOM, a non-empty ODTServerMyAppsURL environment variable, and
	 * finally the 3DSpace prefix. If the property lookup throws, podName stays empty and only the
	 * last two choices can apply.
	 */
	private static String getPrefixFromService(Context ctx) {
		
		String servicePrefix;
		
		String podName = "";
		try {
			podName = PropertyUtil.getEnvironmentProperty(ctx, "PodDefinitionName");
		} catch (FrameworkException e) {			
			e.printStackTrace();
		}
		
		if ( "3DDrive".equalsIgnoreCase(podName)) {
			servicePrefix = SERVICE_ID_3DDRIVE;
		} else if (podName.contains("EV6MT")) {
			servicePrefix = ENORest3DCommentServices.SERVICE_ID_3DSPACE;
		} else if (podName.contains("3DBOM")) {
			servicePrefix = ENORest3DCommentServices.SERVICE_ID_3DBOM;
		} else if (null != System.getenv("ODTServerMyAppsURL") && !"".equals(System.getenv("ODTServerMyAppsURL"))) {
			servicePrefix = "odt";
		} else {
			servicePrefix = ENORest3DCommentServices.SERVICE_ID_3DSPACE;
		}		
		
		return servicePrefix;
	}
	

	
	/**
	 * The subject id is not consulted here; the result depends only on whether the context user
	 * counts as admin.
	 */
	public static boolean hasModerationRight(Context context, String subjectId) {
        return ENOModelCommonServices.isUserAdmin(context,context.getUser());
    }
		
	
	private static String getConfig(Context ctx, String property, String defaultValue) throws MatrixException {
		// Prints property[<property>] of the 3DDriveControlCenter page; the output is then parsed
		// as text.
		String output = MQLCommand.exec(ctx, "print page $1 select $2", new String[] { "3DDriveControlCenter", "property[" + property + "]" });
		String propertyValue = "";
		// If the output contains "value", everything after "<property> value " is returned.
		// Otherwise, with a non-null default, an output that names the property gives "" and one
		// that does not gives the default. With a null default the result stays "".
		if(output.indexOf("value")!=-1) { 
			propertyValue = output.split(property + " value ")[1];
        } else if(null != defaultValue) {
            propertyValue = (output.indexOf(property)!=-1)?"":defaultValue;
        }		
		return propertyValue;
	}
	
	public static boolean isShareByLinkActive(Context ctx) throws MatrixException
	{
		// The null default means that a missing sharebylink property yields "", which parseBoolean
		// reads as false.
		return Boolean.parseBoolean(getConfig(ctx,"sharebylink",null));
	}	

	public static boolean isGuestCommentsActive(Context ctx) throws MatrixException {
		// An absent guestcomments property falls back to "false". parseBoolean is true only for
		// "true", ignoring case.
		return Boolean.parseBoolean(getConfig(ctx, "guestcomments", "false"));
	}

    /**
     * The request id is accepted but not used; this overload only delegates to the two-argument
     * form.
     */
    public static Response buildResponseFromOtherService(int status, String errorDetail, String requestID)
    {
        return ENORest3DCommentServices.buildResponseFromOtherService(status, errorDetail);
    }

    public static Response buildResponseFromOtherService(int status, String errorDetail)
    {
        // The status code is kept as given and the detail string becomes the entity. A null detail
        // leaves the response without an entity.
        Response.ResponseBuilder respToClient = Response.status(status).entity(errorDetail);

        // Add headers
        respToClient.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
        respToClient.header("Pragma", "no-cache");
        // An expiry at the epoch, together with the two headers above, tells clients and
        // intermediaries not to reuse the response.
        respToClient.expires(new Date(0));
        return respToClient.build();
    }
	
}
