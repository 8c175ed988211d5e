package edu.columbia.ccls.utilities.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for reading CCLS file.  These file are text files with both parameters and data.  Parameters are 
 * signified through lines containing text that match the pattern '^(?:%!)\\s+?(\\w+):\\s+?(.*)$".  Any line not matching this
 * pattern or starting with a "#" are considered to be data elements.  
 */
public class FileReader {
	/**
	 * At least one whitespace character is required after "%!" and after the colon, so "%!shape: 3
	 * 4" does not match.
	 */
	public static final Pattern VAR_PATTERN = Pattern.compile("^(?:%!)\\s+?(\\w+):\\s+?(.*)$");
	public static final String COMMENT_CHAR = "#";
	public static final String VAR_CHAR = "%!";
	/**
	 * These are written after parsing, so they overwrite any file parameter with the same name.
	 */
	public static final String VAR_COUNT_KEY = "__var_count";
	public static final String HEADER_LENGTH_KEY = "__header_length";
	
	/**
	 * Loads the parameters set at the top of a given input file.
	 * @param filePath - Path to the file to parse.  
	 * @return A hashmap with all of the parameters and their values.  
	 * @throws IOException - Thrown if there are any errors reading from the file.
	 * @throws FileFormatException - Thrown if the non white-space text at beginning of the file does not match
	 * the expected CCLS standard format.
	 */
	public static HashMap<String, String> loadFileHeader(String filePath) throws IOException, FileFormatException{
		return loadFileHeader(new File(filePath));
	}
	/**
	 * Loads the parameters set at the top of a given input file.
	 * @param input - File object representing the file to parse.  
	 * @return A hashmap with all of the parameters and their values.  
	 * @throws IOException - Thrown if there are any errors reading from the file.
	 * @throws FileFormatException - Thrown if the non white-space text at beginning of the file does not match
	 * the expected CCLS standard format.
	 */
	public static HashMap<String, String> loadFileHeader(File input) throws IOException, FileFormatException{
		HashMap<String, String> params = new HashMap<String, String>();
	    String line = "";
	    FileInputStream fis = new FileInputStream(input);
	    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
	    boolean header = true;
	    int varCount=0;
	    int emptyLines=0;
	    int consecutiveEmpty = 0;
	    int commentCount=0;
	    
	    
	    // The first line that is not blank, a comment or a parameter ends the loop; it is read but
	    // not counted, so the header length equals the number of lines before it.
	    while(header){
		String raw = br.readLine();
		if(raw == null){
			//end of file reached while still in the header
			header=false;
			continue;
		}
		line = raw.trim();
	    if(line.length() == 0){
	    	emptyLines++;
	    	consecutiveEmpty++;
	    }else if (line.startsWith(COMMENT_CHAR)){
	    	commentCount++;
	    	consecutiveEmpty = 0;
	    }else if(line.startsWith(VAR_CHAR)){
	    	varCount++;
	    	// A line starting with "%!" that does not fit VAR_PATTERN is an error, not data.
	    	Matcher paramMatch = VAR_PATTERN.matcher(line);
	    	if(!paramMatch.matches() || paramMatch.groupCount() == 0){
	    		br.close();
	    		throw new FileFormatException("Bad parameter string ("+line+") in file: "+input.getAbsolutePath());
	    	}
	    	String key = paramMatch.group(1).trim();
    		String value = paramMatch.group(2).trim();
    		// A repeated key keeps the last value.
    		params.put(key,value);
	    }else{    	
	    	header=false;
	    }
	    
		} //end while
	    //clean up the buffered reader
	    br.close();
	    
	    //quick sanity check or file formatting.
	    int headerLines = varCount + emptyLines + commentCount;
	    // A header with no parameter or comment lines, including one with no lines at all, counts
	    // as missing.
	    if(emptyLines == headerLines){
	    	throw new NoDataHeaderException();
	    }
	    params.put(VAR_COUNT_KEY, String.valueOf(varCount));
	    params.put(HEADER_LENGTH_KEY, String.valueOf(headerLines));
		return params;
	}

	/**
	 * Opens its own stream, separate from the one loadFileHeader opens and closes, and returns it
	 * positioned at the first data line.
	 */
	public static BufferedReader getDataReader(File input) throws IOException{
		FileInputStream fis = new FileInputStream(input);
	    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
	    
	    int headerLines=0;
	    try{
	    	HashMap<String, String> params = loadFileHeader(input);
	    	headerLines = Integer.parseInt(params.get(HEADER_LENGTH_KEY));
	    }catch(NoDataHeaderException nodhexc){
	    	//the absence of header info from a file is otherwise an error state.
	    	//However, in this case, we just assume that there are no lines to 
	    	//skip.
	    	headerLines = 0;
	    }
	    // With no header, any leading blank lines are not skipped and reach the caller as data.
	    for(int i=0; i< headerLines; ++i) br.readLine();

		return br;
	}
	
	/**
	 * Counts the lines from the current position of a given reader up to the last 
	 * non-zero length line of the file; trailing empty lines are not counted.
	 * This reads the stream to the end of the file.
	 * @param br The BufferedReader stream who position in the file we should count from.
	 * @return The number of lines up to the last non-zero length line of the file.
	 * @throws IOException Thrown if there is an problem reading from the BufferedReader.
	 */
	public static int countLines(BufferedReader br) throws IOException{
		// Example: lines "a", "", "b", "", "" give lines=5 and emptyLines=2, so 3 is returned.
		int lines = 0;
		int emptyLines = 0;
		String line=null;
		while((line = br.readLine())!=null){
			lines++;
			if(line.length() !=0){
				// Only the run of empty lines after the last non-empty line remains at the end.
				emptyLines=0;
			}else emptyLines++;
			
		}
		
		return lines-emptyLines;
	}
	
	/** 
	 * Returns a list of all non-zero length (ignoring whitespace) lines in a given file.  Lines
	 * prefixed with "%!" or "#" are ignored, and inline "#" comments are removed.
	 * @param nodesFilePath The path to the file who lines we wish to read.
	 * @return a List of all strings for each non-zero length (ignoring whitespace) line in a given file.
	 * @throws IOException  Thrown if there is an problem reading from the BufferedReader.
	 */
	public static List<String> readLines(String nodesFilePath) throws IOException{
		FileInputStream fis = new FileInputStream(nodesFilePath);
	    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
	    List<String> lines = new ArrayList<String>();
	    String line = br.readLine();
	    while(line != null){
	    	line = line.trim();
	    	// Parameter and comment lines are dropped wherever they appear, not only in the
	    	// header.
	    	if(!line.startsWith(COMMENT_CHAR) && !line.startsWith(VAR_CHAR) && line.length()>0){
	    		//remove inline comments:
	    		if(line.indexOf(COMMENT_CHAR)!=-1){
	    			int end = line.indexOf(COMMENT_CHAR);
	    			// Example: "1 2 # note" becomes "1 2"; the result is never empty because the
	    			// line does not start with "#".
	    			line = line.substring(0,end).trim();
	    		}
	    		lines.add(line.trim());
	    	}
	    	line = br.readLine();
	    }
	    br.close();
	    return lines;
	}
}
