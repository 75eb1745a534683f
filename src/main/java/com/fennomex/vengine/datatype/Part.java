/*
 * Holds one part's ordered measure list under a string id, with a limit of 2048 measures that
 * callers check through canAccomodateNewMeasure.
 */
package com.fennomex.vengine.datatype;

import java.util.ArrayList;

public final class Part {
    private String partId = null;

    private int maxMeasuresPerPart;

    private ArrayList<Measure> measures;


    /**
     * An int id becomes a string with a P prefix, so 3 gives "P3".
     */
    public Part(int id)
    {
        init("P"+id, 2048);
    }
    public Part(String partId)
    {
        init(partId, 2048);
    }
    private void init(String partId, int maxMeasuresPerPart)
    {
        this.partId = new String(partId);
        this.maxMeasuresPerPart = maxMeasuresPerPart;
        measures = new ArrayList<Measure>();
    }

    public String getPartId() {
        return partId;
    }
    public int getMaxMeasuresPerPart() {
        return maxMeasuresPerPart;
    }
    public void setMaxMeasuresPerPart(int maxMeasuresPerPart) {
        this.maxMeasuresPerPart = maxMeasuresPerPart;
    }

    public boolean canAccomodateNewMeasure() {
        return (getMaxMeasuresPerPart() > getMeasures().size());
    }

    public ArrayList<Measure> getMeasures()
    {
        return measures;
    }

    /**
     * Throws IndexOutOfBoundsException while no measure has been added.
     */
    public Measure getCurrentMeasure() {
        return measures.get(measures.size() - 1);
    }

    /**
     * Does not check the limit; the new measure's number is the list size plus one, so numbering
     * runs 1, 2, 3 in insertion order.
     */
    public Measure addMeasure(int position)
    {
        int measureSize = measures.size()+1;
        Measure newMeasure = new Measure(position, measureSize);
        measures.add(newMeasure);
        return newMeasure;
    }
}
