/*
 * Chooses the comment wrapper for the current pod. Only a PodDefinitionName property exactly equal
 * to 3DDrive yields the Drive variant; any other value, null, or a read failure (printed, leaving
 * the empty string) yields the Space variant.
 */
package com.lanvebex.comment.wrapper;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class ENORest3DCommentWrapperFactory {

	private static final String DRIVE_SERVICE_NAME = "3DDrive";

	public ENORest3DCommentWrapper get3DCommentWrapper(Context context, HttpServletRequest request, String tenant) {
		String podName = "";
		try {
			podName = PropertyUtil.getEnvironmentProperty(context, "PodDefinitionName");
		} catch (FrameworkException e) {
			e.printStackTrace();
		}

		if (DRIVE_SERVICE_NAME.equals(podName))
			return new ENORest3DCommentDriveWrapper(context, request, tenant);
		else
			return new ENORest3DCommentSpaceWrapper(context, request, tenant);
	}

}
