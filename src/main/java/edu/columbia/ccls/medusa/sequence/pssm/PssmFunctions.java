package edu.columbia.ccls.medusa.sequence.pssm;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.Matrix2;
import cern.jet.math.Functions;

public class PssmFunctions {
	protected DistanceMetric distancePolicy;
	protected int maxPssmLength;
	protected DoubleMatrix2D bgroundProbability;
	protected static DoubleFactory2D matrixFactory = DoubleFactory2D.dense;
	protected ScorePssm scorer;
	
	public PssmFunctions(DoubleMatrix2D bgroundProbability, int maxPssmLength, ScorePssm scorer) {
		this.bgroundProbability = bgroundProbability;
		this.maxPssmLength = maxPssmLength;
		this.distancePolicy = new JensenShannonDivergence (bgroundProbability, maxPssmLength); 
		this.scorer = scorer;
	}
	
	/**
	 * Generates an "approximate" PSSM as a string holding, for each column, the letter (A, C, G or T)
	 * with the highest probability.  Ties go to the earlier letter.
	 */
	public static String approxPssm(double[][] values) {
		StringBuffer result = new StringBuffer();
		Matrix2 pssm = new Matrix2(values);
		
		for (int e=0; e<pssm.columns(); e++) {
			String dna = "A";
			double currentHigh = pssm.getQuick(0, e);
			
			if(pssm.getQuick(1, e) > currentHigh) {
				currentHigh = pssm.getQuick(1, e);
				dna = "C";
			}
			
			if(pssm.getQuick(2, e) > currentHigh) {
				currentHigh = pssm.getQuick(2, e);
				dna = "G";
			}
			
			if(pssm.getQuick(3, e) > currentHigh) {
				currentHigh = pssm.getQuick(3, e);
				dna = "T";
			}
			result.append(dna);
		}
		return result.toString();
	}
	

	/**
	 * Weighted addition of two PSSMs.  When overlap is set, the PSSMs are first aligned using the
	 * distance metric and padded with the reference background; otherwise they are added column by column.
	 */
	public Matrix2 addPssms(Matrix2 a, Matrix2 b, double aWeight, double bWeight, DoubleMatrix2D reference, boolean overlap) {
		double weightSum = aWeight + bWeight;
		double aPrior = aWeight/weightSum;
		double bPrior = bWeight/weightSum;
		// Weighted addition, effectively:
		// a = (a * aPrior) + (b * bPrior)
		Matrix2 returnMatrix = null;
		
		
		if(overlap) // PSSMs were aligned
		{
			double[] distances  = getDistance(a, b, aPrior, bPrior);
			int rS = (int) distances[1];	
			int rE = (int) distances[2];
			int rL = (int) distances[3];
			int rR = (int) distances[4];
			int strand = (int) distances[5];

			DoubleMatrix2D refTM = reference.viewDice();

			DoubleMatrix2D fillerFront = matrixFactory.make(1, rS, 1.0);
			DoubleMatrix2D fillerBack = matrixFactory.make(1, rE, 1.0);
			DoubleMatrix2D topLeftFill = matrixFactory.make(1, rL, 1.0);
			DoubleMatrix2D topRightFill = matrixFactory.make(1, rR, 1.0);

			// Best match was on the reverse strand: reverse complement b
			if(strand==2) {
				b = (Matrix2) b.viewRowFlip().viewColumnFlip().copy();
			}

			// Background columns used to pad both PSSMs to the same alignment
			DoubleMatrix2D prod1 = refTM.zMult(fillerFront, null);
			DoubleMatrix2D prod2 = refTM.zMult(topLeftFill, null);
			DoubleMatrix2D prod3 = refTM.zMult(fillerBack, null);
			DoubleMatrix2D prod4 = refTM.zMult(topRightFill, null);
			
			prod1 = matrixFactory.appendColumns(prod1, a);
			prod1 = matrixFactory.appendColumns(prod1, prod2);
			prod3 = matrixFactory.appendColumns(prod3, b);
			prod3 = matrixFactory.appendColumns(prod3, prod4);

			prod1.assign(Functions.mult(aPrior));
			prod3.assign(Functions.mult(bPrior));
			
			returnMatrix = new Matrix2(prod1.assign(prod3, Functions.plus));			
		}
		else // PSSMs were NOT aligned
		{
			a.assign(Functions.mult(aPrior));
			b.assign(Functions.mult(bPrior));
			returnMatrix = new Matrix2(a.assign(b, Functions.plus));
		}
		if (returnMatrix.columns() > maxPssmLength) {
			throw new RuntimeException("Agglomerated PSSM of length " + returnMatrix.columns() + " exceeds maximum PSSM length of " + maxPssmLength);
		}

		return returnMatrix;
	}

	/**
	 * Delegates to the configured distance metric.
	 */
	public double[] getDistance(Matrix2 pssm1, Matrix2 pssm2, double aWeight, double bWeight) {
		return distancePolicy.getDistance(pssm1, pssm2, aWeight, bWeight);
	}
	
	public DoubleMatrix2D getBgroundProbability() {
		return bgroundProbability;
	}

	
	public void setBgroundProbability(DoubleMatrix2D bgroundProbability) {
		this.bgroundProbability = bgroundProbability;
		distancePolicy.setBgroundPercents(bgroundProbability);
	}

	public int getMaxPssmLength() {
		return maxPssmLength;
	}

	public void setMaxPssmLength(int maxPssmLength) {
		this.maxPssmLength = maxPssmLength;
		distancePolicy.setMaxPssmLength(maxPssmLength);
	}
	public ScorePssm getScorer() {
		return scorer;
	}
	public void setScorer(ScorePssm scorer) {
		this.scorer = scorer;
	}
}
