package com.lanvebex.comment.proxy;

import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapperFactory;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENORest3DCommentPublicServices {
	private static  XLogger _trace = XLoggerFactory.getXLogger(ENORest3DCommentPublicServices.class);

	/*
	 * This method deletes all the comments associated with the subject given by the Drive id parameter.
	 * @param context , request , driveId , id
	 * @throw MatrixException
	 */	
	public static void deleteCommentsOnSubject(Context context, HttpServletRequest request,String driveId, String id) 
			throws MatrixException {
		String subjectKey="driveid:" + driveId;
		// The subject key is the drive id with a "driveid:" prefix, so driveId "42" gives
		// "driveid:42".
		ENORest3DCommentWrapper wrapper= new ENORest3DCommentWrapperFactory().get3DCommentWrapper(context,request,null);
		// The wrapper is built outside the try, so a failure there is neither logged nor wrapped.
		try {
			wrapper.removeCommentsFromSubject(subjectKey);
		} catch (Exception e) {
			// Any failure in removal is logged, then rethrown as a MatrixException.
			_trace.error("FAIL PROXY CALL", e);
			throw new MatrixException(e);
		}
		
	}

}
