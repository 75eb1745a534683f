/*
 * Callback a listener implements to receive updated tuning information.
 */
package com.fennomex.vengine.datatype.event;

import com.fennomex.vengine.datatype.TunerInfo;

public interface TunerEventListener extends VEngineBaseListener {
	public void onUpdateTuningInfo(TunerInfo tuningInfo);
}
