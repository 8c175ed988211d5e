/*
 * Declares a contract for comparing two PSSMs under given weights, configured by background letter
 * frequencies and a maximum PSSM length.
 */
package edu.columbia.ccls.medusa.sequence.pssm;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.Matrix2;

public interface DistanceMetric {

	/**
	 * The meaning of each returned array element is set by the implementing class.
	 */
	public double[] getDistance(Matrix2 pssm1, Matrix2 pssm2, double aWeight, double bWeight);
	
	public DoubleMatrix2D getBgroundPercents();
	public void setBgroundPercents(DoubleMatrix2D bgroundPercents);
	public int getMaxPssmLength();
	public void setMaxPssmLength(int maxPssmLength);
}
