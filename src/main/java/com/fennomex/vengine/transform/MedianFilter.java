/*
 * Smooths each pitch detection result before passing it on: frames that are unpitched or quieter
 * than the configured minimum amplitude become pitch 0. When the configured pitch window is larger
 * than 1, pitch and sound pressure level each go through a fixed-length sliding window and are
 * replaced by the window's median. The resulting PitchInfo is sent to every registered successor.
 * The end-of-processing signal is forwarded to those same successors.
 */
package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioEvent;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.VPitchEvent;
import com.fennomex.vengine.dsp.PitchDetectionHandler;
import com.fennomex.vengine.dsp.PitchDetectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Median filter removes random variations in pitch and amplitude.
 * Median filter currently doesn't have support for probability.
 */
public class MedianFilter implements PitchDetectionHandler{
    private CaptureConfig captureConfig=null;
    /**
     * Once built, each queue keeps its configured length, because every frame removes the oldest
     * value before appending. The zero pre-fill pulls the first medians toward 0.
     */
    private LinkedList<Double> pitchQueue=new LinkedList<Double>();
    private LinkedList<Double> amplitudeQueue=new LinkedList<Double>();

    private boolean enableMedian=false;
    private boolean enableMedianProbability=false;

    private double totalAmplitude=0;
    private int numAmplitudes=0;

    private List<VPitchEvent> successors;
    public MedianFilter(CaptureConfig config) {
        captureConfig =config;
        successors=new ArrayList<>();

        // With a window of 1 or less, median stays disabled, the queues stay empty and raw values
        // pass through.
        if(captureConfig.getMedianFilterPitchSize()>1){
            //Fill the buffer with 0s so that it becomes non-dynamic
            enableMedian=true;
            for(int i=0;i<captureConfig.getMedianFilterPitchSize();i++)
                pitchQueue.add(0d);
            for(int i=0;i<captureConfig.getMedianFilterAmplitudeSize();i++)
                amplitudeQueue.add(0d);
        }
    }

    @Override
    public void addSuccessor(VPitchEvent pitchHandler) {
        successors.add(pitchHandler);
    }

    @Override
    public void handlePitch(PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent) {
        try{
            double soundPressureLevel=audioEvent.getSoundPressureLevel();
            double pitch=0;

            // Rejected frames still enter the window as pitch 0. This lets a short dropout inside
            // a held note be outvoted by its neighbours.
            if(pitchDetectionResult.isPitched()==false || soundPressureLevel<captureConfig.getMinAmplitude())
                pitch=0;
            else {
                pitch=pitchDetectionResult.getPitch();
            }
            if(enableMedian){
                pitchQueue.removeFirst();
                pitchQueue.add(pitch);
                // Example: window [0,0,440,442,0] sorts to [0,0,0,440,442], so the median at index
                // 2 gives 0.
                pitch=getMedian(pitchQueue);

                amplitudeQueue.removeFirst();
                amplitudeQueue.add(soundPressureLevel);
                soundPressureLevel=getMedian(amplitudeQueue);
            }
            // Only pitch and amplitude are smoothed; probability is passed through unchanged.
            PitchInfo pitchInfo=new PitchInfo(pitch,pitchDetectionResult.getProbability(),soundPressureLevel,audioEvent.getTimeStamp());
            for (VPitchEvent handler:successors) {
                handler.processNote(pitchInfo,pitchDetectionResult,audioEvent);
            }
        }catch (Exception exception)
        {
            // Any failure is printed and swallowed, so successors receive nothing for that frame.
            exception.printStackTrace();
        }
    }

    @Override
    public void processingFinished(boolean cancelled) throws ViolinException{
        // A ViolinException from one successor stops notification of the later ones.
        for (VPitchEvent handler:successors) {
            handler.processingFinished(cancelled);
        }
    }

    /**
     * Removes values outside the inclusive range [minimum, maximum] from the list in place.
     */
    private static void bandwithFilter(List<Double> numbers, double minimum, double maximum) {
        Iterator<Double> iterator = numbers.iterator();
        while (iterator.hasNext()) {
            double number = iterator.next();
            if (number < minimum || maximum < number) {
                iterator.remove();
            }
        }
    }

    private static Double getMedian(List<Double> numbers) {
        if (numbers == null || numbers.size() == 0) {
            throw new AssertionError("Mean of an empty list is undefined");
        }

        // Sorting a copy keeps the queue in arrival order, which the sliding window relies on.
        List<Double> sortedList = new ArrayList<Double>(numbers);
        // For size 4, index 2 picks the upper of the two middle values.
        int middle = sortedList.size() / 2; // We need the upper middle

        Collections.sort(sortedList);
        return sortedList.get(middle);
    }

    /**
     * Returns a running mean of every amplitude passed in so far, not a median.
     */
    private double getMedianAmplitude(double amplitude)
    {
        totalAmplitude+=amplitude;
        numAmplitudes++;
        return totalAmplitude/numAmplitudes;
    }

    public boolean isEnableMedianProbability() {
        return enableMedianProbability;
    }

    public void setEnableMedianProbability(boolean enableMedianProbability) {
        this.enableMedianProbability = enableMedianProbability;
    }
}
