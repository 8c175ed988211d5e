package edu.columbia.ccls.medusa.io;

import cern.colt.bitvector.QuickBitMatrix;

import edu.columbia.ccls.io.DataReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the inputs of a run: bit matrices and FASTA sequences. Bases are coded A=1, C=2, G=3,
 * T=4; other letters are left out.
 */
public class MedusaReader {

    protected ArrayList<int[]> sequences;

    /**
     * Reads a whitespace-separated 0/1 text matrix.
     */
    public QuickBitMatrix readBitMatrix(String file) {
        try {
            return DataReader.createQuickBitMatrix(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads every record of a FASTA file, in file order; getSequences returns them.
     */
    public void readSequences(String fastaFile) {
        sequences = new ArrayList<int[]>();
        try {
            for (String[] record : readFasta(fastaFile)) {
                int[] seq = new int[record[1].length()];
                for (int i = 0; i < seq.length; i++) {
                    seq[i] = record[1].charAt(i) - '0';
                }
                sequences.add(seq);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return one coded int[] per record of the last file read
     */
    public ArrayList<int[]> getSequences() {
        return sequences;
    }

    /**
     * Writes each record as two lines: its name (the header without '>') and its sequence coded
     * as the digits 1-4, cut to maxSeqLen when that is above 0. Every record is written; the
     * reader skips the names that validNames does not hold.
     */
    public void createCleanFile(String fastaFile, String cleanFile, int maxSeqLen, HashMap<String, Integer> validNames)
            throws IOException {
        FileWriter out = new FileWriter(cleanFile);
        for (String[] record : readFasta(fastaFile)) {
            String seq = record[1];
            if (maxSeqLen > 0 && seq.length() > maxSeqLen) {
                seq = seq.substring(0, maxSeqLen);
            }
            out.write(record[0] + "\n" + seq + "\n");
        }
        out.close();
    }

    /**
     * @return {name, coded sequence} for each record
     */
    protected ArrayList<String[]> readFasta(String fastaFile) throws IOException {
        ArrayList<String[]> records = new ArrayList<String[]>();
        ArrayList<StringBuilder> seqs = new ArrayList<StringBuilder>();
        BufferedReader br = new BufferedReader(new FileReader(fastaFile));
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.startsWith(">")) {
                records.add(new String[] {line.substring(1).trim(), null});
                seqs.add(new StringBuilder());
            } else if (!seqs.isEmpty()) {
                for (char c : line.toUpperCase().toCharArray()) {
                    int code = "ACGT".indexOf(c) + 1;
                    if (code > 0) {
                        seqs.get(seqs.size() - 1).append(code);
                    }
                }
            }
        }
        for (int i = 0; i < records.size(); i++) {
            records.get(i)[1] = seqs.get(i).toString();
        }
        br.close();
        return records;
    }
}
