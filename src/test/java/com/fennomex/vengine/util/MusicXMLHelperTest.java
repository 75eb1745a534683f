package com.fennomex.vengine.util;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MusicConfigs.WesternMusicStyle;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.transform.SongNoteHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MusicXMLHelperTest {

    @Test
    public void songWrittenAsMusicXmlReadsBackTheSame() throws Exception {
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
            assertEquals(midi[i], song.getVNotesArr().get(i).getMidiInfo().getMidiNoteNumber().intValue());
        }
    }
}
