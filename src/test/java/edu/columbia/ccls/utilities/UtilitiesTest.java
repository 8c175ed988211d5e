/*
 * Checks small array, matrix and sparse-array helpers by example, pinning down their order,
 * duplicate, case and default-value rules, and checks that shuffle spreads evenly over many runs.
 */
package edu.columbia.ccls.utilities;

import static org.junit.jupiter.api.Assertions.*;

import cern.colt.matrix.DoubleFactory1D;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void arrayHelpers() {
        // diff drops every copy of each removed value and keeps the rest in their original order.
        assertArrayEquals(new int[] {1, 2}, ArrayUtils.diff(new int[] {5, 1, 5, 2}, new int[] {5, 5}));
        assertArrayEquals(new int[] {1, 2, 3}, ArrayUtils.diff(new int[] {1, 2, 3}, new int[] {9}));
        // unique keeps values in first-seen order instead of sorting them.
        assertArrayEquals(new int[] {3, 1, 2}, ArrayUtils.unique(new int[] {3, 1, 3, 2}));
        // intersection follows the second array's order and keeps its duplicates, so {1} with {1,
        // 1} gives {1, 1}.
        assertArrayEquals(new int[] {4, 2}, ArrayUtils.intersection(new int[] {2, 4}, new int[] {4, 7, 2}));
        assertArrayEquals(new int[] {1, 1}, ArrayUtils.intersection(new int[] {1}, new int[] {1, 1}));
        // ripIntArray(2, 3) yields three values starting at 2. The one-argument forms count up
        // from 0, and a length of zero is refused.
        assertArrayEquals(new int[] {2, 3, 4}, ArrayUtils.ripIntArray(2, 3));
        assertArrayEquals(new double[] {0, 1, 2}, ArrayUtils.ripDoubleArray(3));
        assertEquals(7, ArrayUtils.ripDoubleArray(2.3, 7).length);
        assertThrows(IllegalArgumentException.class, () -> ArrayUtils.ripIntArray(0));
        // indexOfI ignores case; indexOf does not.
        assertEquals(1, ArrayUtils.indexOfI("B", new String[] {"a", "b"}));
        assertEquals(-1, ArrayUtils.indexOf("B", new String[] {"a", "b"}));
        // Keys are trimmed, so " y" and "y " collide and the later index, 2, wins.
        assertEquals(Integer.valueOf(2), ArrayUtils.getIndexStringHash(new String[] {"x", " y", "y "}).get("y"));
        assertTrue(ArrayUtils.isSupersetOf(new int[] {1, 2, 3}, new int[] {3, 1}));
        assertFalse(ArrayUtils.isIncreasing(new int[] {1, 3, 2}));
        // Equal neighbours still count as decreasing.
        assertTrue(ArrayUtils.isDecreasing(new int[] {3, 3, 1}));
        // shuffleIndices ignores the array's contents and returns a permutation of 0 to length -
        // 1.
        int[] shuffled = ArrayUtils.shuffleIndices(new int[5]);
        Arrays.sort(shuffled);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, shuffled);
        // each of the six orders of three values about as often as the others
        HashMap<String, Integer> orders = new HashMap<String, Integer>();
        // Each order is expected 10000 times with a standard deviation of about 91, from
        // sqrt(60000 * 1/6 * 5/6). The bound of 600 is therefore about 6.6 deviations, so a fair
        // shuffle should almost never fail.
        for (int i = 0; i < 60000; i++) {
            orders.merge(Arrays.toString(ArrayUtils.shuffle(new int[] {0, 1, 2})), 1, Integer::sum);
        }
        assertEquals(6, orders.size());
        for (int n : orders.values()) {
            assertTrue(Math.abs(n - 10000) < 600, orders.toString());
        }
        assertArrayEquals(new int[] {3, 2, 1}, ArrayUtils.reverse(new int[] {1, 2, 3}));
        assertArrayEquals(new int[] {0, 2}, ArrayUtils.findNonZeroIndices(new int[] {1, 0, 5}));
    }

    @Test
    void matrixAndSparseHelpers() {
        // The result holds the indices of the 2 smallest values in ascending order of value: 0.1
        // at index 1, then 0.2 at index 2.
        assertArrayEquals(new int[] {1, 2}, MatrixUtils.getSortedIndices(DoubleFactory1D.dense.make(new double[] {0.3, 0.1, 0.2}), 2));
        assertThrows(IllegalArgumentException.class,
                () -> MatrixUtils.getSortedIndices(DoubleFactory1D.dense.make(2), 3));
        // Normalizing divides by the total, 4, so 1 becomes 0.25.
        DoubleMatrix2D m = MatrixUtils.normalize(DoubleFactory2D.dense.make(new double[][] {{1, 3}}));
        assertEquals(0.25, m.get(0, 0));
        // The default tolerance accepts a difference of 0.000001, while an explicit tolerance of
        // 0.05 rejects 0.1.
        assertTrue(Utils.aboutEqual(1.0, 1.000001));
        assertFalse(Utils.aboutEqual(1.0, 1.1, 0.05));

        SparseArray<String> a = new SparseArray<String>("none");
        // put returns the previous value, or the default for an unset index. Putting the default
        // back makes get return the default again.
        assertEquals("none", a.put(3, "x"));
        assertEquals("x", a.get(3));
        assertEquals("x", a.put(3, "none"));
        assertEquals("none", a.get(3));
        // get with a fallback returns that fallback for an unset index.
        assertEquals("alt", new SparseArray<String>(null).get(1, "alt"));
    }
}
