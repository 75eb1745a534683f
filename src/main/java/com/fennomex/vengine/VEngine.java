/*
 * Builds one shared engine on the first getInstance call that supplies a user level, loading user
 * messages from the user-messages.xml resource, applying the level to CaptureConfig and creating
 * the MusicStyleHandler singleton. Later calls return the same engine and ignore their argument.
 */
package com.fennomex.vengine;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.util.FileOperations;
import com.fennomex.vengine.util.Trace;
import com.fennomex.vengine.util.UserMessagesHelper;

public final class VEngine {
	private static VEngine instance;

	public static VEngine getInstance(String userLevel) throws ViolinException {
		if (instance == null) {
			if (userLevel == null) {
				throw new ViolinException(
						"Engine needs to be initialized before using it ...");
			} else {
				instance = new VEngine();
				instance.initVEngine(userLevel);

			}
		}
		return instance;
	}

	private VEngine() {
	}

	private void initVEngine(String userLevel) throws ViolinException {
		try {
			Trace.log(1, "***Initializing vEngine ...");
			// Any failure here, including a level that is not an exact UserLevel name, is rethrown
			// as a ViolinException.
			UserMessagesHelper.getInstance().init(FileOperations.readFileAsString(getClass().getResourceAsStream("/user-messages.xml")));
			CaptureConfig.getInstance().setSensitivity(userLevel);
			MusicStyleHandler.getInstance();
			Trace.log(1, "***Completed initializing vEngine ...");
		} catch (Exception e) {
			throw new ViolinException("Exception in initVEngine...");
		}
	}
}
