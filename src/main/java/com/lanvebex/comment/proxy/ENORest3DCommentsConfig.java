/*
 * Declares the JAX-RS application mounted at /resources/commentproxy, and lists through
 * getServices the resource classes that belong to it.
 */
package com.lanvebex.comment.proxy;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Conf to describe Rest services
 */
@ApplicationPath("/resources/commentproxy")
public class ENORest3DCommentsConfig extends ModelerBase {

	/**
	 * Returns twelve resource classes: the comment, endorse and thumbnail proxies, then the two
	 * annotation proxies, then the session info resource.
	 */
	@Override
	public Class<?>[] getServices() {

		return new Class<?>[] {
					ENORest3DCommentsProxy.class,
					ENORest3DCommentProxy.class,
					ENORest3DContributionsProxy.class,
					ENORest3DEndorsesProxy.class,
					ENORest3DEndorseProxy.class,
					ENORest3DCommentEndorseProxy.class,
					ENORest3DCommentEndorsersProxy.class,
					ENORest3DThumbnailProxy.class,
					ENORest3DThumbnailOriginalProxy.class,
					// Annotations
					ENORest3DAnnotationProxy.class,
					ENORest3DAnnotationsProxy.class,
					// Other
					ENORest3DInfoProxy.class
		};
	}


}
