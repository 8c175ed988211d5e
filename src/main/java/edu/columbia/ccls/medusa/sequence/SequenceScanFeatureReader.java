package edu.columbia.ccls.medusa.sequence;

import cern.colt.list.DoubleArrayList;
import cern.colt.map.OpenDoubleIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import edu.columbia.ccls.medusa.MedusaConfiguration;
import edu.columbia.ccls.utilities.ArrayUtils;

import java.util.HashMap;

/**
 * The base of feature readers that scan one sequence file of the configuration. Sequences are
 * coded as the digits 1-4 for A, C, G, T.
 */
public abstract class SequenceScanFeatureReader extends FeatureReader implements FeatureScannable {

    /** the sequence file scanned */
    protected String fastaFileName;
    /** sequences are cut to this length when it is above 0 */
    protected int maxSeqLen;
    /** 1-based first and last position kept of each sequence, 0 for no cut */
    protected int lBound;
    protected int uBound;
    /** gene names; their order is the column order of the features */
    protected String[] validGeneNames;
    /** gene name to its index in validGeneNames */
    protected HashMap<String, Integer> validNames;
    /** per gene index, the OpenIntIntHashMap of feature index to count */
    protected OpenIntObjectHashMap fastaToMotifCount;
    /** motif codes in the order seen */
    protected DoubleArrayList motifVal;
    /** feature code to feature row; the map the caller hands in */
    protected OpenDoubleIntHashMap motifValToIdx;

    /**
     * @param uniqueFF index of the sequence file of the configuration to scan
     * @param vectorCode filled with feature code to feature row
     */
    public SequenceScanFeatureReader(MedusaConfiguration config, int uniqueFF, OpenDoubleIntHashMap vectorCode) {
        fastaFileName = config.getSequenceFiles()[uniqueFF];
        maxSeqLen = config.getMaxSeqLen();
        lBound = config.getLBound()[uniqueFF];
        uBound = config.getUBound()[uniqueFF];
        validGeneNames = config.getTargets_names();
        validNames = ArrayUtils.getStringIndexHash(validGeneNames);
        fastaToMotifCount = new OpenIntObjectHashMap();
        motifVal = new DoubleArrayList();
        motifValToIdx = vectorCode;
        pbgCounts = new double[4];
    }

    /**
     * Counts each base of a coded sequence into the background counts (A, C, G, T).
     */
    protected void addBackground(String seq) {
        for (int i = 0; i < seq.length(); i++) {
            pbgCounts[seq.charAt(i) - '1']++;
        }
    }

    /**
     * @return the coded reverse complement of a coded k-mer, parsed as the k-mer's key is
     */
    protected double revComp(String kmer) {
        StringBuilder rc = new StringBuilder();
        for (int i = kmer.length() - 1; i >= 0; i--) {
            rc.append((char) ('5' - kmer.charAt(i) + '0'));
        }
        return Double.parseDouble(rc.toString());
    }
}
