package edu.columbia.ccls.utilities.io;

/**
 * Exception indicating that a given input file does not contain any header information at all.
 * Typically, this is thrown when analyzing a dense matrix file with unknown width and height, and 
 * without any CCLS header data.
 */
public class NoDataHeaderException extends FileFormatException{
	private static final long serialVersionUID = 324085015226989661L;
	
	/**
	 * Loaders catch this before FileFormatException and then read the file as headerless dense
	 * data.
	 */
	public NoDataHeaderException(){
		super("Illegal file format, no data header section in file.");
	}
	
	public NoDataHeaderException(String message){
		super(message);
	}
}
