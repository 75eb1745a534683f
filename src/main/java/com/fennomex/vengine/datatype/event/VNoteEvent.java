/*
 * Callback that receives the previous and the new part when the part changes.
 */
package com.fennomex.vengine.datatype.event;

import com.fennomex.vengine.datatype.Part;

public interface VNoteEvent {
	public void partChanged(Part oldPart, Part newPart);
}
