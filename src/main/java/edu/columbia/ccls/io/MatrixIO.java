/*
 * Writes Colt matrices as tab-separated text and reads whitespace-separated numeric text back into
 * a dense DoubleMatrix2D. The writers walk the matrix row by row and emit one text line per row.
 * The reader buffers every parsed row before building the matrix, because the row count is only
 * known once the file ends.
 */
package edu.columbia.ccls.io;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MatrixIO {

    public MatrixIO() { }
    
    /**
     * Delegates to the dense writer, so every cell is written, zeros included.
     */
    public static void write(DoubleMatrix2D dm2, String fileName) throws IOException {
        writeDense(dm2,fileName);
    }
    
    public static void writeDense(DoubleMatrix2D dm2, String fileName) throws IOException {

        FileWriter fr = null;
        // The pattern keeps at most three fraction digits and drops trailing zeros, so 2.50049 is
        // written as 2.5 and 0.0 as 0.
        DecimalFormat df = new DecimalFormat("####0.###");
        fr = new FileWriter(fileName);
        for (int i=0; i < dm2.rows(); i++) {
            for (int j=0; j < dm2.columns(); j++) {
                // Each cell, the last one included, is followed by a tab, so every line ends with
                // a tab before its newline.
                fr.write(df.format(dm2.getQuick(i,j)) + "\t");
            }
            fr.write("\n");
        }
        fr.close();
    }
    
    public static void writeDense(QuickBitMatrix qbm2, String fileName) throws IOException {

        FileWriter fr = null;
        fr = new FileWriter(fileName);
        for (int i=0; i < qbm2.rows(); i++) {
            for (int j=0; j < qbm2.columns(); j++) {
                // A set bit is written as 1 and a clear bit as 0, in the same trailing-tab layout
                // as the double writer.
                if (qbm2.get(i,j)) 
                    fr.write("1\t");
                else 
                    fr.write("0\t");
            }
            fr.write("\n");
        }
        fr.close();
    }
    
    public static void writeSparse() {
    
    }
  
    /**
     * Read a set of vectors, one per line from 
     * a text file.
     *
     * @param filename path to the vector data file
     * @return A DoubleMatrix2D object encapsulating the vectors in a matrix
     */
    public static DoubleMatrix2D readDense(String filename) 
    	throws IOException {

        // The value -1 means no non-empty line has been seen yet. The first such line fixes the
        // column count that every later line must match.
        int numberOfCols = -1;
        FileInputStream fis =  new FileInputStream(filename);
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		DoubleFactory2D dm2Factory = DoubleFactory2D.dense;
		ArrayList rows = new ArrayList();
		DoubleMatrix2D dm2 = null;
		
		try {
			String line = br.readLine();
			while (line != null) {
			    if (line.length() == 0) {
			        line = br.readLine();
			        continue;
			    }
            
				// Fields must begin at the first character of the line. Leading whitespace yields
				// an empty first field, which Double.parseDouble rejects.
				String[] fields = line.split("\\s+");
				// For example, a first row "1 2 3" fixes three columns, and a later row "4 5"
				// throws FileFormatException. The finally block still closes the reader.
				if (numberOfCols == -1)
				    numberOfCols = fields.length;
				else if (numberOfCols != fields.length) 
				    throw new FileFormatException("The number of cols in the matrix is inconsistent!");
		        double[] vals = new double[fields.length];
		        for (int i = 0; i < fields.length; i++) {
					vals[i] = Double.parseDouble(fields[i]);
				}
				rows.add(vals);
				line = br.readLine();
			}
		} finally {
			br.close();
		}
		// now create a DoubleMatrix2D object and populate the matrix
        dm2 = dm2Factory.make(rows.size(),Math.max(numberOfCols, 0));
       	// Math.max turns the untouched -1 of a file with no non-empty lines into 0 columns, giving
       	// a 0x0 matrix and no loop passes.
       	for (int i = 0; i < rows.size(); i++) {
		    dm2.viewRow(i).assign((double[]) rows.get(i));
	    }
	    return dm2;
    }	
    
    
    /**
     * Same delegation as write, paired with writeDense.
     */
    public static DoubleMatrix2D read(String matFile) throws IOException {
        return readDense(matFile);
    }
}
