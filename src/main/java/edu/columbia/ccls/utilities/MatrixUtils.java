/*
 * Matrix helpers built on Colt types: a shape comparison, ranking the entries of a vector by
 * value, and scaling entries in place so that they sum to one.
 */
package edu.columbia.ccls.utilities;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.doublealgo.Sorting;
import cern.jet.math.Functions;

public class MatrixUtils 
{
	protected static Functions fncs = Functions.functions;
	
	public static boolean sameShape(DoubleMatrix2D a, DoubleMatrix2D b)
	{
		return a.rows() == b.rows() && a.columns() == b.columns();
	}
	
	public static int[] getSortedIndices(DoubleMatrix1D vals, int limit)
	{
		if(limit > vals.size())
		{
			throw new IllegalArgumentException("Trying to return more values than exist in the matrix");
		}
		
		int[] ret = new int[limit];
		
		// Column 0 holds the values and column 1 their original positions, so sorting rows by
		// column 0 carries each index along; the first limit rows hold the smallest values, so
		// {0.3,0.1,0.2} gives {1,2,0}.
		DoubleMatrix2D sort = vals.like2D(vals.size(), 2);
		
		sort.viewColumn(0).assign(vals);
		sort.viewColumn(1).assign(ArrayUtils.ripDoubleArray(0.0, vals.size()));
		
		sort = Sorting.quickSort.sort(sort, 0);
		
		for(int i = 0; i < ret.length; i++)
		{
			ret[i] = (int)sort.getQuick(i, 1);
		}
		
		return ret;
	}
	
	public static int[] getSortedIndices(DoubleMatrix1D vals)
	{
		return getSortedIndices(vals, vals.size());
	}
	
	public static DoubleMatrix2D normalize(DoubleMatrix2D mat)
	{
		mat.assign(MatrixUtils.fncs.div(mat.zSum()));
		
		return mat;
	}
	
	public static DoubleMatrix1D normalize(DoubleMatrix1D vec)
	{
		vec.assign(MatrixUtils.fncs.div(vec.zSum()));
		
		return vec;
	}
}
