package cern.colt.bitvector;

import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleMatrix2D;

import java.io.Serializable;

/**
 * A rows x columns matrix of bits, indexed (row, column), unlike BitMatrix, which takes
 * (column, row).
 */
public class QuickBitMatrix implements Serializable {

    private static final long serialVersionUID = 1L;

    protected BitMatrix bits;

    /** All bits false. */
    public QuickBitMatrix(int rows, int columns) {
        bits = new BitMatrix(columns, rows);
    }

    /** A bit is true where the matrix value is non-zero. */
    public QuickBitMatrix(DoubleMatrix2D values) {
        this(values.rows(), values.columns());
        for (int i = 0; i < values.rows(); i++) {
            for (int j = 0; j < values.columns(); j++) {
                put(i, j, values.getQuick(i, j) != 0);
            }
        }
    }

    public int rows() {
        return bits.rows();
    }

    public int columns() {
        return bits.columns();
    }

    public boolean get(int row, int column) {
        return bits.get(column, row);
    }

    public void put(int row, int column, boolean value) {
        bits.put(column, row, value);
    }

    /**
     * Fills the lists with the row and the column of each true bit, in row-major order. Each list
     * gets a new array of exactly the number of true bits.
     */
    public void getNonZeros(IntArrayList rowList, IntArrayList columnList) {
        int[] rowIdxs = new int[bits.cardinality()];
        int[] columnIdxs = new int[rowIdxs.length];
        int k = 0;
        for (int i = 0; i < rows(); i++) {
            for (int j = 0; j < columns(); j++) {
                if (get(i, j)) {
                    rowIdxs[k] = i;
                    columnIdxs[k++] = j;
                }
            }
        }
        rowList.elements(rowIdxs);
        columnList.elements(columnIdxs);
    }
}
