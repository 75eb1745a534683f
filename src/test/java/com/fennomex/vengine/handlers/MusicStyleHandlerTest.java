/*
 * Tests MusicStyleHandler together with CaptureConfig, MIDIMappings and SongNoteHelper. All of
 * them are singletons whose state carries from test to test, so @After puts the handler back on
 * its default instrument music style. The first test checks what the bundled data sets up: Western
 * as the style, a Western entry for every instrument, G clef and 4/4, and Carnatic and Hindustani
 * defaults. The second sets a raga and a reference note, switches style, and then reads each MIDI
 * number's swara name and tuned flag from MIDIMappings. The third sets tala and jati in
 * CaptureConfig and reads the time signature from a freshly built song.
 */
package com.fennomex.vengine.handlers;

import com.fennomex.vengine.VEngine;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.MusicConfigs.CarnaticMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.CarnaticRaga;
import com.fennomex.vengine.datatype.MusicConfigs.HindustaniMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.HindustaniRaga;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicConfigs.TimeSignatureUI;
import com.fennomex.vengine.datatype.MusicConfigs.WesternMusicStyle;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.transform.SongNoteHelper;
import com.fennomex.vengine.util.UserMessagesHelper;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MusicStyleHandlerTest {

    @After
    public void backToWestern() throws Exception {
        // The handler is shared by all tests, so a style left by one test would leak into the next
        // without this.
        MusicStyleHandler msh = MusicStyleHandler.getInstance();
        msh.updateMusicStyle(msh.getDefaultInstrumentMusicStyle());
    }

    @Test
    public void engineStartsWithTheBundledData() throws Exception {
        // The engine is created with the level name "Expert", which the next line expects to find
        // in CaptureConfig.
        VEngine.getInstance("Expert");
        assertEquals(CaptureConfig.UserLevel.Expert, CaptureConfig.getInstance().getUserLevel());
        CaptureConfig.getInstance().setSensitivity(CaptureConfig.UserLevel.Beginner);
        assertNotNull(UserMessagesHelper.getInstance().getMessage("FileNotFound"));
        // An id that the bundled messages lack is still reported.
        assertNotNull(UserMessagesHelper.getInstance().sendMessageToUser("NoSuchMessage", new Exception("lost")));

        MusicStyleHandler msh = MusicStyleHandler.getInstance();
        assertEquals(MusicStyle.SupportedMusicStyle.Western, msh.getMusicStyle());
        // Each instrument needs at least one enabled entry in the Western style; found ORs the
        // match over all entries.
        for (VInstrument.Instrument instrument : VInstrument.Instrument.values()) {
            boolean found = false;
            for (InstrumentMusicStyle imt : msh.getInstrumentMusicStyles()) {
                found |= imt.getInstrument() == instrument && imt.isEnabled()
                        && imt.getMusicStyle() == MusicStyle.SupportedMusicStyle.Western;
            }
            assertTrue(instrument.name(), found);
        }
        WesternMusicStyle wms = msh.getWesternMusicStyle();
        assertEquals("G", wms.getDefaultClef().getSign());
        assertEquals(2, wms.getDefaultClef().getLine());
        assertEquals(4, wms.getDefaultTimeSignature().getNumerator());
        assertEquals(4, wms.getDefaultTimeSignature().getRealDenominator());
        assertNotNull(msh.getCarnaticMusicStyle().getDefaultRaga());
        assertNotNull(msh.getHindustaniMusicStyle().getDefaultTala());
    }

    @Test
    public void swaraNamesFollowReferenceNoteAndRaga() throws Exception {
        MusicStyleHandler msh = MusicStyleHandler.getInstance();
        CaptureConfig cc = CaptureConfig.getInstance();
        // The raga is set before updateMusicStyle, so the swara spelling that the update builds
        // follows it.
        cc.setCarnaticRaga((CarnaticRaga) msh.getCarnaticMusicStyle().getRaga(2)); // Kharaharapriya
        InstrumentMusicStyle carnatic = msh.getInstrumentMusicStyleById("CarnaticViolin");
        // With Sa on D, MIDI 62 (D4) is Sa; 63 is one semitone up; 65 is three up; 72 is ten up.
        carnatic.setRefNote("D");
        msh.updateMusicStyle(carnatic);
        // Pa is a fifth above Sa, so Sa on D puts Pa on A.
        assertEquals("Tune the Sa string to D and the Pa string to A", msh.getRefNoteTooltip());
        assertSwara(62, "Sa", true);
        assertSwara(63, "R1", false);
        assertSwara(65, "G2", true); // R3 spelled as the raga's G2
        assertSwara(72, "N2", true); // D3 spelled as N2
        // Puts Sa back to E on the shared style object, which the capture tests in RecognizerTest
        // expect.
        carnatic.setRefNote("E");

        cc.setHindustaniRaga((HindustaniRaga) msh.getHindustaniMusicStyle().getDefaultRaga()); // Yaman
        msh.updateMusicStyle(msh.getInstrumentMusicStyleById("HindustaniViolin"));
        // Sa is E4 (64); 69 is five semitones up and spelled m but not tuned in Yaman; 70 is six
        // up and spelled M and tuned.
        assertSwara(64, "S", true);
        assertSwara(69, "m", false);
        assertSwara(70, "M", true);
    }

    /**
     * Reads the mapping as the last updateMusicStyle left it; the tuned flag says whether the note
     * belongs to the current raga.
     */
    private void assertSwara(int midi, String name, boolean tuned) {
        MIDIInfo mi = MIDIMappings.getInstance().getMidiInfoByMidiNumber(midi);
        assertEquals(name, mi.getDisplayName());
        assertEquals(name, tuned, mi.isTuned());
    }

    @Test
    public void timeSignatureFromTalaAndJati() throws Exception {
        MusicStyleHandler msh = MusicStyleHandler.getInstance();
        CaptureConfig cc = CaptureConfig.getInstance();
        CarnaticMusicStyle cms = msh.getCarnaticMusicStyle();
        // The Carnatic style is made current first, so the song's time signature is built from the
        // Carnatic tala and jati.
        msh.updateMusicStyle(msh.getInstrumentMusicStyleById("CarnaticViolin"));
        cc.setCarnaticJati(cms.getDefaultJati());
        cc.setCarnaticTala(cms.getDefaultTala());
        assertTimeSignature(8); // Adi: laghu 4 + 2 dhrutams
        cc.setCarnaticJati(cms.getJati("Misra"));
        cc.setCarnaticTala(cms.getTala("Jhampa"));
        assertTimeSignature(10); // laghu 7 + anudhrutam 1 + dhrutam 2

        HindustaniMusicStyle hms = msh.getHindustaniMusicStyle();
        msh.updateMusicStyle(msh.getInstrumentMusicStyleById("HindustaniViolin"));
        cc.setHindustaniTala(hms.getDefaultTala());
        assertTimeSignature(16); // Teentaal
        // Index 2 of the Hindustani tala list.
        cc.setHindustaniTala(hms.getTala(2));
        assertTimeSignature(10); // Jhaptaal
    }

    private void assertTimeSignature(int beats) throws Exception {
        // A new SongNoteHelper builds its song from the current config. Every case has a
        // denominator of 4 and only the beat count changes.
        TimeSignatureUI ts = new SongNoteHelper().getSong().getTimeSignature();
        assertEquals(beats, ts.getNumerator());
        assertEquals(4, ts.getRealDenominator());
    }
}
