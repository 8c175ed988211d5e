/*
 * Static helpers for int and double arrays: building index maps and evenly spaced sequences, min
 * and max, searching, de-duplicating, set-style difference, intersection and subset tests,
 * shuffling and reversing. Several build on each other: shuffleIndices shuffles a ripIntArray
 * range, diff relies on unique and allIndicesOf, unique relies on indexOf, and intersection and
 * isSupersetOf look values up through createLookupHash. Helpers that return a variable number of
 * results fill a full-length scratch array, then copy out the first count entries. shuffle and
 * reverse change the array passed in and return that same array, while diff works on a clone.
 */
package edu.columbia.ccls.utilities;

import cern.colt.list.AbstractList;
import cern.colt.map.OpenIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/** Class to implement some basic array functionality.
 */

public class ArrayUtils {
	/**
	 * Keys are the trimmed tokens; if two tokens trim to the same string, the later index
	 * overwrites the earlier one.
	 */
	public static HashMap<String, Integer> getIndexStringHash(String[] tokens)
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for(int index = 0; index < tokens.length; index++)
		{
			map.put(tokens[index].trim(), index);
		}
		
		return map;
	}
	/**
	 * Unlike getIndexStringHash, keys are not trimmed, so " a" and "a" are separate keys; a
	 * repeated token keeps its last index.
	 */
	public static HashMap<String, Integer> getStringIndexHash(String[] tokens)
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for(int index = 0; index < tokens.length; index++)
		{
			map.put(tokens[index], index);
		}
		
		return map;
	}
	/**
	 * Only the length of vals is used: the result is a random permutation of 0..length-1, and an
	 * empty input throws from ripIntArray.
	 */
	public static int[] shuffleIndices(int[] vals)
	{
		return shuffle(ripIntArray(vals.length));
	}
	public static int[] shuffleIndices(AbstractList list)
	{
		return shuffle(ripIntArray(list.size()));
	}
	/** Creates ints in increments of increment from start to end.
	 */
	protected static int[] ripIntArray(int start, int end, int increment)
	{
		// Length is (end - start + 1) / increment with integer division, so start 2, end 6,
		// increment 1 gives the five values 2 to 6.
		int[] vals = new int[((end - start + 1) / increment)];
	    int count = 0;
		for(int i = 0; i < vals.length; i++)
		{
			 vals[i] = start + (count++ * increment);
		}
	    
		return vals;
	}
	public static int[] ripIntArray(int start, int number)
	{
		if(number <= 0)
		{
			throw new IllegalArgumentException("Can't rip an array of length <= 0");
		}
		
		// The end passed on is inclusive, so number 3 from start 5 yields {5, 6, 7}.
		return ArrayUtils.ripIntArray(start, start + (number - 1), 1);
	}
	/** Creates an int array with number elements and with values ranging
	 * from 0 to number - 1
	 * @param number
	 * @return The array.
	 */
	public static int[] ripIntArray(int number)
	{
		if(number <= 0)
		{
			throw new IllegalArgumentException("Can't rip an array of length <= 0");
		}
		
		return ArrayUtils.ripIntArray(0, number - 1, 1);
	}
	
	
	protected static double[] ripDoubleArray(double start, double end, double increment)
	{
	    // The ceiling keeps a partial last step, so start 0, end 2, increment 1 gives ceil(3) = 3
	    // values: 0, 1, 2.
	    int size = (int)Math.ceil(((end - start + 1) / increment));
		double[] vals = new double[size];
	    int count = 0;
		for(int i = 0; i < vals.length; i++)
		{
			 vals[i] = start + (count++ * increment);
		}
	    
		return vals;
	}
	public static double[] ripDoubleArray(double start, int number)
	{
		if(number <= 0)
		{
			throw new IllegalArgumentException("Can't rip an array of length <= 0");
		}
		
		// Sized from 0 so that rounding in start + (number - 1) - start adds no value.
		double[] vals = ArrayUtils.ripDoubleArray(0, number - 1, 1);
		for(int i = 0; i < number; i++)
			vals[i] += start;
		return vals;
	}
	public static double[] ripDoubleArray(int n)
	{
		if(n <= 0)
		{
			throw new IllegalArgumentException("Can't rip an array of length <= 0");
		}
		
		return ArrayUtils.ripDoubleArray(0, n);
	}
	/** Returns the minimum value in an array of ints.
	 * @param vals
	 * @return 
	 */
	public static int min(int[] vals)
	{
		if(vals.length == 0)
		{
			throw new IllegalArgumentException("Can't find min of empty array");
		}
		
		// Seeding with the first element lets the loop start at index 1 and gives the right answer
		// when every value is negative.
		int min = vals[0];
		for(int i = 1; i < vals.length; i++)
		{
			if(vals[i] < min)
			{
				min = vals[i];
			}
		}
		
		return min;
	}
	/** Returns the minimum value in an array of doubles.
	 * @param vals
	 * @return 
	 */
	public static double min(double[] vals)
	{
		if(vals.length == 0)
		{
			throw new IllegalArgumentException("Can't find min of empty array");
		}
		
		double min = vals[0];
		for(int i = 1; i < vals.length; i++)
		{
			if(vals[i] < min)
			{
				min = vals[i];
			}
		}
		
		return min;
	}
	/** Returns the maximum value in an array of ints.
	 * @param vals
	 * @return 
	 */
	public static int max(int[] vals)
	{
		if(vals.length == 0)
		{
			throw new IllegalArgumentException("Can't find max of empty array");
		}
		
		int max = vals[0];
		for(int i = 1; i < vals.length; i++)
		{
			if(vals[i] > max)
			{
				max = vals[i];
			}
		}
		
		return max;
	}
	/** Returns the maximum value in an array of doubles.
	 * @param vals
	 * @return 
	 */
	public static double max(double[] vals)
	{
		if(vals.length == 0)
		{
			throw new IllegalArgumentException("Can't find min of empty array");
		}
		
		double max = vals[0];
		for(int i = 1; i < vals.length; i++)
		{
			if(vals[i] > max)
			{
				max = vals[i];
			}
		}
		
		return max;
	}
	/** Returns the indices of non-zero ints in an int array. Indices are returned
	 * in the order they are found in the passed array.
	 * @param vals
	 * @return 
	 */
	public static int[] findNonZeroIndices(int[] vals)
	{
		// The scratch array is sized for the case where every value is non-zero; only the first
		// count slots are copied out.
		int[] tmp = new int[vals.length];
		int count = 0;
		for(int i = 0; i < vals.length; i++)
		{
			if(vals[i] != 0)
			{
				tmp[count++] = i;
			}
		}
		
		int[] ret = new int[count];
		System.arraycopy(tmp, 0, ret, 0, count);
		return ret;
	}
	public static int[] shuffle(int[] vals)
	{
		Random rand = new Random();
		for(int i = 0; i < vals.length; i++)
		{
			// The partner is drawn from the unsettled tail i..length-1, so each position is fixed
			// once (Fisher–Yates) and the array is permuted in place.
			int tmpIndex = i + rand.nextInt(vals.length - i);
			int tmp = vals[i];
			vals[i] = vals[tmpIndex];
			vals[tmpIndex] = tmp;
		}
		
		return vals;
	}
	/**
	 * Removes every occurrence of each value in diff from vals and keeps the rest in their
	 * original order, so vals {3,1,3,2} minus {3} gives {1,2}.
	 */
	public static int[] diff(int[] vals, int[] diff)
	{
		int[] delta = vals.clone();
		
		// With an empty diff, or when no value of diff occurs in vals, the result is a separate
		// clone of vals.
		if(diff.length > 0)
		{
			// De-duplicating diff means each position of vals is collected at most once, which
			// keeps indexCount within the length of allIndices.
			int[] uniqueDiff = ArrayUtils.unique(diff);
			int[] allIndices = new int[vals.length];
			int indexCount = 0;
			for(int val : uniqueDiff)
			{
				int[] tmp = allIndicesOf(val, vals);
				if(tmp.length > 0)
				{
					System.arraycopy(tmp, 0, allIndices, indexCount, tmp.length);
					indexCount += tmp.length;
				}
			}
			
			if(indexCount > 0)
			{
				int[] tmp = new int[indexCount];
				System.arraycopy(allIndices, 0, tmp, 0, indexCount);
				// Sorting puts the collected positions in ascending order, so the merge below can
				// walk them in step with i.
				Arrays.sort(tmp);
				int count = 0;
				delta = new int[vals.length - tmp.length];
				if(delta.length > 0)
				{
					int index = 0;
					int i;
					// In the {3,1,3,2} example, skipping positions {0,2} puts 1 into delta, and
					// the loop stops at i = 3 once every skipped position has been used.
					for(i = 0; i < vals.length && index < tmp.length; i++)
					{
						if(tmp[index] == i)
						{
							index++;
						}
						else
						{
							delta[count++] = vals[i];
						}
					}
					// Everything after the last removed position is copied in one block; in the
					// example this appends 2.
					if(i < vals.length)
					{
						int len = vals.length - i;
						System.arraycopy(vals, i, delta, count, len);
					}
				}
			}
		}
		
		return delta;
	}
	
	public static int indexOf(int val, int[] vals)
	{
		// The value -1 means no match, and the break makes the result the first match.
		int index = -1;

		for(int i = 0; i < vals.length; i++)
		{
			if(vals[i] == val)
			{
				index = i;

				break;
			}
		}

		return index;
	}
	public static int indexOf(String val, String[] vals, boolean caseSensitive)
	{
		int index = 0;
		
		if(!caseSensitive)
		{
			// In case-insensitive mode both sides are lowercased with the default locale before
			// comparing.
			val = val.toLowerCase();
		}

		for(; index < vals.length; index++)
		{
			String tmp = caseSensitive ? vals[index] : vals[index].toLowerCase();
			
			if(val.equals(tmp))
			{
				break;
			}
		}
		
		// Running off the end leaves index equal to the length, which is turned into -1.
		if(index == vals.length)
		{
			index = -1;
		}

		return index;
	}
	public static int indexOf(String val, String[] vals)
	{
		return indexOf(val, vals, true);
	}
	public static int indexOfI(String val, String[] vals)
	{
		return indexOf(val, vals, false);
	}
	public static int[] unique(int[] vals)
	{
		if(vals.length == 0)
		{
			return new int[0];
		}
		
		int[] tmp = new int[vals.length];
		int count = 0;
		for(int i = 0; i < vals.length; i++)
		{
			// A value is kept only at its first position, so the order of first appearance is
			// preserved; each check rescans from the start, which makes this quadratic.
			if(ArrayUtils.indexOf(vals[i], vals) == i)
			{
				tmp[count++] = vals[i];
			}
		}
		
		int[] ret = new int[count];
		System.arraycopy(tmp, 0, ret, 0, count);
		return ret;
	}
	public static int[] allIndicesOf(int val, int[] vals)
	{		
		int[] tmp = new int[vals.length];
		int count = 0;
		
		for(int i = 0; i < vals.length; i++)
		{
			if(vals[i] == val)
			{
				tmp[count++] = i;
			}
		}
		
		int[] ret = new int[count];
		if(count > 0)
		{
			System.arraycopy(tmp, 0, ret, 0, count);			
		}
		
		return ret;
	}
	
	public static boolean isIncreasing(int[] vals)
	{
		// vals[0] is read without a check, so an empty array throws
		// ArrayIndexOutOfBoundsException; equal neighbours still count as increasing.
		int tmp = vals[0];
		boolean ret = true;
				
		for(int i = 1; i < vals.length; i++)
		{
			if(vals[i] >= tmp)
			{
				tmp = vals[i];
			}
			else
			{
				ret = false;
				break;
			}
		}
		
		return ret;
	}
	public static boolean isDecreasing(int[] vals)
	{
		// The test is not strict, so {3,3,1} counts as decreasing; this also needs a non-empty
		// array.
		int tmp = vals[0];
		boolean ret = true;
				
		for(int i = 1; i < vals.length; i++)
		{
			if(tmp >= vals[i])
			{
				tmp = vals[i];
			}
			else
			{
				ret = false;
				break;
			}
		}
		
		return ret;
	}
	
	public static int[] reverse(int[] arr)
	{
		int tmp = arr.length - 1;
		// Swaps pairs from both ends toward the middle; with an odd length the centre element
		// stays where it is.
		for(int i = 0; i < tmp; i++, tmp--)
		{
			int t = arr[i];
			arr[i] = arr[tmp];
			arr[tmp] = t;
		}
		
		return arr;
	}
	public static int[] intersection(int[] arr1, int[] arr2)
	{
		int index = 0;
		int[] array1;
		int[] array2;
		// The shorter array is hashed and the longer one scanned (arr1 is scanned when the lengths
		// are equal), so the result follows the scanned array's order and keeps its duplicates;
		// {2,5} and {5,1,5} give {5,5}.
		if(arr1.length < arr2.length)
		{
			array1 = arr1;
			array2 = arr2;
		}
		else
		{
			array1 = arr2;
			array2 = arr1;
		}

		OpenIntIntHashMap hash = ArrayUtils.createLookupHash(array1);
		int[] 	tmp1 = new int[array2.length]; 

		for(int i = 0; i < array2.length; i++)
		{
			int val = array2[i];

			if(hash.containsKey(val))
			{
				tmp1[index++] = array2[i];
			}
		}

		int[] ret = new int[index];

		System.arraycopy(tmp1, 0, ret, 0, index);

		return ret;
	}
	
	public static OpenIntIntHashMap createLookupHash(int[] a)
	{
		OpenIntIntHashMap hash = new OpenIntIntHashMap(a.length);

		// Walking backwards means that for a repeated value the smallest index is stored last and
		// wins, so {5,5} maps 5 to 0.
		for(int j = a.length; --j >= 0;) 
		{
			hash.put(a[j], j);          
		}
		
		return hash;
	}
	
	public static int[] toArray(ArrayList<Integer> list)
	{
		int[] arr = new int[list.size()];
		for(int i = 0; i < arr.length; i++)
		{
			// Auto-unboxing throws NullPointerException if the list holds a null element.
			arr[i] = list.get(i);
		}
		
		return arr;	
	}
	
	public static boolean areEqual(int[] arr1, int[] arr2)
	{
		boolean ret = true;
		// Arrays of different lengths are unequal, and no elements are compared.
		if(arr1.length == arr2.length)
		{		
			for(int i = 0; i < arr1.length; i++)
			{
				if(arr1[i] != arr2[i]) 
				{
					ret = false;
					break;
					
				}
			}
		}
		else
		{
			ret = false;
		}
		
		return ret;
	}
	
	public static boolean isSupersetOf(int[] potentialSuperset, int[] subset)
	{
		boolean ret = true;
		OpenIntIntHashMap hash = ArrayUtils.createLookupHash(potentialSuperset);
		
		// An empty subset leaves ret true; a value repeated in subset needs only one match in the
		// superset.
		for(int i : subset)
		{
			if(!hash.containsKey(i))
			{
				ret = false;
				break;
			}
		}
		
		return ret;
	}
	
	public static boolean isSubsetOf(int[] potentialSubset, int[] superset)
	{
		return isSupersetOf(superset, potentialSubset);
	}
}
