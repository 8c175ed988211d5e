/*
 * Feature source that reads the presence/absence bit matrix from a file and labels every row as a
 * generic feature. scanFeatures, or the inherited loadFeatures, must run before the getters, which
 * throw instead of returning null.
 */
package edu.columbia.ccls.medusa.sequence;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.matrix.impl.Matrix2;

import edu.columbia.ccls.medusa.io.MedusaReader;

public class FileFeatureReader extends FeatureReader implements FeatureScannable {

    /**
     * Path passed to MedusaReader; the no-argument constructor leaves it null.
     */
    protected String fileLoc;

    public FileFeatureReader() {
    }

    public FileFeatureReader(String fl) {
        fileLoc = fl;
    }

    /**
     * Load in the features from a file
     */
    @Override
    public void scanFeatures() {
        features = new MedusaReader().readBitMatrix(fileLoc);
        // One description row per bit-matrix row: for 3 rows, column ML_INTERNAL gets 1, 2, 3,
        // ML_SOURCE gets SOURCE_GENERIC (3) and ML_TYPE gets MT_GENERIC (6).
        featureList = new Matrix2(features.rows(), FEATURE_COLUMNS);
        // column 0 holds a 1-based feature id
        for (int i = 0; i < featureList.rows(); i++) {
            featureList.setQuick(i, 0, i + 1);
            featureList.setQuick(i, ML_SOURCE, Feature.SOURCE_GENERIC);
            featureList.setQuick(i, ML_TYPE, Feature.MT_GENERIC);
        }
    }

    /** {@inheritDoc} */
    @Override
    public QuickBitMatrix getFeatureMatrix() {
        if (features == null) {
            throw new RuntimeException("Must call scanFeatures first.");
        }
        return features;
    }

    /** {@inheritDoc} */
    @Override
    public Matrix2 getFeatures() {
        if (featureList == null) {
            throw new RuntimeException("Must call scanFeatures first.");
        }
        return featureList;
    }

    /** {@inheritDoc} */
    @Override
    public int getSourceType() {
        return Feature.SOURCE_GENERIC;
    }

    /** {@inheritDoc} */
    @Override
    public String getSourceName() {
        return "FileFeatureReader";
    }

    /** {@inheritDoc} */
    @Override
    public String getSourceDescription() {
        return "Reads features from a text file.";
    }

}
