package edu.columbia.ccls.medusa.sequence;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.matrix.impl.Matrix2;

/**
 * This is the contract for a feature source. scanFeatures fills the presence bit matrix and a
 * description matrix with one row per feature, and loadFeatures and saveFeatures persist both.
 */
public interface FeatureScannable {

    /*
     *  Scan the features. 
     *
     *  - 1 row per feature
     */
    public void scanFeatures();

    /**
     * @return the feature Matrix
     */
    public abstract QuickBitMatrix getFeatureMatrix();

    /**
     * @return the featureList
     */
    public abstract Matrix2 getFeatures();

    /**
     * @return integer mapping to a FeatureScannable, so we know where the feature came from
     */
    public abstract int getSourceType();

    /**
     * @return human readable name of the FeatureScannable
     */
    public abstract String getSourceName();

    /**
     * @return description of FeatureScannable used for this source
     */
    public abstract String getSourceDescription();

    /**
     * Load pre-existing features
     */
    public abstract void loadFeatures(String filename);
    
    /**
     * Save the current features to a file
     * @param basename Stub for the feature save deliverables
     */
    public abstract void saveFeatures(String basename);

}
