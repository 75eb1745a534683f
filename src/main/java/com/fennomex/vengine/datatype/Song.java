/*
 * Holds one song's identity, timing settings, parts, measures and captured notes, with lookups by
 * id and by time. The constructor uses a random UUID as both id and name and starts the processing
 * clock, which songEnded stops. init must run before parts, notes or measures are used, because
 * those lists and maps stay null until then. addVNote puts each note into an ordered list and an
 * id map together, and getVNoteByTime builds a time index from that list on first use.
 */
package com.fennomex.vengine.datatype;

import com.fennomex.vengine.datatype.MusicConfigs.TimeSignatureUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

public class Song {
    private String id = null;
    private String musicXml;

    private String name= "";
    private TimeSignatureUI timeSignature = null;
    private int tempo = 30;
    private int volume = 85;

    private ArrayList<Part> parts = null;

    // These elements can be transient
    private ArrayList<VNote> vNotesArr = null;
    /**
     * Built lazily by getVNoteByTime from vNotesArr and never rebuilt, so notes added after the
     * first time lookup are missing from it.
     */
    private NavigableMap<Double, VNote> vNotesByTime = null;
    private HashMap<Integer, VNote> vNotesByIdMap = null;
    private HashMap<Integer, Measure> measureMap = null;

    // When the default octave changes, there are chances that some notes should get the new octave (if the note distance is same)
    private DefaultOctaveChangedListener defaultOctaveChangedListener;
    private double capturedDuration;
    /**
     * Starts at -1 and is changed only by its setter.
     */
    private long fullSongDuration;
    private long startProcessingTime;
    private long processingDuration;

    public enum SongState {Started, PostProcessing, Ended};
    private SongState songState = SongState.Started;

    public Song() {
        setId(UUID.randomUUID().toString());
        setName(getId());
        fullSongDuration = -1;
        capturedDuration = 0;
        // Taken at construction, so getProcessingTime measures from here to the songEnded call and
        // is 0 before it.
        startProcessingTime = System.currentTimeMillis();
        processingDuration = 0;
    }
    public void init()
    {
        parts = new ArrayList<Part>();
        vNotesArr = new ArrayList<VNote>();
        vNotesByIdMap = new HashMap<Integer, VNote>();
        measureMap = new HashMap<Integer, Measure>();
    }

    /**
     * Truncates toward zero, so 119.9 becomes 119.
     */
    public void setTempo(double tempoValue) { this.tempo = (int)tempoValue;}
    public void setTempo(int tempo) { this.tempo = tempo;}

    public int getTempo() { return tempo;}
    public TimeSignatureUI getTimeSignature() {
        return timeSignature;
    }
    public void setTimeSignature(TimeSignatureUI timeSignature) {
        this.timeSignature = timeSignature;
    }
    public int getVolume() {
        return volume;
    }
    public void setVolume(int volume) {
        this.volume = volume;
    }
    public DefaultOctaveChangedListener getDefaultOctaveChangedListener() {
        return defaultOctaveChangedListener;
    }
    public void setDefaultOctaveChangedListener(DefaultOctaveChangedListener defaultOctaveChangedListener) {
        this.defaultOctaveChangedListener = defaultOctaveChangedListener;
    }

    public ArrayList<Part> getParts() {
        return parts;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty part list and NullPointerException before init.
     */
    public Part getCurrentPart() {
        return parts.get(parts.size() - 1);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    /**
     * Only an empty id is replaced by the name; a null id throws here.
     */
    public void setName(String name) {
        this.name = name;
        if (id.compareTo("") == 0)
            setId(name);
    }

    public ArrayList<VNote> getVNotesArr() {
        return vNotesArr;
    }

    /**
     * Each note is keyed by both its start time and its capture collect time. A note whose two
     * times match is stored once, and a later note with the same key replaces an earlier one.
     */
    public VNote getVNoteByTime(Double time) {
        if (vNotesByTime == null) {
            vNotesByTime = new TreeMap<Double, VNote>();
            for (VNote vNote : vNotesArr) {
                vNotesByTime.put(vNote.getNoteStartTime(), vNote);
                vNotesByTime.put(vNote.getCaptureNoteDetails().getCollectTime(), vNote);
            }
        }

        // ceilingKey and floorKey give the nearest keys at or above and at or below the time; on
        // an exact key both are that key. Example: keys 1.0 and 3.0 at time 2.5 keep the lower
        // note if its collect time is at least 2.5, otherwise 3.0 wins as the closer key (0.5
        // against 1.5).
        Double upperBound = vNotesByTime.ceilingKey(time);
        Double lowerBound = vNotesByTime.floorKey(time);

        // The note sounding at that time (keyed at or before it, ending at or after it) wins; otherwise pick the
        // closer key, ties going to the lower one
        if (upperBound == null || lowerBound != null && (!(time - lowerBound > upperBound - time)
                || vNotesByTime.get(lowerBound).getCaptureNoteDetails().getCollectTime() >= time))
            upperBound = lowerBound;
        // Reached with null only when the index is empty.
        if (upperBound == null)
            return null;
        return vNotesByTime.get(upperBound);
    }
    public VNote getVNoteById(int vNoteId) {
        return vNotesByIdMap.get(vNoteId);
    }
    /**
     * A repeated note id keeps both notes in the list, but the map points to the newer one.
     */
    public void addVNote(VNote vNote) {
        vNotesArr.add(vNote);
        vNotesByIdMap.put(vNote.getNoteId(), vNote);
    }
    /**
     * A repeated measure id replaces the earlier entry, so getNumMeasures counts distinct ids.
     */
    public void addMeasure(Measure measure) {
        measureMap.put(measure.getMeasureId(), measure);
    }
    public Measure getMeasureById(int measureId) {
        return measureMap.get(measureId);
    }
    public int getNumMeasures() {
        return measureMap.size();
    }
    public int getNumNotes() {
        return vNotesArr.size();
    }
    public long getFullSongDuration() {
        return fullSongDuration;
    }
    public void setFullSongDuration(long fullSongDuration) {
        this.fullSongDuration = fullSongDuration;
    }
    public double getCapturedDuration() {
        return capturedDuration;
    }
    public void setCapturedDuration(double capturedDuration) {
        this.capturedDuration = capturedDuration;
    }
    public void songEnded() {
        processingDuration = System.currentTimeMillis() - startProcessingTime;
    }
    public long getProcessingTime() {
        return processingDuration;
    }
    public SongState getSongState() {
        return songState;
    }
    public void setSongState(SongState songState) {
        this.songState = songState;
    }
    public String getMusicXml() {
        return musicXml;
    }

    public void setMusicXml(String musicXml) {
        this.musicXml = musicXml;
    }

    @Override
    public String toString() {
        return "Song{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", timeSignature=" + timeSignature +
                ", tempo=" + tempo +
                ", volume=" + volume +
                ", parts=" + parts +
                ", vNotesByTime=" + vNotesByTime +
                ", capturedDuration=" + capturedDuration +
                ", songState=" + songState +
                '}';
    }

    /**
     * The song only stores this listener; nothing in this class calls it.
     */
    public interface DefaultOctaveChangedListener  {
        public void onDefaultOctaveChanged();
    }
}
