/*
 * Flat snapshot of a Rule's scores, PSSM, regulator and hit indices, shaped for XML serialization
 * by RuleParser. The empty constructor lets the XML reader create an instance and then fill its
 * fields, while the Rule constructor copies values once when it is built.
 */
package edu.columbia.ccls.medusa.io;

import cern.colt.list.IntArrayList;

import edu.columbia.ccls.medusa.boosting.Rule;

public class SerializedRule {

    protected int id;
    protected int parentId;

    protected double trainingLoss;

    /* copied from rule */
    protected double alpha;
    protected double[][] pssm;
    protected double pssmThreshold;
    protected int[] agglomeratedMotifs;
    protected String regulatorName;
    protected int regulatorIdx;
    protected int regulatorExpression;
    protected int[] experiments;
    protected int[] restrictedExperiments;
    protected int[] genes;
    protected int[] restrictedGenes;

    /**
       Constructor to allow instantiation with an empty serialized class
    */
    public SerializedRule()
    {
    }

    /**
       Constructor that copies the values of the given rule
    */
    public SerializedRule(Rule rule)
    {
        this.id = rule.getRuleId();
        this.parentId = rule.getParentRuleId();
        this.trainingLoss = rule.getTrainingLoss();
        this.alpha = rule.getPredictionScore();
        // This line makes no copy of the array from getPssm, which in Feature returns its own
        // field.
        this.pssm = rule.getFeature().getPssm();
        this.pssmThreshold = rule.getThreshold();
        // An empty array, never null, for a rule that agglomerates nothing.
        this.agglomeratedMotifs = rule.getMotifsAgglomerated().elements();
        this.regulatorName = rule.getRegulatorName();
        this.regulatorExpression = rule.getRegulatorValue();
        this.regulatorIdx = rule.getRegulatorIdx();

        IntArrayList ial1 = new IntArrayList();
        IntArrayList ial2 = new IntArrayList();
        // genes takes the first list that getNonZeros fills and experiments, below, takes the
        // second; both calls fill the same two lists.
        rule.getGenesHit().getNonZeros(ial1, ial2);
        this.genes = ial1.elements();
        rule.getExperimentsHit().getNonZeros(ial1, ial2);
        this.experiments = ial2.elements();
    }



}
