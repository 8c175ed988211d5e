/*
 * Compares doubles within an inclusive absolute tolerance, which defaults to 0.00001.
 */
package edu.columbia.ccls.utilities;

public class Utils 
{
	protected static final double DEFAULT_PRECISION = .00001;
	
	public static boolean aboutEqual(double a, double b, double threshold)
	{
		return Math.abs(a - b) <= threshold;
	}
	
	public static boolean aboutEqual(double a, double b)
	{
		return Utils.aboutEqual(a, b, DEFAULT_PRECISION);
	}
}
