/*
 * Registers the guest comment proxy resources under the /resources/guest/commentproxy application
 * path. getServices returns a new array each time, listing the guest proxy resource classes
 * together with the ContextRelease class nested in the guest utility.
 */
package com.lanvebex.comment.proxy.guest;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/guest/commentproxy")
public class ENORest3DCommentsGuestConfig extends ModelerBase {
	/**
	 * Gets the services.
	 *
	 * @return the services
	 */
	@Override
	public Class<?>[] getServices() {

		return new Class<?>[] {
				ENORest3DCommentsGuestProxy.class,
				ENORest3DCommentGuestProxy.class,
				ENORest3DContributionsGuestProxy.class,
				ENORest3DEndorsesGuestProxy.class,
				ENORest3DEndorseGuestProxy.class,
				ENORest3DCommentEndorseGuestProxy.class,
				ENORest3DCommentEndorsersGuestProxy.class,
				ENORest3DThumbnailGuestProxy.class,
				ENORest3DThumbnailOriginalGuestProxy.class,
				ENORest3DAnnotationGuestProxy.class,
				ENORest3DAnnotationsGuestProxy.class,
				ENORest3DInfoGuestProxy.class,
				ENORest3DCommentsGuestUtil.ContextRelease.class
		};
	}
}
