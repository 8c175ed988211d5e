/*
 * Checks how Feature turns encoded doubles into names and PSSMs. In motif codes each digit is a
 * base: 1 to 4 stand for A, C, G, T and 5 for a gap. In dimer codes the first half comes before
 * the point; after it come a kind digit and two gap digits. The kind derives the second half:
 * equal copies it, rev reverses, comp complements, and rc reverse-complements.
 */
package edu.columbia.ccls.medusa.sequence;

import static org.junit.jupiter.api.Assertions.*;

import cern.colt.matrix.impl.Matrix2;

import org.junit.jupiter.api.Test;

class FeatureTest {

    static final Matrix2 UNIFORM = new Matrix2(1, 4, 0.25);

    @Test
    void namesAndPssmsFromEncodedValues() {
        assertEquals("ACGT", Feature.getName(1234.0, Feature.MT_MOTIF));
        assertEquals("AC_T", Feature.getName(1254.0, Feature.MT_MOTIF));
        assertEquals("ACG__ACG", Feature.getName(123.102, Feature.MT_DIMER_EQUAL));
        assertEquals("AAC_CAA", Feature.getName(112.201, Feature.MT_DIMER_REV));
        assertEquals("AAC_TTG", Feature.getName(112.301, Feature.MT_DIMER_COMP));
        assertEquals("AAC_GTT", Feature.getName(112.401, Feature.MT_DIMER_RC));
        // Code 152.201 has a 5 inside the first half, so A_C reversed with gap 1 gives A_C_C_A.
        assertEquals("A_C_C_A", Feature.getName(152.201, Feature.MT_DIMER_REV));
        assertEquals("A_C_C_A", new Feature(0, 152.201, Feature.MT_DIMER_REV, Feature.SOURCE_WINDOW).getName());
        assertEquals("Generic_2.5", Feature.getName(2.5, Feature.MT_GENERIC));

        Matrix2 single = Feature.createPssm(13.0, Feature.MT_MOTIF, UNIFORM, 0.25);
        // Each column is (1 − p) on the coded base plus p times the background: 0.75 + 0.25·0.25 =
        // 0.8125, and 0.0625 elsewhere. Code 13 gives two columns, A and G.
        assertArrayEquals(new double[] {0.8125, 0.0625, 0.0625, 0.0625}, single.viewColumn(0).toArray());
        assertArrayEquals(new double[] {0.0625, 0.0625, 0.8125, 0.0625}, single.viewColumn(1).toArray());

        Matrix2 rc = Feature.createPssm(112.402, Feature.MT_DIMER_RC, UNIFORM, 0);
        // Gap 2 between two 3-base halves gives 3 + 2 + 3 = 8 columns. The name is then recovered
        // from the matrix alone.
        assertEquals(8, rc.columns());
        assertEquals("AAC__GTT", new Feature(0, rc.toArray(), Feature.MT_DIMER_RC, Feature.SOURCE_WINDOW).getName());
        Matrix2 rev = Feature.createPssm(112.401, Feature.MT_DIMER_REV, UNIFORM, 0);
        assertEquals("AAC_CAA", new Feature(0, rev.toArray(), Feature.MT_DIMER_REV, Feature.SOURCE_WINDOW).getName());
        Matrix2 comp = Feature.createPssm(112.401, Feature.MT_DIMER_COMP, UNIFORM, 0.5);
        assertEquals(0, comp.viewColumn(3).zSum());
        // With gap 1, column 3 is all zero. Column 4 is T, the complement of the first A: 0.5 +
        // 0.5·0.25 = 0.625.
        assertEquals(0.625, comp.get(3, 4));
    }

    @Test
    void gapsCopiesAndRefusals() {
        Feature dimer = new Feature(3, 123.102, Feature.MT_DIMER_EQUAL, Feature.SOURCE_WINDOW);
        assertEquals("ACG__ACG", dimer.getName());
        // getGap is the number of gap positions between halves, and 0 for a plain motif.
        assertEquals(2, dimer.getGap());
        assertEquals(0, new Feature(0, 1234.0, Feature.MT_MOTIF, Feature.SOURCE_WINDOW).getGap());

        dimer.setMotifIdxs(new int[] {1, 2});
        // The copy keeps the name and motif index 3 but not the agglomerated indexes, so only the
        // original reports being agglomerated.
        Feature copy = dimer.copy();
        assertEquals("ACG__ACG", copy.getName());
        assertEquals(3, copy.getMotifIdx());
        assertFalse(copy.isAgglomerated());
        assertTrue(dimer.isAgglomerated());

        Feature generic = new Feature(1, 7.0, Feature.MT_GENERIC, Feature.SOURCE_GENERIC);
        assertFalse(generic.isPssm());
        assertEquals(7.0, generic.copy().getInternal());
        assertEquals("Generic_7.0", generic.copy().getName());

        // The constructors check their arguments. A 3 x 2 PSSM array, a negative index, kind 9 and
        // source 9 are refused, and a generic feature takes no PSSM.
        assertThrows(IllegalArgumentException.class, () -> new Feature(0, new double[3][2], 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Feature(-1, 1.0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Feature(0, 1.0, 9, 0));
        assertThrows(IllegalArgumentException.class, () -> new Feature(0, 1.0, 0, 9));
        assertThrows(RuntimeException.class, () -> generic.setPssm(new double[2][1]));
    }
}
