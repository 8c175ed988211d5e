/*
 * Compares and merges PSSMs built from motif codes with pseudocount 0.1 over a uniform background.
 * JensenShannonDivergence scores a pair over alignments on both strands and returns a six-entry
 * array: entry 0 is the distance, and entry 5 is 1 for a same-strand match and 2 for a reverse
 * complement, as seen here. PssmFunctions adds two PSSMs with weights, either aligned or column by
 * column, within a maximum length.
 */
package edu.columbia.ccls.medusa.sequence.pssm;

import static org.junit.jupiter.api.Assertions.*;

import cern.colt.matrix.impl.Matrix2;

import edu.columbia.ccls.medusa.sequence.Feature;

import org.junit.jupiter.api.Test;

class PssmComparisonTest {

    static final Matrix2 BG = new Matrix2(1, 4, 0.25);

    static Matrix2 pssm(double code) {
        return Feature.createPssm(code, Feature.MT_MOTIF, BG, 0.1);
    }

    @Test
    void divergenceOverAlignmentsOnBothStrands() {
        JensenShannonDivergence js = new JensenShannonDivergence(new double[] {0.25, 0.25, 0.25, 0.25}, 6);
        assertArrayEquals(new double[] {0, 0, 0, 0, 0, 1}, js.getDistance(pssm(1234).toArray(), pssm(1234).toArray()));
        // AACC against GGTT matches exactly on the opposite strand: distance 0, orientation 2.
        double[] reverse = js.getDistance(pssm(1122), pssm(3344), 1, 1);
        assertEquals(0, reverse[0]);
        assertEquals(2, reverse[5]);
        assertTrue(js.getDistance(pssm(1123), pssm(1133), 1, 1)[0] > 0);

        // The shorter CGT against ACGT still scores above zero. TGCA against CGT gives a different
        // value, and TAC against ACGT a larger one.
        double shorter = js.getDistance(pssm(1234), pssm(234), 1, 1)[0];
        assertTrue(shorter > 0);
        assertNotEquals(shorter, js.getDistance(pssm(4321), pssm(234), 1, 1)[0], 1e-6);
        assertTrue(js.getDistance(pssm(1234), pssm(412), 1, 1)[0] > shorter);
    }

    @Test
    void weightedAdditionAlignedOrColumnByColumn() {
        PssmFunctions functions = new PssmFunctions(BG, 4, null);
        Matrix2 aligned = functions.addPssms(pssm(1234), pssm(234), 1, 1, BG, true);
        assertEquals("ACGT", PssmFunctions.approxPssm(aligned.toArray()));
        // CGT aligns inside ACGT, so column 3 is T in both and stays 0.925, with 0.025 elsewhere.
        assertArrayEquals(new double[] {0.025, 0.025, 0.025, 0.925}, aligned.viewColumn(3).toArray(), 1e-12);

        Matrix2 weighted = functions.addPssms(pssm(1234), pssm(4321), 3, 1, BG, false);
        // Column 0 weights 3:1: A is (3·0.925 + 0.025)/4 = 0.7 and T is (3·0.025 + 0.925)/4 =
        // 0.25.
        assertArrayEquals(new double[] {0.7, 0.025, 0.025, 0.25}, weighted.viewColumn(0).toArray(), 1e-12);
        // With equal entries in every column, ties resolve to A.
        assertEquals("AAAA", PssmFunctions.approxPssm(new double[4][4]));

        functions.setMaxPssmLength(3);
        // Once the maximum length is 3, summing two 4-column PSSMs is refused.
        assertThrows(RuntimeException.class, () -> functions.addPssms(pssm(1234), pssm(1234), 1, 1, BG, false));
    }
}
