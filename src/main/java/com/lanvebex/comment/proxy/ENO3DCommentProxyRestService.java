/*
 * Shared base class for the comment proxy endpoints. Each helper either returns an authenticated
 * user context or throws a WebApplicationException that already holds the error response.
 * getAuthenticatedContextAndRole authenticates the request and sets the requested role on the
 * context. The two data-access helpers build on it and then check that the user can reach the
 * given subject, and one of them also checks the CSRF token in between. Subclasses catch the
 * exception and return its response, so a request that fails a check never reaches the comment
 * wrapper.
 */
package com.lanvebex.comment.proxy;

import com.lanvebex.enocommon.services.ENOCSCollabSpaceConstant;
import com.lanvebex.enocommon.services.ENOCommonWSServices;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENO3DCommentProxyRestService extends RestService {
	
	
	private static XLogger _trace = XLoggerFactory.getXLogger(ENO3DCommentProxyRestService.class);
	
	/**
	 * Any exception from authentication or from setting the role becomes an
	 * AUTHENTIFICATION_FAILED response. If authentication itself throws, context is still null
	 * when that response is built.
	 */
	protected Context getAuthenticatedContextAndRole(HttpServletRequest servletRequest, String roleToCheck) throws WebApplicationException {
        Context context = null;
		try {
			context = getAuthenticatedContext(servletRequest,false);
			ENORest3DCommentServices.setRoleonContext(context, roleToCheck);
		} catch(Exception e){
            _trace.error("FAIL AUTHENTICATION", e);
            throw new WebApplicationException(ENOCommonWSServices.buildResponse(context, ENOCSCollabSpaceConstant.ERROR_TYPE.AUTHENTIFICATION_FAILED, "", servletRequest));
        }
        return context;		
	}
	protected Context getAuthenticatedContextWithDataAccess(HttpServletRequest servletRequest, String dataobjectId, String role) throws WebApplicationException {
		Context pContext = getAuthenticatedContextAndRole(servletRequest, role);
		if (!ENORest3DCommentServices.hasUserAccesToData(pContext, dataobjectId)) {
			throw new WebApplicationException(ENOCommonWSServices.buildResponse(pContext, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", servletRequest));
		}
		return pContext; 
	}
	
	/**
	 * The checks run in a fixed order: role, then CSRF token, then data access. Only a
	 * MatrixException from checkSecurity is turned into a SECURITY_FAILED response.
	 */
	protected Context getAuthenticatedContextWithDataAccessAndCsrf(HttpServletRequest servletRequest, String dataobjectId, String role, String csrftoken) throws WebApplicationException {
		Context pContext = getAuthenticatedContextAndRole(servletRequest, role); 
		try {
			ENOCommonWSServices.checkSecurity(servletRequest,csrftoken);
	    } catch (MatrixException e) {    
	        _trace.error("Security Error", e); 
	        throw new WebApplicationException(ENOCommonWSServices.buildResponse(pContext, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", servletRequest));
	    }
		if (!ENORest3DCommentServices.hasUserAccesToData(pContext, dataobjectId)) {
			throw new WebApplicationException(ENOCommonWSServices.buildResponse(pContext, ENOCSCollabSpaceConstant.ERROR_TYPE.SECURITY_FAILED, "", servletRequest));
		}
		return pContext;
	}

}
