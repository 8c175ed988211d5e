/*
 * Writes small text files to a temporary folder and checks DataReader and MatrixIO on them. The
 * checks cover comment and blank-line handling, dense, sparse and bit matrices, the tab-separated
 * write format, and refusal of ragged rows. A last test counts open file descriptors to check that
 * readers release their files whether they succeed or throw.
 */
package edu.columbia.ccls.io;

import static org.junit.jupiter.api.Assertions.*;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.impl.SparseDoubleMatrix2D;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataReaderTest {

    @TempDir
    Path dir;

    /**
     * Each test gets a fresh folder, so reusing a name only overwrites within that test.
     */
    String write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.writeString(p, text);
        return p.toString();
    }

    @Test
    void readsLinesAndMatricesAndWritesThemBack() throws Exception {
        // The lines cover a whole-line comment, a trailing comment, a blank line and an indented
        // comment line; only the two names survive.
        String lines = write("lines.txt", "# header\n  geneA # note\n\n  # indented\ngeneB\n");
        assertEquals(Arrays.asList("geneA", "geneB"), DataReader.readLines(lines));
        assertArrayEquals(new String[] {"geneA", "geneB"}, DataReader.createStringColumnVector(lines));

        // The blank line between rows is skipped, giving a 2 x 3 matrix.
        String mat = write("m.txt", "1 0 2.5\n\n0 3 0\n");
        DoubleMatrix2D dense = DataReader.createDenseDoubleMatrix(mat, 0);
        assertTrue(dense instanceof DenseDoubleMatrix2D);
        assertEquals(2.5, dense.get(0, 2));
        assertEquals(3, dense.get(1, 1));
        DoubleMatrix2D sparse = DataReader.createSparseDoubleMatrix(mat, 0);
        assertTrue(sparse instanceof SparseDoubleMatrix2D);
        // Counts the three non-zero cells: 1, 2.5 and 3.
        assertEquals(3, sparse.cardinality());

        // Any non-zero value, 2.5 included, becomes a true bit.
        QuickBitMatrix bits = DataReader.createQuickBitMatrix(mat);
        assertEquals(2, bits.rows());
        assertEquals(3, bits.columns());
        assertTrue(bits.get(0, 2));
        assertFalse(bits.get(0, 1));
        assertTrue(bits.get(1, 1));

        String out = dir.resolve("out.txt").toString();
        MatrixIO.write(dense, out);
        // Every value, including the last in a row, is followed by a tab, and 1.0 is written as
        // "1".
        assertEquals("1\t0\t2.5\t\n0\t3\t0\t\n", Files.readString(Path.of(out)));
        assertEquals(dense, MatrixIO.read(out));
        MatrixIO.writeDense(bits, out);
        assertEquals("1\t0\t1\t\n0\t1\t0\t\n", Files.readString(Path.of(out)));
        assertEquals(dense.copy().assign(new double[][] {{1, 0, 1}, {0, 1, 0}}), MatrixIO.readDense(out));
    }

    @Test
    void excludedValueIsTheFillAndRaggedRowsAreRefused() throws Exception {
        // Cells written as 5, the value passed in, still read back as 5, while the 1 keeps its
        // value.
        DoubleMatrix2D m = DataReader.createDoubleMatrix(write("m.txt", "5 1\n5 5\n"), 5, false, true);
        assertEquals(5, m.get(1, 1));
        assertEquals(1, m.get(0, 1));
        // The second row has one value against the first row's two, so the read is refused.
        assertThrows(FileFormatException.class, () -> DataReader.createDenseDoubleMatrix(write("r.txt", "1 2\n3\n"), 0));
        assertThrows(FileFormatException.class, () -> MatrixIO.readDense(write("r2.txt", "1 2\n3\n")));
    }

    @Test
    void readersCloseTheirFilesOnSuccessAndOnError() throws Exception {
        String mat = write("c.txt", "1 0\n0 3\n");
        String ragged = write("cr.txt", "1 2\n3\n");
        // the first pass loads the classes; the second must leave no file open
        for (int pass = 0; pass < 2; pass++) {
            // Reads /proc/self/fd, which exists on Linux, and counts the process's open
            // descriptors before the readers run.
            int open = new File("/proc/self/fd").list().length;
            DataReader.readLines(mat);
            DataReader.createSparseDoubleMatrix(mat, 0);
            MatrixIO.read(mat);
            assertThrows(FileFormatException.class, () -> DataReader.createDenseDoubleMatrix(ragged, 0));
            assertThrows(FileFormatException.class, () -> MatrixIO.readDense(ragged));
            // A non-numeric cell throws while the file is open, which tests closing on a parse
            // error.
            assertThrows(NumberFormatException.class, () -> MatrixIO.readDense(write("x.txt", "1 x\n")));
            if (pass == 1) {
                // Only pass 1 is compared. An equal count means every reader, including those that
                // threw, closed its file.
                assertEquals(open, new File("/proc/self/fd").list().length);
            }
        }
    }
}
