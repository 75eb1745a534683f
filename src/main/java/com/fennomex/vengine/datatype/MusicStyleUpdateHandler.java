/*
 * Callback pair for reacting to a new MusicStyle or VInstrument.
 */
package com.fennomex.vengine.datatype;

public interface MusicStyleUpdateHandler {
    public void musicStyleChanged(MusicStyle newStyle) throws Exception;
    public void instrumentChanged(VInstrument instrument);
}
