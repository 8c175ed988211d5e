/*
 * Builds window-based features from digit-coded sequences. Each k-mer, and optionally each pair of
 * equal-length halves separated by a gap, counts as a feature for a sequence when at least minN
 * copies of it start within windowSize positions of one another. scanFeatures drives the work.
 * processSequenceFiles reads each named sequence, trims it to the configured bounds and calls
 * getMotifCounts, which codes every motif as a number, gives it an index shared by all sequences
 * and marks its start positions in motifPositions. findMotifsInWindows applies the window rule and
 * stores per-sequence counts, from which scanFeatures fills the presence matrix and the feature
 * list.
 */
package edu.columbia.ccls.medusa.sequence;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.map.OpenDoubleIntHashMap;
import cern.colt.map.OpenIntIntHashMap;
import cern.colt.matrix.impl.Matrix2;

import edu.columbia.ccls.medusa.MedusaConfiguration;
import edu.columbia.ccls.medusa.io.MedusaReader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class WindowMotifBuilder extends SequenceScanFeatureReader implements FeatureScannable{
	/**
	 * Maps each dimer code to its motif index, so later sequences reuse the same index for the
	 * same dimer.
	 */
	private OpenDoubleIntHashMap dimers = null;
	private int maxKmer = 7;
	private int minKmer = 3;
	private int minDimer = 3;
	private int maxDimer = 4;
	private int maxDimerGap;
	private boolean findDimers;

	int lenLongestSeq = 0;

	int minN;
	int windowSize;

	int nMotifTypes;
	/**
	 * Row of motifPositions used by each motif index, kept parallel to motifVal.
	 */
	private IntArrayList offsets;
	
	/**
	 * Rows are motif types and columns are sequence positions. A cell holds the motif index plus
	 * one where that motif starts and 0 where nothing does, so index 0 can still be told apart
	 * from an empty cell.
	 */
	double[][] motifPositions;
	/**
	 * Maps motif code to motif index in first-seen order, shared by every sequence read; plain
	 * k-mers have whole-number codes, while dimer codes have a fractional part.
	 */
	protected OpenDoubleIntHashMap motifSeen;
	/**
	 * Codes of motifs that passed the window test in at least one sequence, mapped to their row in
	 * the feature matrix.
	 */
	protected OpenDoubleIntHashMap featureSeen;
	protected DoubleArrayList featureVal = null;

	/**
	 * Scratch list of one motif's start positions, refilled for every motif in
	 * findMotifsInWindows.
	 */
	int[] wStart;
	private boolean RC_is_same;

	//**********************************************************************
	// CONSTRUCTOR METHOD
	//**********************************************************************
	public WindowMotifBuilder(MedusaConfiguration config, int uniqueFF, 
			OpenDoubleIntHashMap vectorCode, int minN, int windowSize) {
		super(config, uniqueFF, vectorCode);

		motifSeen = new OpenDoubleIntHashMap();
		featureSeen = new OpenDoubleIntHashMap();
		featureVal = new DoubleArrayList();
		motifPositions = new double[1][1];
		offsets = new IntArrayList();

		this.maxKmer = config.getMaxKmer()[uniqueFF];
		this.minKmer = config.getMinKmer()[uniqueFF];
		this.minDimer = config.getMinDimer()[uniqueFF];
		this.maxDimer = config.getMaxDimer()[uniqueFF];
		this.findDimers = config.isFindDimers()[uniqueFF];
		this.maxDimerGap = config.getDimersMaxgap()[uniqueFF];
		
		dimers = new OpenDoubleIntHashMap();

		this.minN = minN;
		this.windowSize = windowSize;
		
		int maxMotif = maxKmer;
		int minMotif = minKmer;
		if (maxDimer > maxKmer) {
			maxMotif = maxDimer;
		}
		if (minDimer < minKmer) {
			minMotif = minDimer;
		}
		
		// Example: k-mers 3 to 7 and dimers 3 to 4 give 5 lengths; with maxDimerGap 2 there are 5
		// times 4 = 20 rows, one block for plain k-mers and one block for each gap from 1 to 3.
		nMotifTypes = maxMotif - minMotif + 1;
		if (findDimers) {
			nMotifTypes = nMotifTypes * (maxDimerGap+2);
		}
		RC_is_same = config.isRCSameAsOriginal();
		wStart = new int[1000];
		
	}
	//**********************************************************************
	// PUBLIC METHODS
	//**********************************************************************	
	public String getSourceDescription() {
		return "All homotypic motifs/dimers between min and max length in window with n appearances generated from sequence.";
	}	
	public int getSourceType() {
		return Feature.SOURCE_WINDOW;
	}
	public String getSourceName() {
		return WindowMotifBuilder.class.getSimpleName();
	}
	
	//**********************************************************************
	// PRIVATE METHODS
	//**********************************************************************	
	// Collects motif information from the sequences
	protected void processSequenceFiles() {
		String seq = "";
		int currentID = 0;
		try {
			String cleanFileName = fastaFileName + ".clean";
			new MedusaReader().createCleanFile(fastaFileName, cleanFileName, maxSeqLen, validNames);
			FileReader f = new FileReader(cleanFileName);
			BufferedReader buf = new BufferedReader(f);
			String line = buf.readLine();
			while (line != null) {
				// The clean file alternates name lines and sequence lines; for a name not in
				// validNames, the sequence line is skipped below so that the pairing stays
				// aligned.
				if (validNames.containsKey(line)) {
					currentID = validNames.get(line);
					seq = buf.readLine();
					int seqLen = seq.length();
					int upper = uBound;
					if (uBound > seqLen) {
						upper = seqLen;
					}
					
					// lBound is 1-based and inclusive, and uBound is capped at the sequence
					// length. For example, lBound 5 and uBound 20 keep characters 5 to 20 through
					// substring(4, 20); a bound of 0 leaves that side unlimited.
					if (lBound == 0 && upper > 0) {
						seq = seq.substring(0, upper);
					} else if (lBound > 0 && upper == 0) {
						seq = seq.substring(lBound - 1);
					} else if (lBound > 0 && upper > 0) {
						seq = seq.substring(lBound - 1, upper);
					}

					//First we parse out all the kmers from each sequence
					getMotifCounts(currentID,seq);

					//Next we add the frequencies from this sequence
					addBackground(seq);
					
				} else {
					buf.readLine();
				}
				line = buf.readLine();
			}
			buf.close();
		} catch (FileNotFoundException e) { 
			throw new RuntimeException(e);

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void scanFeatures() {

		processSequenceFiles();
		int nseq = this.validGeneNames.length;
		
		// 2) set the matrix of features identified (nRows=uniqueFeatures, nCols=geneSequences
		// size of number of unique oligos in all sequences
		features = new QuickBitMatrix(featureSeen.size(), nseq);
		OpenIntIntHashMap tmpCount = null;
		for (int i=0;i<nseq;i++){
			tmpCount = (OpenIntIntHashMap)fastaToMotifCount.get(i);
			if (tmpCount == null) {
				throw new IllegalArgumentException("MISSING FASTA ENTRY: " + validGeneNames[i]);
			}
			IntArrayList k = tmpCount.keys();
			for (int j=0;j<k.size();j++){
				// Count-map keys are feature indexes; featureVal turns an index into its code and
				// featureSeen turns the code back into the same index, because both maps are
				// filled together.
				double codeVal = featureVal.get(k.get(j));
				features.put(featureSeen.get(codeVal),i,true);
			}
		}

		// 3) return the vector of the unique features for the sequence
		featureList = new Matrix2(featureVal.size(), FEATURE_COLUMNS);
		for(int i=0; i<featureVal.size(); i++){
			double val = featureVal.get(i);
			featureList.setQuick(i, ML_INTERNAL, val);
			// The type is the first decimal of the code: 0 for plain k-mers and 1 to 4 for the
			// dimer kinds from findDimer. For example, code 1234.203 gives 10 times 0.203 = 2.03,
			// which truncates to 2.
			featureList.setQuick(i, ML_TYPE, (int) (10.0*(val-Math.floor(val))));
			featureList.setQuick(i, ML_SOURCE, Feature.SOURCE_WINDOW);
			featureList.setQuick(i, ML_WINDOWSIZE, this.windowSize);
			featureList.setQuick(i, ML_WINDOWCOUNT, this.minN);
		}
		
	}

	/**
	 * Codes each k-mer as the number its digits spell ("132" becomes 132.0), so the sequence must
	 * hold only digits; dimer codes come from findDimer. This sequence's window counts are stored
	 * under currentID once all positions are marked.
	 */
	private void getMotifCounts(int currentID,String seq) {
		int lenSeq = seq.length();
		char[] seqChar = seq.toCharArray();
		double key = 0;
		double keyRev = 0;
		double codeValRC = 0.0;

		int minMotif = minKmer;
		int maxMotif = maxKmer;
		if (minDimer < minKmer) {
			minMotif = minDimer;
		}
		if (maxDimer > maxKmer) {
			maxMotif = maxDimer;
		}
		int kmerEnd = maxMotif;
		
		int cSum = 0;
		int cSum2 = 0;

		// The matrix is reallocated only when this sequence is longer than every earlier one;
		// otherwise it is cleared and reused, and columns beyond this sequence stay 0.
		if (lenSeq>motifPositions[0].length) { 
			motifPositions = new double[nMotifTypes][lenSeq];
		} else {
			for (int i=0;i<motifPositions.length;i++) {
				for (int j=0;j<(motifPositions[0].length);j++) {
					motifPositions[i][j] = 0;
				}
			}			
		}
		
		double codeVal = 0.0;
		String kmer;
		for (int i=0;i<lenSeq;i++) {
			// Near the end of the sequence, the longest k-mer is limited to the characters that
			// remain, so substring never runs past the end.
			if ((lenSeq - i) < maxMotif){
				kmerEnd = lenSeq - i;
			}
			for (int j=minMotif;j<=kmerEnd;j++){
				kmer = seq.substring(i, i+j);
				key = Double.parseDouble(kmer);
				keyRev = revComp(kmer);
				int l = kmer.length();

				if (l >= minKmer && l <= maxKmer) {
					cSum = 0;
					// When a k-mer and its reverse complement count as one motif, whichever of the
					// two was seen first holds the index, and both map to it.
					if (RC_is_same) {
						if (!motifSeen.containsKey(key) && !motifSeen.containsKey(keyRev)) {
							motifSeen.put(key, motifSeen.size());
							motifVal.add(key);
							offsets.add(j-minKmer);
						}
						if (motifSeen.containsKey(keyRev)) {
							cSum = motifSeen.get(keyRev);
						} else {
							cSum = motifSeen.get(key);
						}
					} else {
						if (!motifSeen.containsKey(key)) {
							motifSeen.put(key, motifSeen.size());
							motifVal.add(key);
							offsets.add(j-minKmer);
						}
						cSum = motifSeen.get(key);
					}

					// Plain k-mers are placed in rows by length; for example, a 5-mer with minKmer
					// 3 goes in row 2.
					motifPositions[j-minKmer][i] = cSum+1;

				}
				if (findDimers && (l >= minDimer && l <= maxDimer)) {
					int lenDimer = kmer.length() * 2;
					for (int l2=1;l2<=maxDimerGap+1;l2++) {
						// The second half ends at i + 2l + l2 - 1; once one gap runs past the
						// sequence, every longer gap would too, so the loop stops.
						if (i+lenDimer+l2-1 >= seq.length()){
							break;
						} else {
							codeVal = findDimer(seqChar,i,kmer.length(),key,l2);
							if (codeVal > 0) {
								cSum2 = -1;
								if (RC_is_same) {
									// X_gap_Y reverse-complements to rc(Y)_gap_rc(X) of the same kind,
									// whose first half is rc(X), comp(X), rev(X) or X for the kinds 1 to 4.
									String rev = new StringBuilder(kmer).reverse().toString();
									double[] firstHalfRC = {keyRev, revComp(rev), Double.parseDouble(rev), key};
									codeValRC = firstHalfRC[(int) (10.0*(codeVal-Math.floor(codeVal))) - 1] + (codeVal - Math.floor(codeVal));
									if (dimers.containsKey(codeVal) || dimers.containsKey(codeValRC)) {
										cSum2 = dimers.containsKey(codeVal) ? dimers.get(codeVal) : dimers.get(codeValRC);
									} else if (dimers.containsKey(codeVal-.001) || dimers.containsKey(codeValRC-.001)) {
										cSum2 = dimers.containsKey(codeVal-.001) ? dimers.get(codeVal-.001) : dimers.get(codeValRC-.001);
									} else if (dimers.containsKey(codeVal+.001) || dimers.containsKey(codeValRC+.001)) {
										cSum2 = dimers.containsKey(codeVal+.001) ? dimers.get(codeVal+.001) : dimers.get(codeValRC+.001);
									}
								} else {
									if (dimers.containsKey(codeVal)) {
										cSum2 = dimers.get(codeVal);
									} else if (dimers.containsKey(codeVal-.001)) {
										cSum2 = dimers.get(codeVal-.001);
									} else if (dimers.containsKey(codeVal+.001)) {
										cSum2 = dimers.get(codeVal+.001);
									}
								}
								// one row per half-length and gap after the rows of the plain k-mers
								int searchIndex = (maxMotif-minMotif+1)*l2 + j-minMotif;
								if (cSum2 == -1) {
									motifSeen.put(codeVal, motifSeen.size());
									motifVal.add(codeVal);
									dimers.put(codeVal, motifSeen.size()-1);
									offsets.add(searchIndex );
									cSum2 = motifSeen.size()-1;
								}	
								// The mark goes in the row recorded when the entry was created,
								// which for a reused neighbouring-gap entry is that entry's row.
								motifPositions[offsets.get(cSum2)][i] = cSum2+1;
							}
						}
					}
				}
			}
		}
		fastaToMotifCount.put(currentID,findMotifsInWindows(motifPositions));
		
	}

	/**
	 * For each motif index, collects the positions in its row that hold the index plus one. The
	 * motif is kept as a feature when some run of minN consecutive occurrences spans at most
	 * windowSize positions. The returned map pairs each feature index with the motif's total
	 * occurrences in the sequence.
	 */
	private OpenIntIntHashMap findMotifsInWindows(double[][] motifPositions2) {
		OpenIntIntHashMap myfastaToMotifCount = new OpenIntIntHashMap();
		
		for (int j=0;j<wStart.length;j++) {
			wStart[j] = -1;
		}

		int nSeen = 0;
		int found = 0;
		for (int i=0;i<motifSeen.size();i++) {
			nSeen = i+1;
			for (int j=0;j<found;j++) {
				wStart[j] = -1;
			}
			found = 0;
			int searchIndex = offsets.get(i);
			for (int j=0;j<motifPositions2[0].length;j++) {
				if (motifPositions2[searchIndex][j] == nSeen) {
					wStart[found] = j;
					wStart[found+1] = -1; //Set the next index as -1 to block anything that was once here...
					found += 1;
				}
			}
			if (found >= minN) {
				for (int j=0;j<found;j++) {
					// curr is the start of the minN-th occurrence counted from j, and -1 means
					// fewer than minN occurrences remain. Example: with minN 3, windowSize 50 and
					// starts 10, 40, 55 and 200, j 0 gives curr 55; 55 - 10 = 45 fits, so the
					// stored count is 4.
					int curr = wStart[j+minN-1];
					if (curr == -1) {
						break;
					} else	if (curr-wStart[j] <= windowSize) {
						double tmpKey = motifVal.get(i);
						if (!featureSeen.containsKey(tmpKey)) {
							// motifValToIdx receives the same feature index, keeping it in step
							// with featureVal.
							featureSeen.put(tmpKey,featureSeen.size());
							motifValToIdx.put(tmpKey,featureSeen.size()-1);
							featureVal.add(tmpKey);
						}
						myfastaToMotifCount.put(featureSeen.get(tmpKey),found);
						break;
					}
				}
			}
		}		
		
		return myfastaToMotifCount;

	}

	/**
	 * Compares the first half with the l characters that begin l2 positions after it: a direct
	 * repeat scores 0.1, a reversed one 0.2, a complemented one 0.3 and a reverse-complemented one
	 * 0.4, tested in that order. Digits 1 to 4 are read as char codes 49 to 52, with 1 paired to 4
	 * and 2 paired to 3. The result is codeVal plus that kind plus l2/1000, or 0 when none
	 * applies.
	 */
	private double findDimer(char[] seqChar,int i,int l,double codeVal,int l2) {
		int pass = 1;
		int rc = 1;
		int passPal = 1;
		int rcPal = 1;
		int prevNuc = 48;
		int prevNucRC = 48;
		int prevNucPal = 48;
		int prevNucRCPal = 48;
		
		int nuc1 = i;
		int nuc2 = i+l+l2+l;
		// nuc2RC is the last character of the second half, which is read backwards; nuc2 - l is
		// its first character.
		int nuc2RC = i+(l*2)+l2-1;
		for (int k=0;k<l;k++){
			prevNuc = seqChar[nuc1+k];
			prevNucRC = seqChar[nuc2RC-k];
			prevNucPal =  seqChar[nuc2-l+k];
			if (prevNuc == 49){
				prevNucRCPal = 52;
			} else if (prevNuc == 50) {
				prevNucRCPal = 51;
			} else if (prevNuc == 51) {
				prevNucRCPal = 50;
			} else if (prevNuc == 52) {
				prevNucRCPal = 49;
			}

			if (prevNuc != prevNucPal){
				pass = 0;
			}
			if (prevNuc != prevNucRC){
				rc = 0;
			}
			if (prevNucRCPal != prevNucPal ){
				passPal = 0;
			}
			if (prevNucRCPal != prevNucRC){
				rcPal = 0;
			}
		}
		// Example: a reversed repeat of half 123 with l2 2 gives 123 + 0.2 + 0.002 = 123.202.
		double scoreW = l2/1000.0;
		if (pass == 1) {
			return (scoreW + 0.1 + codeVal);
		} else if (rc == 1) {
			return (scoreW + 0.2 + codeVal);
		} else if (passPal == 1) {
			return (scoreW + 0.3 + codeVal);
		} else if (rcPal == 1) {
			return (scoreW + 0.4 + codeVal);
		} else {
			return 0.0;
		}
	}

}
