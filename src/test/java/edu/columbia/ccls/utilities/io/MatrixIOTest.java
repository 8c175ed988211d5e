/*
 * Round-trips small matrices through MatrixIO's text format in a temporary directory. Header lines
 * start with %! and hold key: value pairs, # lines are skipped as comments, and the body is either
 * dense rows or sparse row, column, value entries. The tests check header parsing, dense and
 * sparse loads, refusal of malformed headers and sparse rows, and that saved sparse, integer and
 * dense files load back equal.
 */
package edu.columbia.ccls.utilities.io;

import static org.junit.jupiter.api.Assertions.*;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

import edu.columbia.ccls.utilities.io.MatrixIO.DType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatrixIOTest {

    @TempDir
    Path dir;

    /**
     * A 2 x 3 reference with zeros, a fraction and a negative value, expected back from every
     * load.
     */
    final DoubleMatrix2D mat = DoubleFactory2D.dense.make(new double[][] {{0, 2.5, 0}, {-1, 0, 4}});

    File write(String text) throws Exception {
        Path p = Files.createTempFile(dir, "m", ".txt");
        Files.writeString(p, text);
        return p.toFile();
    }

    @Test
    void parsesHeaderAndLoadsDenseAndSparseFiles() throws Exception {
        File dense = write("# made by hand\n%! shape: 2 3\n\n0 2.5 0\n-1 0 4\n");
        HashMap<String, String> header = FileReader.loadFileHeader(dense);
        assertEquals("2 3", header.get("shape"));
        // One %! variable is counted, and the header spans the three lines before the data: the
        // comment, the shape and the blank line.
        assertEquals("1", header.get(FileReader.VAR_COUNT_KEY));
        assertEquals("3", header.get(FileReader.HEADER_LENGTH_KEY));
        assertEquals(mat, MatrixIO.loadDoubleMatrix2D(dense, null));

        // zero_index 1 makes indices 1-based, so the entry 1 2 2.5 lands at (0, 1).
        File sparse = write("%! shape: 2 3\n%! file_format: sparse\n%! zero_index: 1\n1 2 2.5\n2 1 -1\n2 3 4\n");
        assertEquals(mat, MatrixIO.loadDoubleMatrix2D(sparse.getPath(), DoubleFactory2D.sparse));
        // A sparse line with only a row and a column stores 1, and indices are 0-based when
        // zero_index is absent.
        File ones = write("%! shape: 1 2\n%! file_format: sparse\n0 1\n");
        assertEquals(1, MatrixIO.loadDoubleMatrix2D(ones, null).get(0, 1));
    }

    @Test
    void headerlessFilesAreDenseAndBadHeadersAreRefused() throws Exception {
        // A file with no %! header yields no header, yet loadDoubleMatrix2D still reads it as
        // dense, trailing blank line included.
        assertThrows(NoDataHeaderException.class, () -> FileReader.loadFileHeader(write("\n1 2\n")));
        assertEquals(mat, MatrixIO.loadDoubleMatrix2D(write("0 2.5 0\n-1 0 4\n\n"), null));
        // %! must be followed by a space before the key.
        assertThrows(FileFormatException.class, () -> FileReader.loadFileHeader(write("%!shape: 2 3\n1 2 3\n")));
        // Sparse files must state a shape, and sparse rows with four fields are refused.
        assertThrows(FileFormatException.class,
                () -> MatrixIO.loadDoubleMatrix2D(write("# c\n%! file_format: sparse\n0 1\n"), null));
        assertThrows(FileFormatException.class,
                () -> MatrixIO.loadDoubleMatrix2D(write("%! shape: 2 2\n%! file_format: sparse\n0 1 2 3\n"), null));
    }

    @Test
    void savedMatricesLoadBack() throws Exception {
        String sparse = dir.resolve("s.txt").toString();
        MatrixIO.saveMatrix2DToSparse(mat, sparse, DType.Float);
        assertEquals(mat, MatrixIO.loadDoubleMatrix2D(sparse, null));
        // An all-zero matrix keeps its 2 x 3 shape through a sparse save.
        MatrixIO.saveMatrix2DToSparse(DoubleFactory2D.dense.make(2, 3), sparse, DType.Float);
        assertEquals(DoubleFactory2D.dense.make(2, 3), MatrixIO.loadDoubleMatrix2D(sparse, null));
        // Saving as Int turns 2.5 into 2.
        MatrixIO.saveMatrix2D(mat, sparse, true, DType.Int);
        assertEquals(DoubleFactory2D.dense.make(new double[][] {{0, 2, 0}, {-1, 0, 4}}),
                MatrixIO.loadDoubleMatrix2D(sparse, null));

        String dense = dir.resolve("d.txt").toString();
        MatrixIO.saveMatrix2D(mat, dense, false, DType.Float);
        // A dense save writes dense under the format key in the header.
        assertEquals("dense", FileReader.loadFileHeader(dense).get(MatrixIO.FILE_FORMAT_KEY));
        assertEquals(mat, MatrixIO.loadDoubleMatrix2D(dense, null));
    }
}
