package com.fennomex.lib.android.plugin;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.midi.MidiSynthesizer;
import com.fennomex.vengine.midi.util.MidiUtil;

import java.util.ArrayList;

/**
 * Plays a song's notes as sine tones through the speaker, on its own thread, at the song's tempo
 * (a quarter note is one beat) and volume. Rests are silent.
 */
public class AndroidMidiSynthesizer extends MidiSynthesizer {

    /**
     * Called on the playing thread. The song end is reported only when it was played through.
     */
    public interface MidiSynthListener {
        void playerNoteBeginEvent(String text);

        void playerNoteEndEvent(String text);

        void playerSongEndEvent();
    }

    private static final int SAMPLE_RATE = 44100;
    private final MidiSynthListener listener;
    private volatile AudioTrack playingTrack;

    public AndroidMidiSynthesizer(Context context, MidiSynthListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once; startTimeMs, subdiv, loopCount and useFluidSynth are not used.
     */
    @Override
    public synchronized void play(Song song, long startTimeMs, int subdiv, int loopCount, boolean useFluidSynth) {
        stop(null);
        final int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        final ArrayList<VNote> notes = song.getVNotesArr();
        final int tempo = song.getTempo();
        final double amplitude = Short.MAX_VALUE / 2.0 * Math.min(song.getVolume(), 100) / 100;
        playingTrack = track;
        new Thread("AndroidMidiSynthesizer") {
            @Override
            public void run() {
                track.play();
                for (VNote vNote : notes) {
                    if (playingTrack != track)
                        break;
                    int midiNumber = vNote.getMidiInfo().getMidiNoteNumber();
                    double freq = midiNumber < 0 ? 0 : MidiUtil.midiKeyToHertz(midiNumber);
                    // 120 ticks make a quarter note, one beat
                    int samples = SAMPLE_RATE * vNote.getNoteDuration().getRhythemLength() / 2 / tempo;
                    // 16-bit little-endian PCM
                    byte[] pcm = new byte[2 * samples];
                    for (int i = 0; i < samples; i++) {
                        // 10 ms fade in and out, so repeated notes stay apart
                        double envelope = Math.min(1, Math.min(i, samples - i) / 441.0);
                        short s = (short) (amplitude * envelope * Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE));
                        pcm[2 * i] = (byte) s;
                        pcm[2 * i + 1] = (byte) (s >> 8);
                    }
                    listener.playerNoteBeginEvent(vNote.getDisplayName());
                    track.write(pcm, 0, pcm.length);
                    listener.playerNoteEndEvent(vNote.getDisplayName());
                }
                boolean playedThrough = playingTrack == track;
                if (playedThrough)
                    // Blocks until the last note has left the buffer
                    track.write(new byte[bufferSize], 0, bufferSize);
                synchronized (AndroidMidiSynthesizer.this) {
                    if (playingTrack == track)
                        playingTrack = null;
                    track.release();
                }
                if (playedThrough)
                    listener.playerSongEndEvent();
            }
        }.start();
    }

    @Override
    public void pause() {
        stop(null);
    }

    /**
     * Ends the playing thread after its current note; the sound stops at once.
     */
    @Override
    public synchronized void stop(String message) {
        if (playingTrack != null) {
            playingTrack.pause();
            playingTrack = null;
        }
    }
}
