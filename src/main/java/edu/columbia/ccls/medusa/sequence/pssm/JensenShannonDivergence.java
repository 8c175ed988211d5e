package edu.columbia.ccls.medusa.sequence.pssm;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleFactory3D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.DoubleMatrix3D;
import cern.colt.matrix.impl.Matrix2;
import cern.jet.math.Functions;

/**
 * Jensen-Shannon divergence between two PSSMs, evaluated over every alignment of the second PSSM
 * against the first one padded with background letter frequencies.
 */
public class JensenShannonDivergence implements DistanceMetric {
	protected static DoubleFactory2D matrixFactory = DoubleFactory2D.dense; 
	protected DoubleMatrix2D bgroundPercents;
	protected int maxPssmLength;

	public JensenShannonDivergence(DoubleMatrix2D bgroundPercents, int maxPssmLength) {
		this.bgroundPercents = bgroundPercents;
		this.maxPssmLength = maxPssmLength;
	}
	public JensenShannonDivergence(double[] percents, int maxLength) {
		this.bgroundPercents = matrixFactory.make(percents, 1); 
		this.maxPssmLength = maxLength;
	}

	/**
	 * Convenience method.  Converts arrays to matrices and calls the "standard" method
	 */
	public double[] getDistance(double[][] pssm1, double[][] pssm2){

		return getDistance(new Matrix2(pssm1), new Matrix2(pssm2), 1, 1);
	}

	/**
	 * Slides pssm2 along pssm1 (padded with background frequencies) on both strands and returns
	 * {divergence, start, stop, leftDiff, rightDiff, strand} for the best alignment,
	 * where strand is 1 for forward and 2 for reverse complement.
	 */
	public double[] getDistance(Matrix2 pssm1, Matrix2 pssm2, double aWeight, double bWeight) {
		int letterCount = 4;  // FIXME: Generalize
		int pssm2Length = pssm2.columns();
		int rawPssm1Length = pssm1.columns();
		int flankingLength = maxPssmLength - rawPssm1Length;
		int paddedPssmLength = 2*flankingLength + rawPssm1Length;
		int slotCount = paddedPssmLength - pssm2Length + 1;
		int leftFlank = flankingLength;
		int rightFlank = flankingLength;
		double jsdmWeight = 1;
		double jsdmNormalization = aWeight + bWeight;
		double aPrior = (aWeight/jsdmWeight)/jsdmNormalization;
		double bPrior = (bWeight/jsdmWeight)/jsdmNormalization;
		double epsilon = Math.pow(10, -30);
		//[a,p,s] = Reference mapped onto a sequence track
		DoubleMatrix3D rFp = DoubleFactory3D.dense.make(letterCount, slotCount, paddedPssmLength);
		DoubleMatrix3D rFpA = rFp.copy();
		DoubleMatrix3D rRpA = rFp.copy();

		//Generate mappings from the PSSM2 indices onto the padded PSSM1
		int[][] cycleIdx = createCycleIndex(pssm2Length, slotCount);

		for (int a=0; a<letterCount; a++) {
			//Calculate the relative frequency of each nucleotide (a) for each sliding window (p)

			//		Background letter frequency
			double bgpar = bgroundPercents.get(0,a);

			//		Pad both sides of PSSM1 with the background letter frequency
			int c=0;
			double[][] tempPssm = new double[1][leftFlank +pssm1.columns() +rightFlank];
			for(int i=0; i<leftFlank; i++) {
				tempPssm[0][c] = bgpar;
				c++;
			}
			for(int i=0; i<pssm1.columns(); i++) {
				tempPssm[0][c] = pssm1.getQuick(a, i);
				c++;
			}
			for(int i=0; i<leftFlank; i++) {
				tempPssm[0][c] = bgpar;
				c++;
			}

			Matrix2 tempPssmTM = new Matrix2(tempPssm);
			Matrix2 tempOnesPssmTM = new Matrix2(slotCount, 1, 1.0);  // Column vector of ones.
			// Each row of the product is the padded PSSM1 row: [ at, at,..., at, at]
			Matrix2 arM = tempOnesPssmTM.zMult(tempPssmTM, null);

			//Reference - Reverse, complement
			Matrix2 tempA = pssm2.getRow(a);
			Matrix2 tempB = (Matrix2) pssm2.getRow(letterCount -a-1).viewColumnFlip().copy();
			Matrix2 t = new Matrix2(slotCount, paddedPssmLength, bgpar);

			// Place the forward PSSM2 row into every sliding position via cycleIdx
			double[] tv = t.getColon();
			for(int i=0; i<cycleIdx[0].length; i++){
				tv[cycleIdx[0][i]] = tempA.getQuick(0, cycleIdx[1][i]);
			}
			t.setColon(tv);
			
			rFp.viewSlice(a).assign(arM);
			//puts the references a into a SlidingPM z = a[1p], R'=max(R,z,[],1);
			rFpA.viewSlice(a).assign(t);

			// Same placement for the reverse complement row
			tv = t.getColon();
			for(int i=0; i<cycleIdx[0].length; i++){
				tv[cycleIdx[0][i]] = tempB.getQuick(0, cycleIdx[1][i]);
			}
			t.setColon(tv);
			rRpA.viewSlice(a).assign(t);
		}

		DoubleMatrix3D rapF = rFp.copy().assign(Functions.mult(aPrior));
		rapF.assign(rFpA.copy().assign(Functions.mult(bPrior)), Functions.plus);

		Matrix2 rS = buildJSSum(rapF, rFp, rFpA, aPrior, bPrior, epsilon);

		DoubleMatrix3D rapR = rFp.copy().assign(Functions.mult(aPrior));
		rapR.assign(rRpA.copy().assign(Functions.mult(bPrior)), Functions.plus);

		Matrix2 rSR = buildJSSum(rapR, rFp, rRpA, aPrior, bPrior, epsilon);

		int optFs =  rS.sortedColIdx(0, 1)[0];
		int optRs =  rSR.sortedColIdx(0, 1)[0];

		double optF = rS.get(optFs, 0);
		double optR = rSR.get(optRs, 0);
		if(Double.isNaN(optF)) optF = 0; 
		if(Double.isNaN(optR)) optR = 0;

		double divergence;
		int strand, bestSlot;
		if(optF <= optR) {
			divergence = optF;
			strand = 1;
			bestSlot = optFs;
		}
		else {
			divergence = optR;
			strand = 2;
			bestSlot = optRs;
		}


		int rStart, rStop, rLeftDiff = 0, rRightDiff = 0;
		int i = bestSlot - leftFlank + 1;
		if (i>0){
			rStart = 0;
			rStop = i-1;
		}
		else {
			rStart = 0 - i + 1;
			rStop = 0;
		}


		int i2 = leftFlank + rawPssm1Length - (bestSlot + pssm2Length -1) - 1;
		if(i2 >= 0) {
			rLeftDiff = 0;
			rRightDiff = i2;
		}
		else if(i2 < 0) {
			rLeftDiff = 0 - i2;
			rRightDiff = 0;
		}

		return new double[] {divergence, rStart, rStop, rLeftDiff, rRightDiff, strand};
	}

	/**
	 * Build the sum required for calculating the Jensen-Shannon divergence metric.
	 * The input matrices are not modified.
	 */
	protected Matrix2 buildJSSum(DoubleMatrix3D rapF, DoubleMatrix3D rFp, DoubleMatrix3D rFpA, double aPrior, double bPrior, double epsilon) {
		// epsilon is added before each log to avoid log(0).
		// Calc: -rapF * log(rapF)
		DoubleMatrix3D mix = rapF.copy().assign(Functions.plus(epsilon));
		mix.assign(Functions.log);
		mix.assign(rapF.copy().assign(Functions.mult(-1.0)), Functions.mult);

		// Calc: aPrior * rFp * log(rFp)
		DoubleMatrix3D aTerm = rFp.copy().assign(Functions.plus(epsilon));
		aTerm.assign(Functions.log);
		aTerm.assign(rFp.copy().assign(Functions.mult(aPrior)), Functions.mult);

		// Calc: bPrior * rFpA * log(rFpA)
		DoubleMatrix3D bTerm = rFpA.copy().assign(Functions.plus(epsilon));
		bTerm.assign(Functions.log);
		bTerm.assign(rFpA.copy().assign(Functions.mult(bPrior)), Functions.mult);

		mix.assign(aTerm, Functions.plus);
		mix.assign(bTerm, Functions.plus);

		// FIXME: This may need a flag to determine whether to sum (or multiply) the matrix.		
		// Create an empty matrix of the correct size & sum the values of the mixed 3D matrix using plus.
		Matrix2 rS = new Matrix2(mix.rows(), mix.slices());

		// Aggregate each slice individually.
		for (int i=0; i<mix.slices(); i++) {
			DoubleMatrix1D mixed = new Matrix2(mix.viewSlice(i)).sumRows().viewColumn(0);
			rS.viewColumn(i).assign(mixed);
		}
		// An alignment's divergence is the sum over all letters.
		return rS.sumRows();
	}

	/**
	 * Builds the mapping of PSSM2 columns onto the sliding-window matrix.
	 * Row 0 holds the column-major positions in the (slotCount x maxIndex) matrix,
	 * row 1 the PSSM2 column placed at each of those positions.
	 */
	private int[][] createCycleIndex(int pssm2Length, int slotCount) {
		int maxIndex = slotCount + pssm2Length - 1;

		// Column vector 1..pssm2Length
		Matrix2 cycleA = new Matrix2(pssm2Length, 1);
		cycleA.asc(1.0, 1.0, 1);		

		Matrix2 cycleB = cycleA.zMult(new Matrix2(1, slotCount, 1.0), null);

		Matrix2 col = new Matrix2(1, slotCount);
		col.asc(0.0, 1.0, 2);

		Matrix2 cycleI = new Matrix2(pssm2Length, 1, 1.0).zMult(col, null);
		cycleI.assign(Functions.mult(maxIndex + 1));
		cycleI.assign(cycleA, Functions.plus);

		double[] cbv = cycleB.getColon();
		double[] ciV = cycleI.getColon();
		double[] resultV = new double[maxIndex * slotCount];  // A vector of zeros
		for(int i=0; i<ciV.length; i++)
		{
			resultV[(int) ciV[i]-1] = cbv[i];
		}
		Matrix2 result = new Matrix2(maxIndex, slotCount);
		result.setColon(resultV);
		result = result.transpose();

		resultV = result.getColon();
		int actSize = 0;
		for(int i=0; i<resultV.length; i++)
		{
			if(resultV[i]!=0) {
				actSize++;
			}
		}
		int[][] cycleIdx = new int[2][actSize];
		int i2=0;
		for(int i=0; i<resultV.length; i++)
		{
			if(resultV[i]!=0) {
				cycleIdx[0][i2] = i;
				cycleIdx[1][i2] = (int) resultV[i]-1;
				i2++;
			}
		}
		return cycleIdx;	
	}

	public DoubleMatrix2D getBgroundPercents() {
		return bgroundPercents;
	}

	public void setBgroundPercents(DoubleMatrix2D bgroundPercents) {
		this.bgroundPercents = bgroundPercents;
	}

	public int getMaxPssmLength() {
		return maxPssmLength;
	}

	public void setMaxPssmLength(int maxPssmLength) {
		this.maxPssmLength = maxPssmLength;
	}
}
