package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.NoteAggregator;
import com.fennomex.vengine.datatype.Part;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.Song;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.VNote;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.CaptureEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * NoteBaseTransform class works with primitive notes and performs series of transformation.
 * The pipeline and order of various operation can be optimized.
 * Sub classes will customize all this steps depending upon the input source.
 * This class follows template or generic method pattern.
 */
class NoteBaseTransform {

    /**
     * Ids start at 1, and addNote treats id 1 as "no VNote created yet".
     */
    int currNoteId = 1;
    protected CaptureConfig captureConfig;
    CaptureEventListener captureEventListener;
    AudioAnalysis audioAnalysis;

    Song capturedSong;
    SongNoteHelper songNoteHelper;
    NoteSteadyStateValidator noteSteadyStateValidator;
    NoteMedianAmplitudeValidator noteMedianAmplitudeValidator;
    /**
     * Notes collected here are taken out of the caller's list only in clearPrimitiveNotes. This
     * keeps the iterator in processEndedNotes valid while it is running.
     */
    ArrayList<NoteAggregator> removableNotes;
    /**
     * This is the last VNote created. mergeWithPreviousNote relies on it, and it is non-null there
     * because the caller checks it first.
     */
    private VNote previousNote;

    NoteBaseTransform(CaptureConfig captureConfig, AudioAnalysis audioAnalysis, CaptureEventListener captureEventListener) {
        this.captureConfig = captureConfig;
        this.audioAnalysis = audioAnalysis;
        this.captureEventListener = captureEventListener;

        noteSteadyStateValidator = new NoteSteadyStateValidator(captureConfig);
        noteMedianAmplitudeValidator = new NoteMedianAmplitudeValidator(captureConfig);

        removableNotes = new ArrayList<>();
    }

    public void partChanged(Part prevPart, Part currPart) {
    }

    /***
     * Checks if the note is ended which ever way possible.
     * @param vPrimitiveNote primitive note processed by success.
     * @param pitchInfo pitch information
     * @return true if the note has ended
     */
    boolean checkNoteEnded(NoteAggregator vPrimitiveNote, PitchInfo pitchInfo) {
        /*IF: successfully stabilize the note, better values are returned for Amplitude and pitch detection
                            then its safe to say that that note has ended.
                            */
        boolean noteEnded = vPrimitiveNote.isNoteEnded();
        // An already-ended note stays ended; the steady-state check runs only for notes still
        // open.
        if (!noteEnded) {
            noteEnded = noteSteadyStateValidator.isNoteEnded(vPrimitiveNote, pitchInfo);
            if (noteEnded)
                vPrimitiveNote.setNoteEnded(captureConfig.getTempo());
        }

        return noteEnded;
    }

    private void addNote(NoteAggregator previousPrimitiveNote, int realTicks, SongVNotePostProcessor songVNotePostProcessor) {
        // An unpitched (MIDI -1) note before any VNote exists is only annotated. currNoteId stays
        // 1, so every leading rest is dropped this way.
        if (currNoteId == 1 && previousPrimitiveNote.getPitchInfo().getMidiNoteNumber() == -1) {
            previousPrimitiveNote.addComments("Initial noise", NoteAggregator.NoteState.NoiseLong);
            return;
        }

        // Errors are printed and swallowed. currNoteId and previousNote advance only if every step
        // before them succeeded.
        try {
            int freqDiff = PitchInfo.calculateFreqDiff(previousPrimitiveNote.getPitchInfo().getMIDIInfo().getFreq(), previousPrimitiveNote.getMedianPitch());

            VNote previousVNote = new VNote(currNoteId, previousPrimitiveNote.getPitchInfo().getMIDIInfo());
            previousVNote.setNoteStartTime(previousPrimitiveNote.getStartTime());
            previousVNote.setRealTicks(realTicks);
            previousVNote.setCaptureNoteDetails(previousPrimitiveNote.getMedianPitch(), freqDiff, previousPrimitiveNote.getMedianAmplitude(), previousPrimitiveNote.getLastUpdateTime());

            songNoteHelper.addNote(previousVNote);
            songVNotePostProcessor.processNote(previousPrimitiveNote);

            captureEventListener.captureSongUpdateEvent(previousVNote, capturedSong);
            currNoteId++;

            previousNote = previousVNote;

            // Creation is logged only while the song is in the Started state.
            switch (capturedSong.getSongState()) {
                case Started:
                    String msg = String.format(Locale.US, "Created Note. primitiveNoteId: %d, MIDI: %d, realTicks: %d", previousPrimitiveNote.getPrimitiveNoteId(), previousPrimitiveNote.getPitchInfo().getMidiNoteNumber(), realTicks);
                    audioAnalysis.appendComments(msg);
                    previousPrimitiveNote.addComments("Created Note. ", NoteAggregator.NoteState.Created);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void mergeWithPreviousNote(NoteAggregator currPrimitiveNote, int realTicks) throws ViolinException {
        // Ticks add up, while frequency and amplitude are plain means. For example, 440 and 466.16
        // Hz give 453.08 Hz, and that mean is stored as the note's frequency.
        int ticks = previousNote.getRealTicks() + realTicks;

        double freq = (currPrimitiveNote.getPitchInfo().getMIDIInfo().getFreq() + previousNote.getMidiInfo().getFreq()) / 2;

        //it should be midi freq. assuming that all notes are of predominant frequency.
        int freqDiff = PitchInfo.calculateFreqDiff(freq, currPrimitiveNote.getMedianPitch());

        double amp = (currPrimitiveNote.getMedianAmplitude() + previousNote.getCaptureNoteDetails().getAmplitude()) / 2;

        previousNote.setRealTicks(ticks);
        previousNote.setCaptureNoteDetails(freq, freqDiff, amp, currPrimitiveNote.getLastUpdateTime());
    }

    boolean shouldMergeForHigherOctave(NoteAggregator vPrimitiveNote1, NoteAggregator vPrimitiveNote2) {
        boolean isMergeNoteForDifferentOctave = true;

        // No merge when octave merging is off or either note is unpitched.
        if (captureConfig.getMergeHigherOctaves() == false
                || vPrimitiveNote1.getPitchInfo().getMidiNoteNumber() == -1
                || vPrimitiveNote2.getPitchInfo().getMidiNoteNumber() == -1) {
            isMergeNoteForDifferentOctave = false;
        } else {
            int midiDiff = vPrimitiveNote1.getPitchInfo().getMidiNoteNumber() - vPrimitiveNote2.getPitchInfo().getMidiNoteNumber();
            // Octave-related means the MIDI numbers differ by a multiple of 12, for example 72 and
            // 60. Java's % keeps the sign, so -12 also gives 0 and the lower octave passes too. A
            // second note that is long enough is never merged.
            if (vPrimitiveNote2.isNoteLongEnough(captureConfig) || midiDiff % 12 != 0)
                isMergeNoteForDifferentOctave = false;
            else {
                //midiDiff==0 (means pitches are identical) then we can just merge if:
                // this is the primitivePrimitiveNoteId of the same vNote. Compare Amp of both
                // to check if we are merging same note or different notes.
                if (midiDiff == 0) {
                    // Same pitch: merge only if the first note ended by an amplitude drop and the
                    // second is quieter than that ending amplitude.
                    if (vPrimitiveNote1.isNoteEndedByAmplitude() && vPrimitiveNote2.getMedianAmplitude() < vPrimitiveNote1.getNoteEndingAmplitude())
                        isMergeNoteForDifferentOctave = true;
                    else
                        isMergeNoteForDifferentOctave = false;
                } else if (vPrimitiveNote1.isNoteEndedByAmplitude() == false)
                    isMergeNoteForDifferentOctave = true;
                else
                    isMergeNoteForDifferentOctave = false;
            }
        }

        return isMergeNoteForDifferentOctave;
    }

    /***
     * Should be used once all primitiveNoteIds are extracted and we have all information available
     * @param vPrimitiveNotes primitive notes to process; processed ones are removed from the list
     * @param songVNotePostProcessor post processor for the created notes
     */
    void processEndedNotes(ArrayList<NoteAggregator> vPrimitiveNotes, SongVNotePostProcessor songVNotePostProcessor) throws ViolinException {
        // Walks a window of three notes: the current note, the next, and the one after.
        NoteAggregator currPrimitiveNote, nextPrimitiveNote, nextNextPrimitiveNote, followingPrimitiveNote;

        audioAnalysis.appendComments("Processing notes. ");

        Iterator<NoteAggregator> iter = vPrimitiveNotes.iterator();
        // The list must hold at least one note, otherwise next() throws NoSuchElementException.
        currPrimitiveNote = iter.next();

        if (iter.hasNext())
            nextPrimitiveNote = iter.next();
        else
            nextPrimitiveNote = null;

        if (iter.hasNext())
            nextNextPrimitiveNote = iter.next();
        else
            nextNextPrimitiveNote = null;

        // The loop runs only while the note two ahead has ended. The trailing notes stay in the
        // list for a later call, once more of them have ended.
        while (nextNextPrimitiveNote != null && nextNextPrimitiveNote.isNoteEnded()) {
            NoteAggregator.NoteState state = NoteAggregator.NoteState.Pending;
            boolean currNoteIsLongEnough = currPrimitiveNote.isNoteLongEnough(captureConfig);

            //Check if note matches with the next note, merge next and current note.
            //This is useful for pitches between notes e.g. 68 instead of 67 or 69.
            if (noteSteadyStateValidator.isAdjacentMidiNumber(currPrimitiveNote, nextPrimitiveNote)) {
                if (canMerge(currPrimitiveNote, currNoteIsLongEnough, nextPrimitiveNote)) {
                    String message = String.format(Locale.US, "MIDI %d: Merging %s(%d) with primitiveNoteId: %d - %s(%d)", currPrimitiveNote.getPitchInfo().getMidiNoteNumber(), currPrimitiveNote.getPitchInfo().getDisplayName(), currPrimitiveNote.getRealTicks(), nextPrimitiveNote.getPrimitiveNoteId(), nextPrimitiveNote.getPitchInfo().getDisplayName(), nextPrimitiveNote.getRealTicks());
                    // The next note absorbs the current one, which is then dropped at the end of
                    // the iteration.
                    nextPrimitiveNote.merge(currPrimitiveNote, captureConfig.getTempo(), NoteAggregator.NoteState.MergedNext);

                    audioAnalysis.appendComments(message);
                    currPrimitiveNote.addComments(message, NoteAggregator.NoteState.MergedNext);

                    state = NoteAggregator.NoteState.MergedNext;
                }
            }

            //Check if current and next-next note matches, and next one is noise then merge and curr and next-next.
            //Another set of this operation should be done for octave check
            if (state == NoteAggregator.NoteState.Pending && nextPrimitiveNote.getPitchInfo().getMidiNoteNumber() == -1 && !nextPrimitiveNote.isNoteLongEnough(captureConfig)
                    && currPrimitiveNote.getPitchInfo().getMidiNoteNumber() == nextNextPrimitiveNote.getPitchInfo().getMidiNoteNumber()) {
                if (canMerge(currPrimitiveNote, currNoteIsLongEnough, nextNextPrimitiveNote)) {
                    String message = String.format(Locale.US, "MIDI %d: Merging %s(%d) with primitiveNoteId: %d - %s(%d)", currPrimitiveNote.getPitchInfo().getMidiNoteNumber(), currPrimitiveNote.getPitchInfo().getDisplayName(), currPrimitiveNote.getRealTicks(), nextNextPrimitiveNote.getPrimitiveNoteId(), nextNextPrimitiveNote.getPitchInfo().getDisplayName(), nextNextPrimitiveNote.getRealTicks());
                    nextNextPrimitiveNote.merge(currPrimitiveNote, captureConfig.getTempo(), NoteAggregator.NoteState.MergedNextNext);

                    audioAnalysis.appendComments(message);
                    currPrimitiveNote.addComments(message, NoteAggregator.NoteState.MergedNextNext);

                    state = NoteAggregator.NoteState.MergedNextNext;

                    //Removing next note, as it is merged with currPrimitiveNote after that we don't need next note.
                    nextPrimitiveNote.addComments("Too small rest note. Previous note merged with next", NoteAggregator.NoteState.NoiseLong);
                    // Here the current note is queued for removal. The rest note takes its place
                    // as currPrimitiveNote and is queued at the end of this iteration. This makes
                    // the merged next-next note the current note of the following pass.
                    removableNotes.add(currPrimitiveNote);
                    //The merged next-next note becomes the current note of the next iteration,
                    //the rest note is removed at the end of this iteration.
                    followingPrimitiveNote = nextNextPrimitiveNote;
                    currPrimitiveNote = nextPrimitiveNote;
                    if (iter.hasNext())
                        nextPrimitiveNote = iter.next();
                    else
                        nextPrimitiveNote = nextNextPrimitiveNote;
                } else {
                    // Without a merge, the window just shifts by one.
                    followingPrimitiveNote = nextPrimitiveNote;
                    nextPrimitiveNote = nextNextPrimitiveNote;
                }
            } else {
                followingPrimitiveNote = nextPrimitiveNote;
                nextPrimitiveNote = nextNextPrimitiveNote;
            }

            //IMP: Need to add a check, if next 2 notes are noise i.e. their ticks is adding up to current note presents repetition of noise
            if (state == NoteAggregator.NoteState.Pending) {
                // Only notes long enough are promoted to a VNote; shorter ones are logged as
                // noise.
                if (currNoteIsLongEnough) {
                    //Now met all condition to promote the note to audiovector
                    int realTicks = currPrimitiveNote.getRealTicks();
                    boolean mergeWithPrevious = false;
                    /*IF - noise can appear as a long note, however its long enough,
                                  then it can be identified as a long note. and that tail should be removed.
                                  double the current note and incrementing it for the next belongs to.
                                  it will affect the next note as well.
                                  basic criteria: if previous note is 0.4th of noise note then this is a noise note.
                                  and next noise removal criteria, double the tail and increment the 'belongs to primitivePrimitiveNoteId by 1
                                   */
                    if (previousNote != null && currPrimitiveNote.getPitchInfo().getMidiNoteNumber() == previousNote.getMidiInfo().getMidiNoteNumber()
                            && realTicks < previousNote.getRealTicks() * 0.4) {
                        mergeWithPrevious = true;
                    }

                    if (mergeWithPrevious) {
                        mergeWithPreviousNote(currPrimitiveNote, realTicks);
                        currPrimitiveNote.addComments("Merging with previous VNote", NoteAggregator.NoteState.MergedWithPrevious);
                    } else
                        addNote(currPrimitiveNote, realTicks, songVNotePostProcessor);
                } else {
                    String msg = String.format(Locale.US, "Removing %s primitiveNoteId: %d.", state, currPrimitiveNote.getPrimitiveNoteId());
                    currPrimitiveNote.addComments(msg, NoteAggregator.NoteState.NoiseLong);
                    audioAnalysis.appendComments(msg);
                }

                // Every current note leaves the list, whether it was promoted, merged or
                // discarded.
                removableNotes.add(currPrimitiveNote);
            } else
                removableNotes.add(currPrimitiveNote);
            // When the iterator runs dry the loop stops, leaving the lookahead notes unprocessed.
            if (iter.hasNext()) {
                nextNextPrimitiveNote = iter.next();
                currPrimitiveNote = followingPrimitiveNote;
            } else
                break;
        } //while over primitiveNoteIds

        // Removal happens after iteration to avoid a ConcurrentModificationException.
        clearPrimitiveNotes(vPrimitiveNotes);
    }

    private boolean canMerge(NoteAggregator currPrimitiveNote, boolean currNoteIsLongEnough, NoteAggregator nextPrimitiveNote) {
        boolean mergePrimitiveNotes = false;

        boolean nextNoteIsLongEnough = nextPrimitiveNote.isNoteLongEnough(captureConfig);
        // Two short fragments are always joined.
        if (currNoteIsLongEnough == false && nextNoteIsLongEnough == false) {
            mergePrimitiveNotes = true;
        } else {
            //if primtiives note got ended by small amplitude, and previous one is loud enough
            if (currPrimitiveNote.isNoteEndedByAmplitude()) {
                // Merge when the next note is louder than 80% of the current one. For example, a
                // current median of 50 gives a threshold of 40, and a next median of 45 merges.
                double amp = currPrimitiveNote.getMedianAmplitude() * 0.8;
                if (amp - nextPrimitiveNote.getMedianAmplitude() < 0) {
                    mergePrimitiveNotes = true;
                }
            } else {
                //merge only if pitches are identical and both primitiveNoteIds are long enough
                //if instrument is vocal, then we can merge a merge primitiveNoteId with a long primitiveNoteId.
                //if at one the notes is not long enough will again split it.
                //so this will be: vocal can handle larger primitiveNoteId duration.
                if (currPrimitiveNote.getPitchInfo().getMidiNoteNumber() == nextPrimitiveNote.getPitchInfo().getMidiNoteNumber()) {
                    // Same MIDI number: merge when either note is short. For the Vocal instrument,
                    // two long notes are merged as well.
                    if (currNoteIsLongEnough == false || nextNoteIsLongEnough == false || VInstrument.getInstance().getInstrument() == VInstrument.Instrument.Vocal) {
                        mergePrimitiveNotes = true;
                    }
                }
            }
        }
        return mergePrimitiveNotes;
    }

    void clearPrimitiveNotes(ArrayList<NoteAggregator> vPrimitiveNotes) throws ViolinException {
        if (removableNotes.size() == 0)
            return;

        for (NoteAggregator currPrimitiveNote : removableNotes) {
            // Each note is logged before removal. remove() drops only the first match.
            audioAnalysis.logPrimitiveNote(currPrimitiveNote);
            vPrimitiveNotes.remove(currPrimitiveNote);
        }

        removableNotes.clear();
    }

    /**
     * Recognition of noise appearing in between a single note.
     * Note identify noise that appear in the begining of the note.
     * Probability of that sort of thing happening is low, however it has to be handled.
     */
    protected final class NoteSteadyStateValidator {
        private final double steadyStateMinNoteLength;
        private final double oneThirdSteadyStateMinNoteLength;

        NoteSteadyStateValidator(CaptureConfig captureConfig) {
            steadyStateMinNoteLength = captureConfig.getSteadyStateMinNoteLength();
            // Example: a minimum length of 0.3 gives 0.1.
            oneThirdSteadyStateMinNoteLength = steadyStateMinNoteLength / 3;
        }

        boolean isNoteEnded(NoteAggregator vPrimitiveNote, PitchInfo pitchInfo) {
            // The note ends once no update has come for longer than the configured gap.
            if (pitchInfo.getCollectTime() - vPrimitiveNote.getLastUpdateTime() > captureConfig.getMaxDurationForNoteEndedByDiffPitch()) {
                vPrimitiveNote.setNoteEnded(captureConfig.getTempo());
                return true;
            } else
                return false;
        }

        /* This is a wrong function. It will treat 60/4 noise.
         * ie, quarter note might be considered as a noise.
         * This is not good if we are playing low tempo. */
        boolean isNoise(NoteAggregator currPrimitiveNote, NoteAggregator nextPrimitiveNote) {
            boolean isNoise = false;
            double noteDuration = currPrimitiveNote.getLastUpdateTime() - currPrimitiveNote.getStartTime();

            //noise don't appear beyond original note end.
            if (noteDuration < oneThirdSteadyStateMinNoteLength) {
                // Shorter than a third of the minimum is always noise. Between a third and the
                // full minimum, it is noise only if the next note is not within a semitone.
                isNoise = true;
            } else if (noteDuration < steadyStateMinNoteLength) {
                if (!isAdjacentMidiNumber(currPrimitiveNote, nextPrimitiveNote))
                    isNoise = true;
            }

            return isNoise;
        }

        boolean isAdjacentMidiNumber(NoteAggregator currPrimitiveNote, NoteAggregator nextPrimitiveNote) {
            return isAdjacentMidiNumber(currPrimitiveNote.getPitchInfo(), nextPrimitiveNote.getPitchInfo());
        }

        boolean isAdjacentMidiNumber(PitchInfo pitch1, PitchInfo pitch2) {
            boolean adjacentMidiNumber = false;
            int midiDiff = pitch1.getMidiNoteNumber() - pitch2.getMidiNoteNumber();
            // The range -1..1 is inclusive, so identical MIDI numbers also count as adjacent.
            if (midiDiff >= -1 && midiDiff <= 1)
                adjacentMidiNumber = true;

            return adjacentMidiNumber;
        }

    }

    enum NoteEndedStatus {
        /* NoteEnded -> means that it is a candidate to end, we just need to look if the new values match the old pattern.
            * e.g. if amplitude has decreased for slightly greater number than that we need to record second amplitude drop time.
            * and for continuous hit we can compare that time.
            * so what happens that when a hit stops, we have the previous time recorded.
            * for continuous hit, the value is not recorded, so we don't have anything to compare, unless there is a serious drop
            * in amplitude */
        NoteEnded, //definitely note ended
        NoteMayHaveEnded, //unconfirmed may have ended.
        NotEnded //note not ended. this will remove values of NoteMayHaveEnded
    }

    /***
     * This validator identifies if new state of the amplitude and pitch detection means the note has ended
     * or it is just a beginning of the new note (eg. of notes: 74 75 74 75)
     */
    protected final class NoteMedianAmplitudeValidator {
        private final double ampTolerence;

        NoteMedianAmplitudeValidator(CaptureConfig captureConfig) {
            this.ampTolerence = captureConfig.getMedianAmplitudeTolerance();
        }

        NoteEndedStatus isNoteEnded(NoteAggregator vPrimitiveNote, PitchInfo pitchInfo) {
            boolean isAmplitudeDecreased = false;
            if (pitchInfo.getAmplitude() < vPrimitiveNote.previousAmplitude) {
                vPrimitiveNote.decreasingAmplitudeTrendCount++;
                // The amplitude of the first drop in a run is kept as the reference for the
                // percentage checks below.
                if (vPrimitiveNote.decreasingAmplitudeTrendCount == 1) {
                    vPrimitiveNote.startingAmpOfDecreasingAmplitudeTrend = pitchInfo.getAmplitude();
                }
                isAmplitudeDecreased = true;
            }

            if (pitchInfo.getProbability() < vPrimitiveNote.previousProbability) {
                vPrimitiveNote.decreasingProbabilityTrendCount++;
                isAmplitudeDecreased = true;
            }

            // The percentage is 100 - start*100/current, truncated to an int. For example, with
            // start 50 and current 61, it gives 100 - 81 = 19, which exceeds 18.
            if (vPrimitiveNote.decreasingAmplitudeTrendCount > 5 && 100 - (int) ((vPrimitiveNote.startingAmpOfDecreasingAmplitudeTrend * 100) / pitchInfo.getAmplitude()) > 18) {
                return NoteEndedStatus.NoteMayHaveEnded;
            } else if (pitchInfo.getAmplitude() < vPrimitiveNote.previousAmplitude && pitchInfo.getProbability() < vPrimitiveNote.previousProbability) {
                int diff = 100 - (int) ((vPrimitiveNote.startingAmpOfDecreasingAmplitudeTrend * 100) / pitchInfo.getAmplitude());

                // A softer end needs all three: more than 5 amplitude drops, more than 2
                // probability drops, and a percentage above the configured tolerance.
                if (vPrimitiveNote.decreasingAmplitudeTrendCount > 5 && vPrimitiveNote.decreasingProbabilityTrendCount > 2 && diff > ampTolerence)
                    return NoteEndedStatus.NoteMayHaveEnded;
            } else {
                // If the note is already marked as ended by amplitude, that is reported as
                // definite.
                if (vPrimitiveNote.isNoteEndedByAmplitude())
                    return NoteEndedStatus.NoteEnded;
                //set to 0 as conditions are false.
                if (isAmplitudeDecreased == false) {
                    // Counters reset only on a frame where neither amplitude nor probability fell,
                    // so a run survives frames where only one of them drops.
                    vPrimitiveNote.decreasingAmplitudeTrendCount = 0;
                    vPrimitiveNote.startingAmpOfDecreasingAmplitudeTrend = 0;
                    vPrimitiveNote.decreasingProbabilityTrendCount = 0;
                }
            }
            return NoteEndedStatus.NotEnded;
        }
    }
}
