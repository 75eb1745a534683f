/*
 * Keeps one shared table of MIDIInfo entries, indexed both by MIDI number and by lowercase note id
 * (western note name plus octave). The table holds keys 0 to 127 plus a rest entry under number
 * -1. init must run first: it registers this object with MusicStyleHandler and builds the entries
 * that later musicStyleChanged calls rely on. On each style change the same MIDIInfo objects are
 * updated in place, so both maps see the new reference octave, display name and tuned flag.
 */
package com.fennomex.vengine.midi;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.MusicConfigs.Raga;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.MusicStyleUpdateHandler;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.midi.util.MidiUtil;

import java.util.HashMap;

public class MIDIMappings implements MusicStyleUpdateHandler {
    private static final String carnaticRestDisplayName = "-";
    private static final String hindustaniRestDisplayName = "-";
    private static final String westernRestDisplayName = "r";
    /**
     * Created on the first getInstance call and reused afterwards; the private constructor stops
     * any other instance being made.
     */
    private static MIDIMappings instance = null;
    private HashMap<Integer /*midi number*/, MIDIInfo> midiMappingsByMidiNumber = null;
    private HashMap<String /*note id*/, MIDIInfo> midiMappingsByNoteId = null;

    private MIDIMappings() {
        this.midiMappingsByMidiNumber = new HashMap<>();
        this.midiMappingsByNoteId = new HashMap<>();
    }

    public static MIDIMappings getInstance() {
        if ( MIDIMappings.instance == null ) {
            MIDIMappings.instance = new MIDIMappings();
        }
        return MIDIMappings.instance;
    }

    /**
     * Registers as a listener before filling the maps. Each key's MIDIInfo is put in both maps, so
     * a lookup by number or by id returns the same object.
     */
    public void init() throws Exception {
        MusicStyleHandler.getInstance().addListener( this );
        Integer midiNumber = -1;
        // The rest gets number -1, octave 0 and pitch -1.0, which keeps it apart from real keys.
        MIDIInfo midiInfo = new MIDIInfo( 0, midiNumber, westernRestDisplayName, -1.0 );
        midiInfo.setDisplayName( westernRestDisplayName );
        this.midiMappingsByMidiNumber.put( midiNumber, midiInfo );
        // Like the notes' ids, the rest's id is its name and octave: "r0".
        this.midiMappingsByNoteId.put( westernRestDisplayName + 0, midiInfo );
        for ( int i = 0; i <= 127; i++ ) {
            // i / 12 is integer division, so ceil does not change it: key 60 gives 5 - 1 = octave
            // 4, key 0 gives octave -1 and key 127 gives octave 9.
            int octave = Double.valueOf( Math.ceil( i / 12 ) ).intValue() - 1;
            String note = MusicStyleHandler.westernMappings[i % 12];
            String midiKey = note + octave;
            double pitch = MidiUtil.midiKeyToHertz( i );
            midiNumber = i;
            midiInfo = new MIDIInfo( octave, midiNumber, note, pitch );
            this.midiMappingsByMidiNumber.put( i, midiInfo );
            // Ids are stored in lower case so that getMidiInfoByNoteId matches any case.
            this.midiMappingsByNoteId.put( midiKey.toLowerCase(), midiInfo );
        }
    }

    @Override
    public void musicStyleChanged( MusicStyle music ) throws Exception {
        MIDIInfo noteMidiInfo;
        // The rest entry made by init. Only its display name changes here, because the loop below
        // covers keys 0 to 127 only.
        MIDIInfo midiInfo = this.midiMappingsByMidiNumber.get( -1 );
        MusicStyle.SupportedMusicStyle supportedMusicStyle = music.getInstrumentMusicStyle()
                                                                  .getMusicStyle();
        Raga raga = null;
        String[] musicStyleDisplayNames;
        // For Carnatic and Hindustani, display names come from the chosen raga when there is one,
        // and from the style's plain note mappings otherwise.
        switch ( supportedMusicStyle ) {

            case Carnatic: {
                raga = CaptureConfig.getInstance()
                                    .getCarnaticRaga();
                midiInfo.setDisplayName( carnaticRestDisplayName );
                if ( raga == null ) {
                    musicStyleDisplayNames = music.getNoteMappings();
                } else {
                    musicStyleDisplayNames = MusicStyleHandler.getInstance()
                                                              .getCarnaticMusicStyle()
                                                              .getNoteMappingDisplayNames( music.getNoteMappings(),
                                                                                           raga );
                }
                break;
            }
            case Hindustani: {
                raga = CaptureConfig.getInstance()
                                    .getHindustaniRaga();
                if ( raga == null ) {
                    musicStyleDisplayNames = music.getNoteMappings();
                } else {
                    musicStyleDisplayNames = MusicStyleHandler.getInstance()
                                                              .getHindustaniMusicStyle()
                                                              .getNoteMappingDisplayNames( music.getNoteMappings(),
                                                                                           raga );
                }
                midiInfo.setDisplayName( hindustaniRestDisplayName );
                break;
            }
            case Western: {
                midiInfo.setDisplayName( westernRestDisplayName );
                musicStyleDisplayNames = music.getNoteMappings();
                break;
            }
            default: {
                midiInfo.setDisplayName( westernRestDisplayName );
                musicStyleDisplayNames = music.getNoteMappings();
                break;
            }

        }
        int midiAdjustmentForTraining = music.getMidiAdjustmentForTraining();
        for ( int i = 0; i <= 127; i++ ) {
            noteMidiInfo = this.midiMappingsByMidiNumber.get( i );
            String noteName = noteMidiInfo.getNoteName();
            // Shifts the reference octave by the training adjustment: with an adjustment of 2, key
            // 61 gives 59 / 12 - 1 = 3. Integer division truncates toward zero, so key 0 with
            // adjustment 2 gives 0 - 1 = -1.
            int octave = Double.valueOf( Math.ceil( ( i - midiAdjustmentForTraining ) / 12 ) )
                               .intValue() - 1;
            noteMidiInfo.setOctaveByRefNote( octave );
            // Finds the position of the key's western note name in westernMappings and takes the
            // display name at that same position. musicStyleDisplayNames must therefore reach that
            // index.
            for ( int k = 0; k < MusicStyleHandler.westernMappings.length; k++ ) {
                if ( noteName.compareTo( MusicStyleHandler.westernMappings[k] ) == 0 ) {
                    String displayName = musicStyleDisplayNames[k];
                    noteMidiInfo.setDisplayName( displayName );
                    // For styles other than these three, the tuned flag keeps its earlier value.
                    // Without a raga every note counts as tuned; with one, the raga decides by
                    // display name.
                    switch ( supportedMusicStyle ) {
                        case Carnatic:
                        case Hindustani: {
                            if ( raga == null ) {
                                noteMidiInfo.setTuned( true );
                            } else {
                                noteMidiInfo.setTuned( raga.isTuned( displayName ) );
                            }
                            break;
                        }
                        case Western: {
                            noteMidiInfo.setTuned( true );
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns null for numbers outside -1 to 127.
     */
    public MIDIInfo getMidiInfoByMidiNumber( int midiNumber ) {
        return this.midiMappingsByMidiNumber.get( midiNumber );
    }

    public MIDIInfo getMidiInfoByNoteId( String noteName ) {
        return this.midiMappingsByNoteId.get( noteName.toLowerCase() );
    }

    /**
     * Instrument changes leave the mappings as they are.
     */
    @Override
    public void instrumentChanged( VInstrument instr ) {
    }
}
