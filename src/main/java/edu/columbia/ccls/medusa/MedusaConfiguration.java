package edu.columbia.ccls.medusa;

import cern.colt.matrix.impl.Matrix2;

/**
 * The settings of a run. Settings given per sequence file are arrays with one entry per file;
 * the defaults are for one file.
 */
public class MedusaConfiguration {

    /** FASTA files of the target sequences */
    protected String[] sequenceFiles;
    /** sequences are cut to this length when it is above 0 */
    protected int maxSeqLen;
    /** 1-based first and last position kept of each sequence, 0 for no cut */
    protected int[] lBound = {0};
    protected int[] uBound = {0};
    protected int[] minKmer = {3};
    protected int[] maxKmer = {7};
    protected int[] minDimer = {3};
    protected int[] maxDimer = {4};
    protected boolean[] findDimers = {false};
    protected int[] dimersMaxgap = {0};
    /** a motif and its reverse complement count as one */
    protected boolean RCSameAsOriginal;
    protected String[] targets_names;
    protected String[] regulatorNames;
    /** regulator expression, a row per regulator and a column per experiment */
    protected Matrix2 pexp;
    /** target expression, a row per target and a column per experiment */
    protected Matrix2 cexp;
    /** "random", "experiments" or "genes" */
    protected String heldoutType;
    protected double heldoutPercent;
    protected int[] heldoutExperiments;
    protected String outputPath;

    public String[] getSequenceFiles() {
        return sequenceFiles;
    }

    public void setSequenceFiles(String[] sequenceFiles) {
        this.sequenceFiles = sequenceFiles;
    }

    public int getMaxSeqLen() {
        return maxSeqLen;
    }

    public void setMaxSeqLen(int maxSeqLen) {
        this.maxSeqLen = maxSeqLen;
    }

    public int[] getLBound() {
        return lBound;
    }

    public void setLBound(int[] lBound) {
        this.lBound = lBound;
    }

    public int[] getUBound() {
        return uBound;
    }

    public void setUBound(int[] uBound) {
        this.uBound = uBound;
    }

    public int[] getMinKmer() {
        return minKmer;
    }

    public void setMinKmer(int[] minKmer) {
        this.minKmer = minKmer;
    }

    public int[] getMaxKmer() {
        return maxKmer;
    }

    public void setMaxKmer(int[] maxKmer) {
        this.maxKmer = maxKmer;
    }

    public int[] getMinDimer() {
        return minDimer;
    }

    public void setMinDimer(int[] minDimer) {
        this.minDimer = minDimer;
    }

    public int[] getMaxDimer() {
        return maxDimer;
    }

    public void setMaxDimer(int[] maxDimer) {
        this.maxDimer = maxDimer;
    }

    public boolean[] isFindDimers() {
        return findDimers;
    }

    public void setFindDimers(boolean[] findDimers) {
        this.findDimers = findDimers;
    }

    public int[] getDimersMaxgap() {
        return dimersMaxgap;
    }

    public void setDimersMaxgap(int[] dimersMaxgap) {
        this.dimersMaxgap = dimersMaxgap;
    }

    public boolean isRCSameAsOriginal() {
        return RCSameAsOriginal;
    }

    public void setRCSameAsOriginal(boolean RCSameAsOriginal) {
        this.RCSameAsOriginal = RCSameAsOriginal;
    }

    public String[] getTargets_names() {
        return targets_names;
    }

    public void setTargets_names(String[] targets_names) {
        this.targets_names = targets_names;
    }

    public String[] getRegulatorNames() {
        return regulatorNames;
    }

    public void setRegulatorNames(String[] regulatorNames) {
        this.regulatorNames = regulatorNames;
    }

    public Matrix2 getPexp() {
        return pexp;
    }

    public void setPexp(Matrix2 pexp) {
        this.pexp = pexp;
    }

    public Matrix2 getCexp() {
        return cexp;
    }

    public void setCexp(Matrix2 cexp) {
        this.cexp = cexp;
    }

    public String getHeldoutType() {
        return heldoutType;
    }

    public void setHeldoutType(String heldoutType) {
        this.heldoutType = heldoutType;
    }

    public double getHeldoutPercent() {
        return heldoutPercent;
    }

    public void setHeldoutPercent(double heldoutPercent) {
        this.heldoutPercent = heldoutPercent;
    }

    public int[] getHeldoutExperiments() {
        return heldoutExperiments;
    }

    public void setHeldoutExperiments(int[] heldoutExperiments) {
        this.heldoutExperiments = heldoutExperiments;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }
}
