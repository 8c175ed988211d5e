/*
 * Holds a getInstance method declared to return a FeatureReader.
 */
package edu.columbia.ccls.medusa.sequence;

public class FeatureReaderFactory {

    public FeatureReader getInstance(){
        FeatureReader fr = null;
        
        return fr;
    }
    
}
