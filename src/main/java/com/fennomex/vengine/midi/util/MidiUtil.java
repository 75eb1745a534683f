/*
 * Static helpers that convert between MIDI keys and Hertz in equal temperament, with key 69
 * anchored at ViolinConstants.A440. They also pack and unpack big-endian integers in byte arrays,
 * format bytes as hex and convert milliseconds to ticks.
 */
package com.fennomex.vengine.midi.util;

import com.fennomex.vengine.util.Trace;
import com.fennomex.vengine.util.ViolinConstants;

public final class MidiUtil {
    private static double logTwo = Math.log( 2 );
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Accepts fractional keys, so 69.5 lies half a semitone above ViolinConstants.A440.
     */
    private static double midiCentToHertz( final double midiPitch ) {
        return ViolinConstants.A440 * Math.pow( 2, ( midiPitch - 69 ) / 12 );
    }

    /**
     * Computes the pitch (in Hertz) of a note, given its number (usually in 0..127) in
     * the chromatic scale.
     */
    public static double midiNoteNumberToPitch( int midiNoteNumber ) {
        return ViolinConstants.A440BY32 * Math.pow( 2, ( (double) midiNoteNumber - 9 ) / 12 );
    }

    /**
     * Zero returns 0 rather than taking the log of zero. A negative input gives NaN, which
     * hertzToMidiKey rounds to 0 and so maps to -1.
     */
    private static double hertzToMidiCent( double hertz ) {
        if ( hertz != 0 ) {
            return 69 + 12 * Math.log( hertz / ViolinConstants.A440 ) / logTwo;
        }
        return 0;
    }

    /**
     * Compute MIDI pitch (in Hertz) given a key number (0-127, MIDI conformance)
     *
     * @param midiKey
     * @return pitch, a real positive number, no constraint on the maximum.
     */
    public static double midiKeyToHertz( int midiKey ) {
        // Out-of-range keys are only logged and are still converted. The nested calls use 0 and
        // 127, which are in range, so they do not recurse again.
        if ( midiKey < 0 || midiKey > 127 ) {
            Trace.log( 1, "MIDI keys are defined between 0 and 127 or from " + MidiUtil.midiKeyToHertz( 0 ) + "Hz to " +
                          MidiUtil.midiKeyToHertz( 127 ) + "Hz, MIDI KEY " + midiKey + " is out of this range." );
        }
        return MidiUtil.midiCentToHertz( midiKey );
    }

    public static int hertzToMidiKey( double pitch ) {
        int key = (int) Math.round( hertzToMidiCent( pitch ) );
        // Results at or below 0 become -1, so key 0 is never returned, and results above 127 clamp
        // to 127. ViolinConstants.A440 Hz gives 69.
        if ( key <= 0 ) {
            key = -1;
        } else if ( key > 127 ) {
            key = 127;
        }
        return key;
    }

    /**
     * Reads nb bytes big-endian: {0x01, 0x02} at offset 0 with nb 2 gives 258. The mask stops
     * negative bytes from sign-extending.
     */
    public static int bytesToInt( byte[] data, int offset, int nb ) {
        int shift = 0, rez = 0;
        for ( int i = nb + offset - 1; i >= offset; i-- ) {
            rez += ( data[i] & 0xFF ) << shift;
            shift += 8;
        }
        return rez;
    }

    public static byte[] intToBytes( int value, int nb ) {
        byte[] data = new byte[nb];
        int[] values = new int[nb];
        // Fills from the last byte backward and stops once the remaining value is 0, leaving the
        // leading bytes zero: 258 with nb 3 gives {0, 1, 2}. A negative value never shifts down to
        // 0, so for it nb alone ends the loop.
        for ( int i = 0; i < nb; i++ ) {
            values[i] = value & 0xFF;
            data[nb - i - 1] = (byte) values[i];
            value >>= 8;
            if ( value == 0 ) {
                break;
            }
        }
        return data;
    }

    public static boolean bytesEqual( byte[] b1, byte[] b2, int offset, int nb ) {
        for ( int i = offset; i < offset + nb; i++ ) {
            // An index past the end of either array returns false instead of throwing.
            if ( i >= b1.length || i >= b2.length ) {
                return false;
            }
            if ( b1[i] != b2[i] ) {
                return false;
            }
        }
        return true;
    }

    static byte[] extractBytes( byte[] data, int offset, int nb ) {
        byte[] b = new byte[nb];
        for ( int i = 0; i < nb; i++ ) {
            b[i] = data[offset + i];
        }
        return b;
    }

    private static String byteToHex( byte b ) {
        // Masking before the shift keeps both digits in 0 to 15 for negative bytes.
        int i1 = ( b & 0xF0 ) >> 4;
        int i2 = b & 0xF;
        return "" + HEX.charAt( i1 ) + HEX.charAt( i2 );
    }

    static String bytesToHex( byte[] data ) {
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < data.length; i++ ) {
            sb.append( byteToHex( data[i] ) )
              .append( " " );
        }
        return sb.toString();
    }

    static double msToTicks( long msec, int resolution, int lastMicrosec ) {
        // Starts in double so msec * 1000 cannot overflow a long: 500 ms, resolution 480, a tempo
        // of 500000 microseconds per quarter gives 480.
        return 1.0d * msec * 1000 * resolution / lastMicrosec;
    }
}
