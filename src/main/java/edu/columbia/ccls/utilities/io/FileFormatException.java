package edu.columbia.ccls.utilities.io;

import java.io.IOException;

/**
 * Exception indicating that a given input file does not conform to the standard text output format.
 */
public class FileFormatException extends IOException{
	private static final long serialVersionUID = -2511651160524506757L;

	/**
	 * Default message for callers that have no more detail on where parsing failed.
	 */
	public FileFormatException(){
		super("Illegal file format, unable to parse input data file.");
	}
	
	/**
	 * Extends IOException, so code that already handles read errors also catches format errors.
	 */
	public FileFormatException(String message){
		super(message);
	}
}
