package edu.columbia.ccls.utilities.io;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Utility class for loading and saving matrices
 */
public class MatrixIO {
	
	public static final String SHAPE_KEY = "shape";
	public static final String TYPE_KEY = "dtype";
	public static final String ZERO_INDEX_KEY = "zero_index";
	public static final String FILE_FORMAT_KEY = "file_format";
	public static final String NUM_NON_ZERO_KEY ="num_non_zero";
	
	/**
	 * Enumeration describing the numeric type of values in a matrix.
	 * The type of all matrix values is Double, but for IO
	 * we provide the option of saving as integer values.
	 */
	public static enum DType {Str, Int, Float};
	
	
	
	/**
	 * Loads a given file as a new Matrix implementation.
	 * The load process infers if the input file is sparse or dense from the file header.
	 * @param inputPath - Path to the input file containing the matrix.
	 * @param factory - Factory object that instantiates the type of matrix desired.  
	 * Defaults to DoubleFactory2D.dense.
	 * @return The loaded matrix instance.
	 * @throws IOException Thrown if there is an error reading the input file.
	 * @throws FileFormatException Thrown if the input file is formatted incorrectly.
	 */
	public static DoubleMatrix2D loadDoubleMatrix2D(String inputPath, DoubleFactory2D factory) throws IOException, FileFormatException{
		return loadDoubleMatrix2D(new File(inputPath), factory);
	}
	
	/**
	 * Loads a given file as a new Matrix implementation.
	 * The load process infers if the input file is sparse or dense from the file header;
	 * @param input - Input file containing the matrix.
	 * @param factory - Factory object that instantiates the type of matrix desired.  
	 * Defaults to DoubleFactory2D.dense.
	 * @return The loaded matrix instance.
	 * @throws IOException Thrown if there is an error reading the input file.
	 * @throws FileFormatException Thrown if the input file is formatted incorrectly.
	 */
	public static DoubleMatrix2D loadDoubleMatrix2D(File input, DoubleFactory2D factory) throws IOException, FileFormatException{
		if(factory == null) factory = DoubleFactory2D.dense;
		HashMap<String, String> fileHeader = null;
	    DoubleMatrix2D rv = null;
	    try{
	    	// A header without file_format is treated as dense.
	    	fileHeader = FileReader.loadFileHeader(input);
	    	 // see if file format is sparse:
		  
		   if("sparse".equals(fileHeader.get(FILE_FORMAT_KEY))){
		    rv = loadMatrix2DFromSparse(input, fileHeader, factory);
		   }else{
			   rv = loadDoubleMatrix2DFromDense(input, fileHeader, factory);
		   }
		 
	    }catch(NoDataHeaderException nodhexc){
	    	//no header, assume dense, infer the size from the data.
	    	rv = loadDoubleMatrix2DFromDense(input, null, factory);
	    }
		
	   
		return rv;
	}
	
	public static DoubleMatrix2D loadDoubleMatrix2DFromSparse(File input, DoubleFactory2D factory) throws FileFormatException, IOException{
		HashMap<String, String> params = FileReader.loadFileHeader(input);
		return loadMatrix2DFromSparse(input,  params, factory);
	}
	
	public static DoubleMatrix2D loadMatrix2DFromSparse(File input, HashMap<String, String> params, DoubleFactory2D factory) throws FileFormatException, IOException{
		BufferedReader br = null;
	    String line = null;
	    int j=-1,rowi=-1;
	    double k=-1;
	    DoubleMatrix2D rv = null;
	    //a zero_index value of "1" means the file's indices are shifted down by one on load
	    int indexOffset = 0;
	    // Only the exact string "1" enables the shift; any other value or a missing key keeps
	    // indices as written.
	    if("1".equals(params.get(ZERO_INDEX_KEY))){
	    	indexOffset = 1;
		}
	   
	    //ok, we're sparse, get the dimensions.
	    if(params.get(SHAPE_KEY)==null) throw new FileFormatException("Sparse Matrix needs to explicitly specify the shape variable in its file");
	    // The shape value is "rows cols" separated by whitespace, for example "3 4".
	    String[] dimensions = params.get(SHAPE_KEY).split("\\s+");
	    rv = factory.make(Integer.parseInt(dimensions[0]), Integer.parseInt(dimensions[1]));
	    
	    br = FileReader.getDataReader(input);
	    line = br.readLine();
	    if(line!= null) line = line.trim();
	    //loop until we reach the end of the data.
	    while(line != null && line.length()>0){
	    	String[] data = line.split("\\s+");
	    	if(data.length !=2 && data.length != 3){
	    		throw new FileFormatException("Sparse matrix data must have at either 2 or three elements per line, input was: "+line);
	    	}
	    	rowi = Integer.parseInt(data[0]);
	    	j = Integer.parseInt(data[1]);
	    	// A line with only a row and a column stores 1 at that position.
	    	k = 1;
	    	if(data.length==3) k = Double.parseDouble(data[2]);
	    	
	    	if(indexOffset!=0){
	    		// Example: with zero_index 1, "1 1 5" sets entry (0,0) to 5.
	    		rowi--;
	    		j--;
	    	}
	    	
	    	rv.set(rowi, j, k);    	
	    	line = br.readLine();
	    	if(line!= null) line = line.trim();
	    }
	   
	    br.close();
	    return rv;
	}

	/* Loads a matrix from a dense file. */
	
	public static DoubleMatrix2D loadDoubleMatrix2DFromDense(File input, DoubleFactory2D factory) throws FileFormatException, IOException{
		HashMap<String, String> params = FileReader.loadFileHeader(input);
		return loadDoubleMatrix2DFromDense(input,  params, factory);
	}
	
	
	public static DoubleMatrix2D loadDoubleMatrix2DFromDense(File input, HashMap<String, String> params, DoubleFactory2D factory) throws FileFormatException, IOException{
		BufferedReader br = null;
	    String line = null;
	    int i=-1;
	    DoubleMatrix2D rv = null;
	    
	    br = FileReader.getDataReader(input);
	    
	    if((params == null) || (params.get(SHAPE_KEY)==null)){
	    	// The first data line gives the column count, so every row is assumed to be as wide as
	    	// it.
	    	line = br.readLine().trim();
	    	String[] tuple = line.split("\\s+");
	    	int cols = tuple.length;
	    	//get the length of the file and set the rows. 
			//count the remaining lines -- add one for the row already read.
			int rows = 1+FileReader.countLines(br);
			br.close();
			// countLines read the stream to its end, so a new reader is opened to parse from the
			// first data row.
			br = FileReader.getDataReader(input);
			rv = factory.make(rows, cols);
			
	    }else{
	    	String[] dimensions = params.get(SHAPE_KEY).split("\\s+");
	    	rv = factory.make(Integer.parseInt(dimensions[0]), Integer.parseInt(dimensions[1]));
	    }
	    
	    i=0;
	    while((line = br.readLine())!=null){
	    	line = line.trim();
	    	if(line.length()>0){
	    		String[] vector = line.split("\\s+");
	    		for(int q=0; q< vector.length; ++q){
	    			//zero entries are skipped; the new matrix is already zero-filled
	    			if(!vector[q].equals("0")) rv.setQuick(i, q, Double.parseDouble(vector[q]));
	    		}
	    	}
	    	// A blank line still advances the row index, so a blank line between rows leaves an
	    	// all-zero row.
	    	i++;
	    }
	    br.close();
	    return rv;
	}

	/**
	 * Creates the parameter header for this type of file
	 * 
	 * @param sparse
	 *            flag indicating if this is a sparse or dense file
	 * @param type
	 *            flag indicating the numeric type
	 */
	protected static String createMatrixFileHeader(DoubleMatrix2D mat,
			boolean sparse, MatrixIO.DType type) {
		String fileFormat = sparse ? "sparse" : "dense";
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The timestamp comment line means the written header is never treated as missing on load.
		sb.append(String.format("%s %s\n", FileReader.COMMENT_CHAR, format.format(new Date())));
		sb.append(String.format("%s %s: %d %d\n", FileReader.VAR_CHAR,
				SHAPE_KEY, mat.rows(), mat.columns()));
		sb.append(FileReader.VAR_CHAR + " " + FILE_FORMAT_KEY + ": "
				+ fileFormat + "\n");
		// Zero-based indices are always written, so the loader applies no shift.
		sb.append(FileReader.VAR_CHAR + " " + ZERO_INDEX_KEY + ": " + "0" + "\n");
		// The blank line ends the header; loadFileHeader counts it and getDataReader skips it.
		sb.append("\n");
		return sb.toString();
	}

	
	/**
	 * Saves the given matrix to a CCLS standard format file, sparse or dense.
	 * @param mat  The Matrix to save to a file.
	 * @param filename The path of the file to save to.
	 * @param sparse A flag indicating if the input matrix should be saved as a sparse file or not. 
	 * @param type  The data type of the save file.
	 */
	public static void saveMatrix2D(DoubleMatrix2D mat, String filename, boolean sparse, DType type){
		try{
			if(sparse) saveMatrix2DToSparse(mat, filename, type);
			else saveMatrix2DDense(mat, filename, type);
		}catch(IOException e){
			throw new RuntimeException(e);
		}
	}
	
	public static void saveMatrix2DDense(DoubleMatrix2D mat, String filename, DType type) throws IOException{
		FileWriter fileWriter = new FileWriter(new File(filename));
		
		fileWriter.write(createMatrixFileHeader(mat, false, type));
		
		for (int row = 0; row < mat.rows(); row++) {
			for (int col = 0; col < mat.columns(); col++) {
				Double val = mat.get(row, col);
				// Each value is followed by a space, which the loader removes with trim.
				fileWriter.write(val + " ");
			}
			fileWriter.write("\n");
		}
		fileWriter.close();
	}
	
	
	
	/**
	 * Saves a matrix to a sparse file using the Colt matrix object to do conversions internally. 
	 * @param mat  Matrix to save to file.
	 * @param filename Path of the filename to save to.
	 * @param type  The data type of the save file.
	 * @throws IOException Thrown if there is an error writing to the file.
	 */
	public static void saveMatrix2DToSparse(DoubleMatrix2D mat,
			String filename,  DType type) throws IOException {
		saveMatrix2DToSparse(mat, new File(filename), type);
	}

	/**
	 * Saves a matrix to a sparse file using the Colt matrix object to do conversions internally. 
	 * @param mat  Matrix to save to file.
	 * @param file The file to save to.
	 * @param type  The data type of the save file.
	 * @throws IOException Thrown if there is an error writing to the file.
	 */
	public static void saveMatrix2DToSparse(DoubleMatrix2D mat, File file,  DType type) throws IOException {
		FileWriter fileWriter = new FileWriter(file);
		fileWriter.write(createMatrixFileHeader(mat, true, type));

		IntArrayList rowIndex = new IntArrayList();
		IntArrayList colIndex = new IntArrayList();
		DoubleArrayList data  = new DoubleArrayList();

		// The three lists are filled in parallel: entry i of each describes one nonzero value.
		mat.getNonZeros(rowIndex, colIndex, data);

		

		for (int i = 0; i < rowIndex.size(); ++i) {
			// indices are written zero-based, matching the zero_index header
			if (type == DType.Float) {
				fileWriter.write(String.format("%d %d %s\n", rowIndex.get(i),
						colIndex.get(i), data.get(i)));
			} else {
				// Non-Float types truncate toward zero, for example 2.7 is written as 2 and -2.7
				// as -2.
				int val = (int) data.get(i);
				fileWriter.write(String.format("%d %d %s\n", rowIndex.get(i),
						colIndex.get(i), val));
			}
		}
		fileWriter.close();
	}
	
	
}
