/*
 * Base for feature sources that hold a presence/absence bit matrix, a matrix describing each
 * feature, and background counts, and that save all three with Java serialization. saveFeatures
 * writes the bit matrix, the description matrix and the counts in that order. loadFeatures reads
 * them back in the same order through a class filter, so the two orders must stay matched or the
 * casts fail. FileFeatureReader fills the fields in scanFeatures, which does nothing here.
 */
package edu.columbia.ccls.medusa.sequence;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.matrix.impl.Matrix2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class FeatureReader implements FeatureScannable {

    /** Bit Matrix of presence absence features */
    protected QuickBitMatrix features;
    /** Matrix describing features */
    protected Matrix2 featureList = null;
    /** array describing count of iid background events */
    protected double[] pbgCounts;
    /**
     * ML_ values are column indices into featureList and FEATURE_COLUMNS is its width; for example
     * ML_SOURCE selects column 2 of each feature row.
     */
    public static int ML_INTERNAL = 0;
    public static int ML_TYPE = 1;
    public static int ML_SOURCE = 2;
    public static int ML_MASK = 3;
    public static int ML_WINDOWSIZE = 4;
    public static int ML_WINDOWCOUNT = 5;

    public static int FEATURE_COLUMNS = 6;

    /*
     * (non-Javadoc)
     * 
     * @see edu.columbia.ccls.medusa.sequence.FeatureScannable#scanFeatures()
     */
    @Override
    public void scanFeatures() {
    }

    /** {@inheritDoc} */
    @Override
    public QuickBitMatrix getFeatureMatrix() {
        return features;
    }

    /** {@inheritDoc} */
    @Override
    public Matrix2 getFeatures() {
        return featureList;
    }

    /** {@inheritDoc} */
    @Override
    public abstract int getSourceType();

    /** {@inheritDoc} */
    @Override
    public abstract String getSourceName();

    /** {@inheritDoc} */
    @Override
    public abstract String getSourceDescription();

    /**
     * @return the background counts
     */
    public double[] getPbg() {
        return pbgCounts;
    }

    /**
     * Save the current state of this to disk
     * 
     * @param filename file to save the state to
     */
    public void saveFeatures(String filename) {
        // pbgCounts is not checked and may be written as null; the other two must be set or a
        // RuntimeException is thrown.
        if (features != null && featureList != null) {
            try {
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filename));
                oos.writeObject(features);
                oos.writeObject(featureList);
                oos.writeObject(pbgCounts);
                oos.flush();
                oos.close();
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new RuntimeException("Cannot serialize null objects");
        }
    }

    /**
     * Load a current state into this
     */
    public void loadFeatures(String filename) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(filename));
            // The filter is set before the first readObject, so every class in the stream passes
            // through checkFeatureClass.
            ois.setObjectInputFilter(FeatureReader::checkFeatureClass);
            features = (QuickBitMatrix) ois.readObject();
            featureList = (Matrix2) ois.readObject();
            pbgCounts = (double[]) ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Limits the classes read from a feature file to the matrix types and
     * primitive arrays that saveFeatures writes.
     */
    private static ObjectInputFilter.Status checkFeatureClass(ObjectInputFilter.FilterInfo info) {
        Class<?> c = info.serialClass();
        // A null class means the filter is being asked about limits such as depth or reference
        // count, so the decision is left to other filters.
        if (c == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        // Arrays are unwrapped to their element type, so double[] and double[][] pass as primitive
        // and arrays of colt objects pass by package name.
        while (c.isArray()) {
            c = c.getComponentType();
        }
        // Any other class is rejected, which makes readObject throw an InvalidClassException that
        // loadFeatures rethrows as a RuntimeException.
        if (c.isPrimitive() || c.getName().startsWith("cern.colt.")) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

}
