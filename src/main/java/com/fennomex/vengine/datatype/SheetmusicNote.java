/*
 * Extends VNote with notation-only details: lyric text, voice, staff index and stem direction.
 */
package com.fennomex.vengine.datatype;

// Contains the elements required to support sheetmusic display of captured note
public class SheetmusicNote extends VNote {
    private String lyric; // null if absent
    /**
     * Voice starts at 1 and stave at 0; stemDirection is null until set.
     */
    private int voice = 1;
    private int stave = 0;
    private StemDirection stemDirection;

    /**
     * Only the note id is passed to VNote; every notation field keeps its default.
     */
    public SheetmusicNote(int noteId) {
        super(noteId);
    }

    public int getVoice() {
        return voice;
    }

    public void setVoice(int voice) {
        this.voice = voice;
    }

    public int getStave() {
        return stave;
    }

    public void setStave(int stave) {
        this.stave = stave;
    }

    public enum StemDirection {up, down};

    public StemDirection getStemDirection() {
        return stemDirection;
    }

    public void setStemDirection(StemDirection stemDirection) {
        this.stemDirection = stemDirection;
    }

    public String getLyric() {
        return lyric;
    }

    public void setLyric(String lyric) {
        this.lyric = lyric;
    }

}
