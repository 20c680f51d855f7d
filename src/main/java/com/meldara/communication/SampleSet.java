/*
 * Groups Sample objects into four separate lists that can be emptied together or cloned deeply, so
 * a cloned set shares no list and no Sample with its source.
 */
package com.meldara.communication;

import java.io.Serializable;
import java.util.ArrayList;

class SampleSet implements Serializable, Cloneable {
    public ArrayList<Sample> firstSamples = new ArrayList();
    public ArrayList<Sample> secondSamples = new ArrayList();
    public ArrayList<Sample> thirdSamples = new ArrayList();
    public ArrayList<Sample> fourthSamples = new ArrayList();
    public SampleSet() {
    }
    public final void clearAll() {
        this.firstSamples.clear();
        this.secondSamples.clear();
        this.thirdSamples.clear();
        this.fourthSamples.clear();
    }
    /**
     * Builds four new lists and fills each with copy() of every Sample, in the same order, so
     * later edits to the clone's samples leave the source unchanged; a null element in any list
     * makes sample.copy() throw NullPointerException.
     */
    public Object clone() {
        ArrayList firstCopies = new ArrayList();
        ArrayList secondCopies = new ArrayList();
        ArrayList thirdCopies = new ArrayList();
        ArrayList fourthCopies = new ArrayList();
        this.firstSamples.forEach((sample) -> {
            firstCopies.add(sample.copy());
        });
        this.secondSamples.forEach((sample) -> {
            secondCopies.add(sample.copy());
        });
        this.thirdSamples.forEach((sample) -> {
            thirdCopies.add(sample.copy());
        });
        this.fourthSamples.forEach((sample) -> {
            fourthCopies.add(sample.copy());
        });
        // The fresh empty lists of the new set are replaced by the filled copies.
        SampleSet copy = new SampleSet();
        copy.thirdSamples = thirdCopies;
        copy.firstSamples = firstCopies;
        copy.secondSamples = secondCopies;
        copy.fourthSamples = fourthCopies;
        return copy;
    }
}
