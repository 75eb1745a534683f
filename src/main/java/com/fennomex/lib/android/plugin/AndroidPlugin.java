package com.fennomex.lib.android.plugin;

import com.fennomex.vengine.VEngine;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.VEngineBaseListener;

/**
 * Brings the engine up for an Android screen and tells the screen when it is ready.
 */
public class AndroidPlugin {

    /**
     * Builds the engine singleton on first use, with the user level already loaded into
     * CaptureConfig, then calls back on the calling thread, also when the engine already existed.
     */
    public void init(VEngineBaseListener listener) throws ViolinException {
        VEngine.getInstance(CaptureConfig.getInstance().getUserLevel().name());
        listener.onVEngineInitialized();
    }
}
