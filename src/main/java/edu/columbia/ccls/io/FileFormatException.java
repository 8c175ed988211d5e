/*
 * IOException subtype that reports unparseable input data, carrying either a default message or a
 * caller-supplied one.
 */
package edu.columbia.ccls.io;

import java.io.IOException;

public class FileFormatException extends IOException {

    private static final long serialVersionUID = 6288439620934667217L;

    public FileFormatException() {
        super("Illegal file format, unable to parse input data file.");
    }
    
    public FileFormatException(String str) {
        super(str);
    }

}
