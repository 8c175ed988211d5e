/*
 * Holds one learned rule. The constructor fixes its identity, feature, threshold, regulator and
 * prediction score. Losses, hit matrices and loss weights come later through setters and are only
 * stored and returned. getMotifsAgglomerated is the one derived value, read from the feature.
 */
package edu.columbia.ccls.medusa.boosting;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleMatrix2D;

import edu.columbia.ccls.medusa.sequence.Feature;

import java.io.Serializable;

/**
 * A learned rule: a regulator's state together with a feature, and the genes and experiments it
 * hits. It holds what its creator gives it.
 */
public class Rule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Distinct from parentRuleId, which links a rule to the one it hangs under.
     */
    protected int ruleId;
    /** -1 for a rule under the root */
    protected int parentRuleId;
    /**
     * Source of getMotifsAgglomerated. A null feature makes that method throw.
     */
    protected Feature feature;
    protected double threshold;
    protected String regulatorName;
    protected int regulatorIdx;
    /** 1 for up, otherwise down */
    protected int regulatorValue;
    /**
     * Passed in and only returned; nothing here computes it.
     */
    protected double predictionScore;
    protected double trainingLoss;
    /**
     * Loss values stay 0 until a caller sets them.
     */
    protected double trainLossForIter;
    protected double testLossForIter;
    /**
     * Rows are genes. The setter keeps the reference it is given, so later changes to that matrix
     * show here.
     */
    protected QuickBitMatrix genesHit;
    protected QuickBitMatrix experimentsHit;
    /** a row per motif */
    protected DoubleMatrix2D lossWeights;

    /**
     * Only these eight fields are set here. genesHit, experimentsHit and lossWeights stay null
     * until their setters run.
     */
    public Rule(int ruleId, int parentRuleId, Feature feature, double threshold, String regulatorName,
            int regulatorIdx, int regulatorValue, double predictionScore) {
        this.ruleId = ruleId;
        this.parentRuleId = parentRuleId;
        this.feature = feature;
        this.threshold = threshold;
        this.regulatorName = regulatorName;
        this.regulatorIdx = regulatorIdx;
        this.regulatorValue = regulatorValue;
        this.predictionScore = predictionScore;
    }

    public int getRuleId() {
        return ruleId;
    }

    public int getParentRuleId() {
        return parentRuleId;
    }

    public Feature getFeature() {
        return feature;
    }

    public double getThreshold() {
        return threshold;
    }

    public String getRegulatorName() {
        return regulatorName;
    }

    public int getRegulatorIdx() {
        return regulatorIdx;
    }

    public int getRegulatorValue() {
        return regulatorValue;
    }

    public double getPredictionScore() {
        return predictionScore;
    }

    public double getTrainingLoss() {
        return trainingLoss;
    }

    public void setTrainingLoss(double trainingLoss) {
        this.trainingLoss = trainingLoss;
    }

    public double getTrainLossForIter() {
        return trainLossForIter;
    }

    public void setTrainLossForIter(double trainLossForIter) {
        this.trainLossForIter = trainLossForIter;
    }

    public double getTestLossForIter() {
        return testLossForIter;
    }

    public void setTestLossForIter(double testLossForIter) {
        this.testLossForIter = testLossForIter;
    }

    public QuickBitMatrix getGenesHit() {
        return genesHit;
    }

    /**
     * Stores the given matrix without copying it.
     */
    public void setGenesHit(QuickBitMatrix genesHit) {
        this.genesHit = genesHit;
    }

    public QuickBitMatrix getExperimentsHit() {
        return experimentsHit;
    }

    public void setExperimentsHit(QuickBitMatrix experimentsHit) {
        this.experimentsHit = experimentsHit;
    }

    public DoubleMatrix2D getLossWeights() {
        return lossWeights;
    }

    public void setLossWeights(DoubleMatrix2D lossWeights) {
        this.lossWeights = lossWeights;
    }

    /**
     * @return the indices of the motifs agglomerated into the rule's feature, empty when it is
     * not agglomerated
     */
    public IntArrayList getMotifsAgglomerated() {
        // A feature that is not agglomerated gives an empty list, not null, so callers can loop
        // without a check.
        return new IntArrayList(feature.isAgglomerated() ? feature.getMotifIdxs() : new int[0]);
    }
}
