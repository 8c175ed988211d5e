package edu.columbia.ccls.io;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility methods to read files
 */
public class DataReader {

    /**
     * Read a set of lines from a text file.  The returned
     * object is a List object encapsulating the lines.
     * Each list item is a string representing a line in the
     * file.  Lines starting with a '#' character are ignored
     * @param fileName The name of the file to read
     * @return the trimmed lines, with any trailing '#' comment removed
     */
    public static List<String> readLines(String fileName) throws IOException {

        FileInputStream fis =  new FileInputStream(fileName);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		List l = new ArrayList();
		try {
			String line = br.readLine();
			while (line != null) {
				line = line.trim();
				// Trimming first lets an indented '#' line count as a comment; blank lines are also
				// dropped.
				if (!line.startsWith("#") && line.length() > 0) {
				    // Everything from the first '#' onward is cut, so a kept value can never contain
				    // '#'. For example, "1 2 # note" becomes "1 2".
				    if (line.indexOf("#") != -1) {
				        int index = line.indexOf("#");
					    line = line.substring(0,index).trim();
				    }
				    l.add(line.trim());
				}
				line = br.readLine();
			}
		} finally {
			br.close();
		}
		return l;
		
	}

	
    /**
     * Create a String array containing the lines of a text file,
     * as returned by readLines.
     */
    public static String[] createStringColumnVector(String fileName) throws IOException, FileFormatException {

        List s = readLines(fileName);
		return (String[]) s.toArray( new String[s.size()]);
		
    }

	/**
	 * Create a DoubleMatrix2D from a white-space delimited file.
	 *
	 * @param fileName path to the data file
	 * @param excludeVal the initial value of every cell; values equal to it
	 * are not set explicitly.
	 * @param addNoise currently ignored.
	 * @param useSparse A flag indicating whether or not to create
	 * a sparse matrix
	 */ 
	public static  DoubleMatrix2D createDoubleMatrix(String fileName, 
		double excludeVal, boolean addNoise, boolean useSparse) 
		throws IOException, FileFormatException {

		int numberOfCols = -1;
		FileInputStream fis =  new FileInputStream(fileName);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		DoubleFactory2D dm2Factory = (useSparse) ? DoubleFactory2D.sparse : DoubleFactory2D.dense; 
		DoubleMatrix2D dm2 = null;
		ArrayList rows = new ArrayList();
		
		try {
			String line = br.readLine();
			while (line != null) {
			    // if the line has no length, skip it
			    if (line.length() == 0) {
			        line = br.readLine();
			        continue;
			    }
			    // The first non-empty line fixes the column count, and every later line must match it.
			    String[] fields = line.split("\\s+");
			    if (numberOfCols == -1)
			    	numberOfCols = fields.length;
			    else if (numberOfCols != fields.length) 
			    	throw new FileFormatException("The number of cols in the matrix is inconsistent!");
			    double[] vals = new double[fields.length];
			    for (int i = 0; i < fields.length; i++) {
			    	// A non-numeric field throws NumberFormatException, not FileFormatException.
			    	vals[i] = Double.parseDouble(fields[i]);
			    }
			    rows.add(vals);
			    line = br.readLine();
			}
		} finally {
			br.close();
		}

		// Every cell starts at excludeVal, so cells holding that value are never set. In a sparse
		// matrix this means they are not stored.
		dm2 = dm2Factory.make(rows.size(),Math.max(numberOfCols, 0),excludeVal);
		Iterator it = rows.iterator();
		int ii = 0;
		while (it.hasNext()) {
		    double[] dvals = (double[]) it.next();
		    for (int i = 0; i < dvals.length; i++) {
			    if (dvals[i] != excludeVal)
			        dm2.set(ii, i, dvals[i]);
		    }
		    ii++;
		}
		return dm2;
    }	
    
    /**
     * excludeVal is an int here and is widened to double for the comparison.
     */
    public static DoubleMatrix2D createDenseDoubleMatrix(String fileName, int excludeVal) throws IOException, FileFormatException {
    
        return createDoubleMatrix(fileName, excludeVal, false, false);
    }
    
    public static DoubleMatrix2D createSparseDoubleMatrix(String fileName, int excludeVal) throws IOException, FileFormatException {
        return createDoubleMatrix(fileName, excludeVal, false, true);
    }

    
    public static QuickBitMatrix createQuickBitMatrix(String fileName) throws IOException, FileFormatException {
        // Zero is both the fill value and the skipped value.
        DoubleMatrix2D dm2 = createDenseDoubleMatrix(fileName, 0);
        return new QuickBitMatrix(dm2);
    }
    

    public static void main (String[] args) throws Exception {
    
    }

}
