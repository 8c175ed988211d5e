package edu.columbia.ccls.medusa;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.Matrix2;

import edu.columbia.ccls.medusa.boosting.Rule;
import edu.columbia.ccls.medusa.sequence.FeatureReader;
import edu.columbia.ccls.utilities.MatrixUtils;

import java.util.ArrayList;

/**
 * A run's state: its configuration, the scanned features, the rules learned so far and what the
 * caller sets of scores and matrices.
 */
public class Medusa {

    protected MedusaConfiguration configuration;
    protected ArrayList<Rule> rules = new ArrayList<Rule>();
    /** a row per motif, a column per gene */
    protected Matrix2 motifs;
    /** a row per motif, column 0 the feature's value */
    protected double[][] featureList;
    /** 1 x 4, A C G T */
    protected DoubleMatrix2D bgroundProbability;
    protected DoubleMatrix2D scores;
    protected DoubleMatrix2D testMatrix;
    protected DoubleMatrix2D trainMatrix;
    protected int iterationNumber;

    /**
     * @param features a reader whose features are scanned, with its background counts
     */
    public Medusa(MedusaConfiguration configuration, FeatureReader features) {
        this.configuration = configuration;
        QuickBitMatrix bits = features.getFeatureMatrix();
        motifs = new Matrix2(bits.rows(), bits.columns());
        for (int i = 0; i < bits.rows(); i++) {
            for (int j = 0; j < bits.columns(); j++) {
                motifs.setQuick(i, j, bits.get(i, j) ? 1 : 0);
            }
        }
        featureList = features.getFeatures().toArray();
        bgroundProbability = MatrixUtils.normalize(new Matrix2(new double[][] {features.getPbg()}));
    }

    public MedusaConfiguration getConfiguration() {
        return configuration;
    }

    public ArrayList<Rule> getRules() {
        return rules;
    }

    public Matrix2 getMotifs() {
        return motifs;
    }

    public double[][] getFeatureList() {
        return featureList;
    }

    public DoubleMatrix2D getBgroundProbability() {
        return bgroundProbability;
    }

    public DoubleMatrix2D getScores() {
        return scores;
    }

    public void setScores(DoubleMatrix2D scores) {
        this.scores = scores;
    }

    public DoubleMatrix2D getTestMatrix() {
        return testMatrix;
    }

    public void setTestMatrix(DoubleMatrix2D testMatrix) {
        this.testMatrix = testMatrix;
    }

    public DoubleMatrix2D getTrainMatrix() {
        return trainMatrix;
    }

    public void setTrainMatrix(DoubleMatrix2D trainMatrix) {
        this.trainMatrix = trainMatrix;
    }

    public int getIterationNumber() {
        return iterationNumber;
    }

    public void setIterationNumber(int iterationNumber) {
        this.iterationNumber = iterationNumber;
    }
}
