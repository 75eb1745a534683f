/*
 * Tests MusicXMLHelper in both directions: a five-note song built with SongNoteHelper is written
 * as MusicXML and parsed back, and must keep its measure count and each MIDI number in order. A
 * hand-written MusicXML note and a JSON score loaded by VScoreHandler must also give the expected
 * MIDI numbers. Each test first sets the MusicStyleHandler singleton to the default instrument
 * style. The round trip also sets the CaptureConfig singleton's clef and time signature from that
 * style before any note is built.
 */
package com.fennomex.vengine.util;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.WesternMusicStyle;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.handlers.VScoreHandler;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.transform.SongNoteHelper;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class MusicXMLHelperTest {

    @Test
    public void songWrittenAsMusicXmlReadsBackTheSame() throws Exception {
        // Both handlers are singletons, so the style and capture settings made here remain for any
        // later test in the same run.
        MusicStyleHandler msh = MusicStyleHandler.getInstance();
        msh.updateMusicStyle(msh.getDefaultInstrumentMusicStyle());
        WesternMusicStyle wms = msh.getWesternMusicStyle();
        CaptureConfig.getInstance().setClef(wms.getDefaultClef());
        CaptureConfig.getInstance().setWesternTimeSignatureUI(wms.getDefaultTimeSignature());

        int[] midi = { 69, -1, 72, 60, 67 }; // five quarters: two 4/4 measures
        SongNoteHelper helper = new SongNoteHelper();
        helper.init(true);
        for (int i = 0; i < midi.length; i++) {
            helper.addNote(new VNote(i + 1, MIDIMappings.getInstance().getMidiInfoByMidiNumber(midi[i])));
        }
        String xml = new MusicXMLHelper().generateMusicXML(helper.getSong());

        Song song = new MusicXMLHelper().generateSong(xml);
        assertEquals(2, song.getNumMeasures());
        assertEquals(midi.length, song.getNumNotes());
        for (int i = 0; i < midi.length; i++) {
            // Order is checked as well as pitch, so the -1 in second place must come back in
            // second place.
            assertEquals(midi[i], song.getVNotesArr().get(i).getMidiInfo().getMidiNoteNumber().intValue());
        }
    }

    @Test
    public void scoresKeepTheirFlatsAndRests() throws Exception {
        MusicStyleHandler msh = MusicStyleHandler.getInstance();
        msh.updateMusicStyle(msh.getDefaultInstrumentMusicStyle());
        String xml = "<score-partwise><part id=\"P1\"><measure number=\"1\"><note><pitch><step>B</step>"
                + "<alter>-1</alter><octave>4</octave></pitch><type>quarter</type></note></measure></part></score-partwise>";
        // B with alter -1 in octave 4 is B-flat 4, one below B4's MIDI 71, giving 70.
        assertEquals(70, midiNumbers(new MusicXMLHelper().generateSong(xml))[0]);

        String json = "{\"name\": \"A and a rest\", \"notes\": ["
                + "{\"notationName\": \"A\", \"octaveV2\": 4, \"collectTime\": \"0\", \"duration\": \"4\"},"
                + "{\"notationName\": \"R\", \"octaveV2\": 4, \"collectTime\": \"0.75\", \"duration\": \"4\"}]}";
        VScoreHandler handler = new VScoreHandler();
        handler.initSongFromJson(json, null);
        // A in octave 4 gives MIDI 69, and the R entry gives -1, the same value the round trip
        // test uses for its second note.
        assertArrayEquals(new int[] { 69, -1 }, midiNumbers(handler.getSong()));
    }

    /**
     * Copies each note's MIDI number in song order; the Integer is unboxed, so a null number would
     * throw.
     */
    private static int[] midiNumbers(Song song) {
        int[] midi = new int[song.getNumNotes()];
        for (int i = 0; i < midi.length; i++) {
            midi[i] = song.getVNotesArr().get(i).getMidiInfo().getMidiNoteNumber();
        }
        return midi;
    }
}
