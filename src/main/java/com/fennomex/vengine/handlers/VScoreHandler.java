/*
 * Builds a Song from MusicXML or from a JSON description, then plays, pauses or stops it through a
 * MidiSynthesizer. The JSON path creates the song through a SongNoteHelper and applies the song's
 * instrument style to the shared MusicStyleHandler before any note is added. It then converts each
 * note's name and octave into MIDI info. play, pause and stop act on the song and synthesizer
 * stored by the two-argument init methods.
 */
package com.fennomex.vengine.handlers;

import com.google.gson.Gson;
import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.TimeSignatureUI;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.NoteDuration;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.SongJson;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.midi.MidiSynthesizer;
import com.fennomex.vengine.transform.SongNoteHelper;
import com.fennomex.vengine.util.MusicXMLHelper;
import com.fennomex.vengine.util.Trace;

public final class VScoreHandler {

    /**
     * Upper bound for song volume: larger values are cut to 100, and smaller ones are not raised.
     */
    private static final int maxVolume = 100;
    private SongNoteHelper songNoteHelper;
    private MidiSynthesizer midiSynth = null;
    private Song song = null;

    public VScoreHandler() {
        Trace.log(3, "Initializing VScoreHandler...");
    }

    /**
     * Returns a parsed song without storing it or a synthesizer, so play cannot use it.
     */
    public Song initSongFromMusicXml(String musicXml) throws Exception {
        MusicXMLHelper xmlParser = new MusicXMLHelper();
        return xmlParser.generateSong(musicXml);
    }

    public void initSongFromMusicXml(String musicXml, MidiSynthesizer localSynth) throws Exception {
        MusicXMLHelper xmlParser = new MusicXMLHelper();
        midiSynth = localSynth;
        song = xmlParser.generateSong(musicXml);
    }
    
    public void initSongFromJson(String jsonString, MidiSynthesizer localSynth) throws Exception {
        Trace.log(1, "In VScoreHandler.initSong()...");
        SongJson song_json = new Gson().fromJson(jsonString, SongJson.class);

        midiSynth = localSynth;
        this.songNoteHelper = new SongNoteHelper();
        this.songNoteHelper.init(true);
        this.song = this.songNoteHelper.getSong();
        this.song.setName(song_json.name);
        this.song.setTempo(song_json.tempo);
        if (song_json.volume > maxVolume)
            song_json.volume = maxVolume;
        this.song.setVolume(song_json.volume); 

        MusicStyleHandler msh = MusicStyleHandler.getInstance();
        // A song with no instrument style is matched by its style name against Violin styles, and
        // the first style with both that instrument and that style is applied. If none matches,
        // the current style stays, and a name unknown to the enum makes valueOf throw
        // IllegalArgumentException.
        if (song_json.instrumentMusicStyle == null) {
            VInstrument.Instrument inst = VInstrument.Instrument.Violin;
            if (song_json.musicStyle != null) {
                if (song_json.musicStyle.compareTo("Carnatic E-B-E-B") == 0)
                    song_json.musicStyle = "Carnatic";
                MusicStyle.SupportedMusicStyle style = MusicStyle.SupportedMusicStyle.valueOf(song_json.musicStyle);
                InstrumentMusicStyle[] imss = msh.getInstrumentMusicStyles();
                for (InstrumentMusicStyle imt : imss) {
                    if (inst == imt.getInstrument() && style == imt.getMusicStyle()) {
                        msh.updateMusicStyle(imt);
                        break;
                    }
                }
            }
        } else {
            msh.updateMusicStyle(song_json.instrumentMusicStyle);
        }

        if (song_json.timeSignature != null) {
            // The time signature object comes from the Western config whatever the song's style.
            TimeSignatureUI time_sig = msh.getWesternMusicStyle().createTimeSignatureUI();
            time_sig.setTimeSignature(song_json.timeSignature.num_beats, song_json.timeSignature.beat_value,
                    24, 8);
            this.song.setTimeSignature(time_sig);
        }

        // Notes are added after the style is applied. For Western songs a rest named "R" gets
        // octave 0, so its note id becomes "R0".
        for (SongJson.VNoteJson note : song_json.notes) {
            if ((msh.getMusicStyle() == MusicStyle.SupportedMusicStyle.Western) && (note.notationName.compareTo("R") == 0))
                note.octaveV2 = 0;
            addNote(note);
        }
    }

    /**
     * Builds the note id from name and octave, so "C#" and 4 give "C#4". An id unknown to
     * MIDIMappings returns null and the note is not added, and collectTime must parse as a double.
     * Needs songNoteHelper, which only initSongFromJson creates.
     */
    public VNote addNote(SongJson.VNoteJson note_json) throws Exception {
        String noteString = note_json.notationName + note_json.octaveV2;
        MIDIMappings mm = MIDIMappings.getInstance();
        MIDIInfo midiInfo = mm.getMidiInfoByNoteId(noteString);
        if (midiInfo == null)
            return null;
        VNote vNote = new VNote(note_json.noteIndexId, midiInfo);
        vNote.setNoteStartTime(Double.parseDouble(note_json.collectTime));
        vNote.setNoteDuration(NoteDuration.getNoteDurationFromMusicXmlDuration(note_json.duration));
        this.songNoteHelper.addNote(vNote);
        return vNote;
    }

    /**
     * Needs song and midiSynth from a two-argument init method. The given tempo and the clamped
     * volume replace the song's own values before playback.
     */
    public void play(int tempo, int volume) throws Exception {
        Trace.log(1, "In VScoreHandler.playing song with tempo: " +
                tempo + " volume: " + volume);
        this.song.setTempo(tempo);
        if (volume > maxVolume)
            volume = maxVolume;
        this.song.setVolume(volume);
        midiSynth.play(this.song, 0, 0, 0,false);
    }

    /**
     * Does nothing when no synthesizer was supplied.
     */
    public void pause() {
        if (midiSynth != null)
            midiSynth.pause();
    }
    
    public void stop() {
        if (midiSynth != null)
            midiSynth.stop("user invoked action");
    }
    
    public Song getSong() {
        return this.song;
    }
}
