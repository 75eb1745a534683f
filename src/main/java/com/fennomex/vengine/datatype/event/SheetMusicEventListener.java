package com.fennomex.vengine.datatype.event;

public interface SheetMusicEventListener extends VEngineBaseListener {
	/**
	 * In response to a request to load song details
	 * this method sends the song details to client.
	 * @param songXML
	 */
	public void loadSongDetails(String songXML);

	public void playMusic(int durationMsecs, int repeat);
	public void pauseMusic();
	public void stopPlaying();

	/**
	 * Device details arrive as an XML string.
	 */
	public void updateDeviceInfo(String audioDeviceXML);
}
