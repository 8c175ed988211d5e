package edu.columbia.ccls.medusa.sequence.pssm;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.doublealgo.Sorting;
import cern.colt.matrix.impl.Matrix2;
import cern.jet.math.Functions;

import edu.columbia.ccls.medusa.boosting.Rule;
import edu.columbia.ccls.medusa.io.MedusaReader;
import edu.columbia.ccls.medusa.sequence.Feature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.IntStream;

/**
 * Used to score a pssm over a sequence. Can be used in two modes. 
 * 
 * Pass in sequence files and call score() to obtain maximum pssm 
 * scores. scoreAll can also be called, in which a rectangular DoubleMatrix is 
 * obtained in which the element at ij is the max pssm score seen at nucleotide
 * j in gene i. Note that the dictionary must correspond to the rows of the 
 * passed pssm.
 * 
 *
 */
public class ScorePssm
{
	protected ArrayList[] sequenceList;
	protected double[][] pssm;
	protected double[][] Prc;
	protected int[] geneList = null;
	protected int longestSequence = 0;
	/**
	 * Column 0 holds a score and column 1 the gene index it belongs to.
	 */
	protected DoubleMatrix2D max; //max values of feature
	protected double[] scoreAt;
	protected int gap_length;
	protected Matrix2 pbgT;
	protected double threshold;
	protected boolean RC_is_same;
	
	/**
	 * Instantiate with a sequence file, whose names are passed as a String[].
	 * @param sequenceFiles
	 */
	public ScorePssm(String[] sequenceFiles, boolean rcIsSame){
	    // max has one row per sequence in the first file. longestSequence is the longest over all
	    // files and sizes scoreAt and the detection matrices.
	    this.sequenceList = new ArrayList[sequenceFiles.length];
	    MedusaReader medusaReader = new MedusaReader();
	    for(int f=0; f<this.sequenceList.length; f++){
	    	medusaReader.readSequences(sequenceFiles[f]);
	        ArrayList allSequences = medusaReader.getSequences();
	        if(f==0)
	        	this.max = new Matrix2(allSequences.size(),2);
	        int tempLength = 0;
	        for(int i=0; i<allSequences.size(); i++){
	        	tempLength = ((int[])allSequences.get(i)).length;
	        	if(tempLength>this.longestSequence)
	        		this.longestSequence=tempLength;	        		
	        }
	          
	        this.sequenceList[f] = allSequences;
	    }
	    // -1000 marks a gene not yet scored. score resets it to 0, and scoreInWindow to -1000.
	    for(int i=0; i<this.max.rows(); i++)
	        this.max.setQuick(i,0, -1000);
	    this.scoreAt = new double[this.longestSequence];
	    this.RC_is_same = rcIsSame;
	}
	
	public ScorePssm(String sequenceFile, boolean rcIsSame){
		this(new String[]{sequenceFile}, rcIsSame);
	}
	
	/**
	 * adjust the Pssm by the gap_length. assume that PSSM has one column of zeros in the middle
	 */
	protected Matrix2 adjustPssm(Matrix2 original, int g){
		if(g==0)
			return original;
		int zeroColStart = -1;
		int zeroColEnd = -1;
		
		//assume that the pssm has one col of all 0s in the middle where the gap goes
		for(int i=0; i<original.columns(); i++){
			if(original.viewColumn(i).zSum()==0){ //found a col of all zeros
				if(zeroColStart == -1){
					zeroColStart = i;
					zeroColEnd = i;
				}
				else{
					zeroColEnd = i;
				}
			}
		}
		
		if(zeroColStart == -1){
			System.out.println("Error adjusting pssm with factor "+g+":");
			System.out.println(original);
			throw new RuntimeException("Pssm is not a dimer.");
		}
		// With a single zero column, shrinking is limited to removing that one column.
		if(zeroColStart == zeroColEnd && g<-1)
			g = -1;
			
		Matrix2 newpssm = new Matrix2(4, original.columns()+g);
		int[] allRows = new int[]{0,1,2,3};
		Matrix2 part1 = original.getRowsCols(allRows, getAscendingInts(zeroColStart));
		int[] part2Cols = new int[original.columns()-zeroColEnd-1];
		int c = 0;
		for(int i=zeroColEnd+1; i<original.columns(); i++){
			part2Cols[c++] = i;
		}
			
		Matrix2 part2 = original.getRowsCols(allRows, part2Cols);		
		
		int zeroCol2 = zeroColEnd+1+g;
		for(int i=0; i<4; i++){
			for(int j=0; j<part1.columns(); j++){
				newpssm.setQuick(i,j,part1.getQuick(i, j));
			}
		}	
		for(int i=0; i<4; i++){
			for(int j=0; j<part2.columns(); j++){
				newpssm.set(i,j+zeroCol2,part2.getQuick(i, j));
			}
		}	
		
		return newpssm;
	}
	
	
	/**
	 * Background frequency of each nucleotide over every sequence in every file, returned as a 4x1
	 * column. Example: counts 3, 1, 1, 5 give 0.3, 0.1, 0.1, 0.5.
	 */
	private Matrix2 calculatePBG(){
		int[] pBackCount = new int[4];
		ArrayList fastaList;
		int seqLength;
		for(int f=0; f<this.sequenceList.length; f++){
			fastaList = this.sequenceList[f];			
			for(Iterator a=fastaList.iterator(); a.hasNext(); ){
				int[] sequence= (int[])a.next();
				seqLength = sequence.length;
				for(int i=0; i<seqLength; i++)
					pBackCount[sequence[i]-1]++; //value in sequence is 1-indexed
			}
		}
		double sum = pBackCount[0]+pBackCount[1]+pBackCount[2]+pBackCount[3];
		// Guards the divisions below.
		if(sum==0)
			throw new RuntimeException("Empty sequence file, cannot calculate background percentage.");
		
		// Copy into data matrix
		double[][] dat = new double[4][1];
		dat[0][0] = pBackCount[0]/sum;
		dat[1][0] = pBackCount[1]/sum;
		dat[2][0] = pBackCount[2]/sum;
		dat[3][0] = pBackCount[3]/sum;		
		Matrix2 bckP = new Matrix2(dat);
		return bckP;
	}

	
	/**
	 * A track is {track index, start, end, rule id}. A rule reuses the index of its first existing
	 * track, so hits of one rule share an index and may overlap. A new rule gets one more than the
	 * highest index seen. Example: with tracks 0 (rule 5) and 1 (rule 7), rule 9 gets 2 and rule 5
	 * gets 0.
	 */
	protected int[] createGeneTrack(ArrayList genetracks, int start, int end, int rule_id){
		int[] newcat = new int[4];
		newcat[0] = 0;
		newcat[1] = start;
		newcat[2] = end;
		newcat[3] = rule_id;
		int nextTrack = 0;
		for(Object tr: genetracks){
			int[] currentTrack = (int[])tr;
			// if a track for this rule is already added, its ok to overlap
			if(currentTrack[3] == rule_id){
				newcat[0] = currentTrack[0];
				return newcat;
			}
			else if(currentTrack[0] >= nextTrack)
				nextTrack = currentTrack[0]+1;
		}
		newcat[0] = nextTrack;
		return newcat;
	}
	
	/**
	 * 
	 * @param threshold
	 * @param sequenceFileIdx
	 * @param extend whether to extend the positive coding to the entire length of the feature
	 * @return
	 */
	public QuickBitMatrix detectPssm(double threshold, int sequenceFileIdx, boolean extend){
		if(sequenceFileIdx>=this.sequenceList.length)
			throw new IllegalArgumentException("Invald sequenceFileIdx: out of range.");
		ArrayList fastaList = this.sequenceList[sequenceFileIdx];
		// One row per gene in the file and one column per position up to the longest sequence.
		// Genes outside the gene list stay all false.
		QuickBitMatrix retMat = new QuickBitMatrix(fastaList.size(), this.longestSequence);
		int seqLength;
		double currentSum = 0, rcSum = 0;
		int pssmLength;
		int[] tempSeq = null;
		int[] isInGenes = new int[this.max.rows()];
		if(this.geneList!=null){
			for(int i=0; i<this.geneList.length; i++)
				isInGenes[this.geneList[i]] = 1;
		}
		
		// iterate through gap lengths (0 default)
		if(pssm==null)
			throw new IllegalArgumentException("Must specify a PSSM for scoring.");
		// Copy taken before the gap loop because usePssm replaces this.pssm. Each gap length is
		// then applied to the unadjusted matrix, not to the previous result, which is restored
		// after the loop.
		Matrix2 originalPSSM = new Matrix2(pssm);
		for(int g=this.gap_length*-1; g<=this.gap_length; g++){
			this.usePssm(this.adjustPssm(originalPSSM, g).toArray());
			pssmLength = this.pssm[0].length;
			for(int j=0; j<fastaList.size(); j++){
				if (this.geneList == null || isInGenes[j] == 1){ // Check if gene is in geneList
					tempSeq= (int[])fastaList.get(j);
					seqLength = tempSeq.length;
					for(int k=0; k<seqLength-pssmLength+1; k++){
						currentSum = 0; rcSum = 0;
						if(RC_is_same){
							for(int i=0; i<pssmLength; i++){
								currentSum += pssm[tempSeq[k+i]-1][i];
								rcSum += Prc[tempSeq[k+i]-1][i];
							}
							// A window matches if either strand reaches the threshold. Only its
							// start position k is set unless extend is on.
							if(currentSum>=threshold || rcSum>=threshold){
								retMat.put(j,k,true);
								if(extend){
									// boost coding to end of entire feature
									for(int l=1; l<pssm[0].length; l++){
										retMat.put(j,k+l,true);
									}
								}
							}
						} else {
							for(int i=0; i<pssmLength; i++)
								currentSum += pssm[tempSeq[k+i]-1][i];
							if(currentSum>=threshold){
								retMat.put(j,k,true);
								if(extend){
									// boost coding to end of entire feature
									for(int l=1; l<pssm[0].length; l++){
										retMat.put(j,k+l,true);
									}
								}
							}
						}
					}
				}
			}
		}
		this.usePssm(originalPSSM.toArray());
		return retMat;
	}
	
	/**
	 * Counts positive codings in sequenceFileIdx, then looks in that same file
	 * for homotypic codings of more than homotypic_threshold-many pssms in 
	 * window 
	 * 
	 * @param window
	 * @param sequenceFileIdx
	 * @param homotypic_threshold
	 * @return
	 */
	public QuickBitMatrix detectPssmInWindow(int window, int sequenceFileIdx, int homotypic_threshold){
		if(sequenceFileIdx>=this.sequenceList.length)
			throw new IllegalArgumentException("Invald sequenceFileIdx: out of range.");
		ArrayList fastaList = this.sequenceList[sequenceFileIdx];
		// Uses the threshold field rather than an argument, and only window starts are marked.
		QuickBitMatrix orig = this.detectPssm(this.threshold, sequenceFileIdx, false);
		QuickBitMatrix retMat = new QuickBitMatrix(orig.rows(), orig.columns());
		int k;
		int[] positiveHits = new int[orig.columns()+1];
		int N_in_window = 0;
		int[] isInGenes = new int[this.max.rows()];
		if(this.geneList!=null){
			for(int i=0; i<this.geneList.length; i++)
				isInGenes[this.geneList[i]] = 1;
		}
		for(int j=0; j<fastaList.size(); j++){
			if (this.geneList == null || isInGenes[j] == 1){ // Check if gene is in geneList
				for(k=0; k<positiveHits.length; k++)
					positiveHits[k] = -1;
				// positiveHits lists hit positions in ascending order, ended by -1.
				k=0;
				for(int i=0; i<orig.columns();i++){
					if(orig.get(j, i)){
						positiveHits[k] = i;
						positiveHits[k+1] =  -1;
						k++;
					}
				}
				// A hit is marked when the hit homotypic_threshold-1 places later lies within
				// window positions of it. Example: with hits at 10, 15 and 40, threshold 2 and
				// window 10, 15-10=5 marks 10, while 40-15=25 does not mark 15.
				if(k>=homotypic_threshold){
					for(int i=0; i<k; i++){
						N_in_window = 0;
						// Reaching the -1 end marker means fewer than homotypic_threshold hits
						// remain from here.
						if(positiveHits[i+homotypic_threshold-1]==-1)
							break;
						if(positiveHits[i+homotypic_threshold-1]-positiveHits[i]<=window){
							retMat.put(j, positiveHits[i], true);
						}
					}
				}
			}
		}
		return retMat;
	}
	
	/**
	 * Returns start positions of windows scoring at least the threshold field, on either strand
	 * when RC_is_same. Positions for each gap length are appended in turn.
	 */
	public int[] findPssmStartPoints(int fastaID, int rowID){
		IntArrayList coordList = new IntArrayList();
		if(fastaID>=this.sequenceList.length)
			throw new IllegalArgumentException("Invald fastaID: out of range.");
		int[] tempSeq = (int[])this.sequenceList[fastaID].get(rowID);
		if(this.pssm==null)
			throw new IllegalArgumentException("Must specify a PSSM for scoring.");
		Matrix2 originalPSSM = new Matrix2(this.pssm);
		int pssmLength;
		double currentSum, rcSum;
		for(int g=this.gap_length*-1; g<=this.gap_length; g++){
			this.usePssm(this.adjustPssm(originalPSSM, g).toArray());
			pssmLength = this.pssm[0].length;
			currentSum = 0; rcSum = 0;
			for(int k=0; k<tempSeq.length-pssmLength+1; k++){
				currentSum = 0; rcSum = 0;
				if(RC_is_same){
					for(int i=0; i<pssmLength; i++){
						currentSum += pssm[tempSeq[k+i]-1][i];
						rcSum += Prc[tempSeq[k+i]-1][i];
					}
					if(currentSum>=this.threshold || rcSum>=this.threshold){
						coordList.add(k);							
					}
				} else { // Can't use Prc if RC is not same. Must copy same block of code.
					for(int i=0; i<pssmLength; i++){
						currentSum += pssm[tempSeq[k+i]-1][i];
					}
					if(currentSum >= this.threshold){
						coordList.add(k);							
					}
				}
			}
		}
		this.usePssm(originalPSSM.toArray());
		coordList.trimToSize();
		return coordList.elements();
	}
	
	public int[] findPssmStartPointsWindow(int fastaID, int rowID, int window, int homotypic_threshold){
		// each position once, in order, over all gap lengths
		int[] orig = IntStream.of(this.findPssmStartPoints(fastaID, rowID)).sorted().distinct().toArray();
		IntArrayList coordList = new IntArrayList();
		for(int i=0; i<orig.length; i++){
			// No group of homotypic_threshold hits can start at i or later.
			if(i+homotypic_threshold-1>=orig.length)
				break;
			if(orig[i+homotypic_threshold-1]-orig[i]<=window)
				coordList.add(orig[i]);
		}
		coordList.trimToSize();
		return coordList.elements();
	}
	
	/**
	 * For a matrix of genes (sequenceList) against rules (ruleActivations)...
	 * find the gene tracks where those rules scored above threshold.
	 * @param usedRuleList the list of rules that we'll use - the weighting of the rules
	 * @param ruleActivations the matrix of genes against rule activiations
	 * @return
	 */
	public ArrayList[] findGeneTracks(ArrayList<Rule> usedRuleList,int[] usedRules, int[] sequences_to_scan, DoubleMatrix2D ruleActivations, int fileIdx, int window, int homotypic_threshold){
		//calculate pbg if you need to
		if(this.pbgT==null){
			this.pbgT = calculatePBG();
		}
		
		int[] isInGenes = new int[this.max.rows()];
		if(this.geneList!=null){
			for(int i=0; i<this.geneList.length; i++)
				isInGenes[this.geneList[i]] = 1;
		}
		//make the prediction
		Matrix2 logOdds;
		int[] ruleTargets;
		ArrayList[] geneCategories = new ArrayList[ruleActivations.rows()];
		for(int i=0; i<usedRules.length; i++){
			Rule r = usedRuleList.get(usedRules[i]);
			logOdds = this.getLogOdds(r);
			this.setPssm(logOdds.toArray());
			// setThreshold and setGapLength must follow setPssm, which resets the gap length.
			this.setThreshold(r.getThreshold());
			this.setGapLength(r.getFeature().getGap());
			for(int sequenceIdx : sequences_to_scan){
				// Columns of ruleActivations are indexed by rule id. Only genes where the rule is
				// active (value 1) get tracks.
				if(ruleActivations.getQuick(sequenceIdx, r.getRuleId())==1){
					// get list of coordinates to add to gene track
					// the rule came from a homotypic motif generator
					if(r.getFeature().getSource()==Feature.SOURCE_WINDOW){
						if(window==0)
							throw new IllegalArgumentException("Must pass -feature_window_size and -feature_window_count if rules came from homotypic motif generators.");
						ruleTargets = this.findPssmStartPointsWindow(fileIdx, sequenceIdx, window, homotypic_threshold);
					} else { // Use the base PSSM algorithm
						ruleTargets = this.findPssmStartPoints(fileIdx, sequenceIdx);
					}
					if(ruleTargets.length>0){
						if(geneCategories[sequenceIdx]==null)
								geneCategories[sequenceIdx] = new ArrayList();
						for(int k=0; k<ruleTargets.length; k++){
							// A windowed track spans window positions from the hit; otherwise it
							// spans the PSSM width.
							if(window>0){ // track is window * (total window size)
								geneCategories[sequenceIdx].add(this.createGeneTrack(geneCategories[sequenceIdx],ruleTargets[k], ruleTargets[k]+window, r.getRuleId()));
								
							} else {// track is just the pssm
								geneCategories[sequenceIdx].add(this.createGeneTrack(geneCategories[sequenceIdx],ruleTargets[k], ruleTargets[k]+logOdds.columns(), r.getRuleId()));
							}
						}

					}
				}
			}
		}
		// Entries stay null for genes with no track.
		return geneCategories;
	}
	
	public int[] getAscendingInts(int makeMeThisBig){
		int[] x = new int[makeMeThisBig];
		for(int i=0; i<makeMeThisBig; i++)
			x[i] = i;
		return x;
	}
	
	public Matrix2 getLogOdds(Rule r){ 
		Feature f = r.getFeature();
		
		if(pbgT==null)
			pbgT = calculatePBG();
	
		// Initialize pwm
		Matrix2 pwm = new Matrix2(f.getPssm());
		
		// Check for all ones
		if(pwm.zSum()==pwm.columns()){
			return pwm;
		}
		
		// Get unnormalized pssm
		double[][] orig = pwm.toArray();
		
		// Log odds
		Matrix2 ret = (Matrix2)pwm.assign(pbgT.zMult(new Matrix2(1,pwm.columns(),1.0), null), Functions.div);
		pwm = (Matrix2)ret.assign(Functions.log);
		
		// Any zeros in orig are 0 in ret
		for(int i=0; i<orig.length; i++){
			for(int j=0; j<orig[0].length; j++){
				if(orig[i][j]==0)
					pwm.setQuick(i, j, 0);
			}
		}
		
		return (pwm);
	}
	
	public void setThreshold(double threshold){
		this.threshold = threshold;
	}
	
	public double getThreshold(){
		return this.threshold;
	}
	
	public int getMaxSequenceLength(){
		return this.longestSequence;
	}
	
	/**
	 * Replaces the PSSM and resets gap_length to 0 and geneList to null, so setGapLength and
	 * setGeneList must be called after this, as findGeneTracks does. Rows are indexed by sequence
	 * value minus one, and columns by motif position.
	 */
	public void setPssm(double[][] pssm){
		this.usePssm(pssm);
		this.gap_length = 0;
		this.geneList = null;
	}
	
	/**
	 * Replaces the PSSM only, keeping the gap length and gene list; the scoring methods use it for
	 * each gap length.
	 */
	protected void usePssm(double[][] pssm){
		this.pssm = pssm;
		
		if(this.RC_is_same){
			// Assumes feature is palindromic
			int flength = pssm[0].length;
			// This is the reverse complement: row r is read from row 3-r and the columns are
			// reversed. Rows must therefore be ordered so that row 3-r is the complement of row r.
			this.Prc = new double[4][flength];
			for(int ii=0; ii<4; ii++){
				for(int jj=0; jj<flength; jj++){
					this.Prc[ii][jj]=pssm[3-ii][flength-1-jj];
				}
			}
		}
	}
	
	/**
	 * set the gene list from an int[], with index starting at 0
	 * @param geneList
	 */
	public void setGeneList(int[] geneList){
		// Indices are 0-based and checked against the first file only.
		ArrayList mySequenceList = this.sequenceList[0];
		for(int curr: geneList){
			if(curr>=mySequenceList.size() || curr<0)
				throw new IllegalArgumentException("Invalid gene passed with value "+curr);
		}
		this.geneList = geneList;
	}

	public Matrix2 score()
    {
        Matrix2 retMat;
        double tempScore = 0;
        double rcScore = 0;
        int pssmLength =0;
        int tempSeqLength = 0;
        ArrayList fastaList;
        int[] tempSeq = null;
        int[] isInGenes = new int[this.max.rows()];
        if(this.geneList!=null){
			for(int i=0; i<this.geneList.length; i++)
				isInGenes[this.geneList[i]] = 1;
		}
        // Column 0 starts at 0, so a gene whose windows all score below zero, or a gene outside
        // the gene list, reports 0. The maximum for row j is taken over every file and every gap
        // length.
        for(int i=0; i<this.max.rows(); i++){
        	this.max.setQuick(i, 0,0);
        	this.max.setQuick(i, 1,i);
        }
        if(this.pssm==null)
        	throw new IllegalArgumentException("Must specify a PSSM for scoring.");
        Matrix2 originalPSSM = new Matrix2(this.pssm);
        
        for(int f=0; f<this.sequenceList.length; f++){
        	fastaList = this.sequenceList[f];
        	// iterate through gap lengths (0 default)
			for(int g=this.gap_length*-1; g<=this.gap_length; g++){
				this.usePssm(this.adjustPssm(originalPSSM, g).toArray());
				pssmLength = this.pssm[0].length;
	            for(int j=0; j<fastaList.size(); j++){
	            	if (this.geneList == null || isInGenes[j] == 1){ // Check if gene is in geneList
	            		tempSeq= (int[])fastaList.get(j);
	            		tempSeqLength = tempSeq.length;
	            		for(int k=0; k<tempSeqLength-pssmLength+1; k++){
	            			tempScore = 0;
	            			if(this.RC_is_same){
	            				rcScore = 0;
	            				// Note that Prc is calculated under the assumption that the feature is palindromic
	                			for(int i=0; i<pssmLength; i++) {
	                				tempScore += this.pssm[tempSeq[k+i]-1][i];
	                				rcScore += this.Prc[tempSeq[k+i]-1][i];
	                			}
	                			if(tempScore > this.max.getQuick(j, 0))
	                				this.max.setQuick(j, 0, tempScore);
	                			if(rcScore > this.max.getQuick(j, 0))
	                				this.max.setQuick(j, 0, rcScore);
	            			} else {
	            				for(int i=0; i<pssmLength; i++) 
	                				tempScore += this.pssm[tempSeq[k+i]-1][i];
	            				if(tempScore > this.max.getQuick(j, 0))
	            					this.max.setQuick(j, 0, tempScore);
	            			}
	            		}
	            	}
	            }
			}
        }
        this.usePssm(originalPSSM.toArray());
        
        // Sorts ascending by score and then flips the rows, so row 0 holds the best score. Column
        // 1 keeps the gene index set before scoring, which is how rows map back to genes.
        this.max = Sorting.quickSort.sort(this.max, 0);
        this.max = this.max.viewRowFlip().copy();
        retMat = new Matrix2(this.max);
        return retMat;
    }
	
	
	public Matrix2 scoreInWindow(int windowSize)
    {
        int pssmLength = 0;
        Matrix2 retMat;
        double tempScore = 0, revScore = 0, bestPosTotal = 0;
        int tempSeqLength = 0, slen=0;
        ArrayList fastaList;
        int[] tempSeq = null;
        int[] isInGenes = new int[this.max.rows()];
        double currentSum = 0;
        if(this.geneList!=null){
			for(int i=0; i<this.geneList.length; i++)
				isInGenes[this.geneList[i]] = 1;
		}
        // Each gene keeps its best window over every file and every gap length.
        for(int i=0; i<this.max.rows(); i++){
        	this.max.setQuick(i, 0,-1000);
        	this.max.setQuick(i, 1,i);
        }
        if(this.pssm==null)
        	throw new IllegalArgumentException("Must specify a PSSM for scoring.");
        Matrix2 originalPSSM = new Matrix2(this.pssm);

        for(int f=0; f<this.sequenceList.length; f++){
        	fastaList = this.sequenceList[f];
        	// iterate through gap lengths (0 default)
        	for(int g=this.gap_length*-1; g<=this.gap_length; g++){
        		this.usePssm(this.adjustPssm(originalPSSM, g).toArray());
        		pssmLength = this.pssm[0].length;
	            for(int j=0; j<fastaList.size(); j++){
	            	if (this.geneList == null || isInGenes[j] == 1){ // Check if gene is in geneList
	            		tempSeq= (int[])fastaList.get(j);
	            		tempSeqLength = tempSeq.length;
	            		slen = tempSeqLength-pssmLength+1;
	            		
	            		// Score at all positions
	            		for(int j2=0; j2<this.longestSequence; j2++)
	            			this.scoreAt[j2] = 0.0;
	            		for(int k=0; k<slen; k++){
	            			tempScore = 0; 
	            			
	            			if(this.RC_is_same){
	            				revScore = 0;
	            				// Note that Prc is calculated under the assumption that the feature is palindromic
	                			for(int i=0; i<pssmLength; i++) {
	                				tempScore += this.pssm[tempSeq[k+i]-1][i];
	                				revScore += this.Prc[tempSeq[k+i]-1][i];
	                			}
	                			// A position gets the better strand's score only if it is
	                			// positive; otherwise it stays 0, so window sums never include
	                			// negative scores.
	                			if(tempScore>=revScore && tempScore>0)
	            					this.scoreAt[k] = tempScore;
	            				else if(revScore>tempScore && revScore>0)
	            					this.scoreAt[k] = revScore;
	            			} else {
	            				for(int i=0; i<pssmLength; i++) 
	                				tempScore += this.pssm[tempSeq[k+i]-1][i];
	            				if(tempScore>0)
	            					this.scoreAt[k] = tempScore;
	            			}
	            		}
	            		
	            		// Slide window to get max in windowSize
	            		currentSum = 0;
	            		// The first window covers positions 0 to windowSize-1, so windowSize must
	            		// not exceed longestSequence.
	            		for(int k=0; k<windowSize; k++)
	            			currentSum += this.scoreAt[k];
	            		bestPosTotal=currentSum;
	            		for(int i=1; i<=tempSeqLength-windowSize; i++){
	            			currentSum = currentSum-this.scoreAt[i-1]+this.scoreAt[i+windowSize-1];
	            			if(currentSum>bestPosTotal)
	            				bestPosTotal = currentSum;

	            		}
	            		if(bestPosTotal>this.max.getQuick(j, 0))
	            			this.max.setQuick(j, 0, bestPosTotal);
	            	}
	            }
        	}
        }
        this.usePssm(originalPSSM.toArray());

        this.max = Sorting.quickSort.sort(this.max, 0);
        this.max = this.max.viewRowFlip().copy();
        retMat = new Matrix2(this.max);
        return retMat;
    }

	
	/**
	 * returns the score at each position of each gene row in sequenceList, but does not sort
	 * @return
	 */
	public Matrix2 scoreAll(int sequenceFileIdx)
    {
		if(sequenceFileIdx>=this.sequenceList.length)
			throw new IllegalArgumentException("Invald sequenceFileIdx: out of range.");
		if(this.pssm==null)
        	throw new IllegalArgumentException("Must specify a PSSM for scoring.");
        int pssmLength = this.pssm[0].length,tempSeqLength=0;
        int[] tempSeq = null;
        double tempScore, revScore;
        int[] isInGenes = new int[this.max.rows()];
        if(this.geneList!=null){
			for(int i=0; i<this.geneList.length; i++)
				isInGenes[this.geneList[i]] = 1;
		}
        ArrayList fastaList = this.sequenceList[sequenceFileIdx];
        // One row per gene and one column per start position of the longest sequence. Positions
        // past a shorter gene's last start, and genes outside the gene list, stay 0. Negative
        // scores are kept here.
        Matrix2 maxPerGene = new Matrix2(fastaList.size(), this.longestSequence-pssmLength+1);
        for(int j=0; j<fastaList.size(); j++){
        	if (this.geneList == null || isInGenes[j] == 1){ // Check if gene is in geneList
        		tempSeq= (int[])fastaList.get(j);
        		tempSeqLength = tempSeq.length;
        		for(int k=0; k<tempSeqLength-pssmLength+1; k++){
        			tempScore = 0;
        			if(this.RC_is_same){
        				revScore = 0;
        				// Note that Prc is calculated under the assumption that the feature is palindromic
            			for(int i=0; i<pssmLength; i++) {
            				tempScore += this.pssm[tempSeq[k+i]-1][i];
            				revScore += this.Prc[tempSeq[k+i]-1][i];
            			}
                			
            			// With RC_is_same the entry is the higher of the two strands.
            			if(tempScore > revScore)
                			maxPerGene.setQuick(j, k, tempScore);
                		else
                			maxPerGene.setQuick(j, k, revScore);
                			
                	} else {
                		for(int i=0; i<pssmLength; i++) 
            				tempScore += this.pssm[tempSeq[k+i]-1][i];
                		maxPerGene.setQuick(j, k, tempScore);
                	}
        		}
        	}
        }
        
        return maxPerGene;
    }

	public void setGapLength(int glength){
		this.gap_length = glength;
	}

	public void setPbg(DoubleMatrix2D p){
		// Stored transposed, so p must be one row of four frequencies; getLogOdds needs a 4x1
		// column.
		this.pbgT = new Matrix2(p.viewDice());

	}
}
