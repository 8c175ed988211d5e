package cern.colt.matrix.impl;

import cern.colt.function.DoubleDoubleFunction;
import cern.colt.matrix.DoubleMatrix2D;

import java.util.Arrays;

/**
 * A dense double matrix with Matlab-like helpers. Views of a Matrix2 are Matrix2s, and so are
 * their copies, so a flipped or diced view can be cast back and copied.
 */
public class Matrix2 extends DenseDoubleMatrix2D {

    private static final long serialVersionUID = 1L;

    public Matrix2(double[][] values) {
        super(values);
    }

    /** An all-zero matrix. */
    public Matrix2(int rows, int columns) {
        super(rows, columns);
    }

    public Matrix2(int rows, int columns, double fill) {
        super(rows, columns);
        assign(fill);
    }

    /** A copy of the given matrix. */
    public Matrix2(DoubleMatrix2D other) {
        super(other.rows(), other.columns());
        assign(other);
    }

    public DoubleMatrix2D like(int rows, int columns) {
        return new Matrix2(rows, columns);
    }

    public Matrix2 copy() {
        return (Matrix2) super.copy();
    }

    public Matrix2 transpose() {
        return (Matrix2) viewDice().copy();
    }

    /** C, when given, must be a Matrix2; when null a new one holds the product. */
    public Matrix2 zMult(DoubleMatrix2D B, DoubleMatrix2D C) {
        return (Matrix2) super.zMult(B, C == null ? new Matrix2(rows(), B.columns()) : C);
    }

    /**
     * As Colt for equal shapes. A single column y of the same height is applied to every column,
     * as Matlab does.
     */
    public DoubleMatrix2D assign(DoubleMatrix2D y, DoubleDoubleFunction f) {
        if (y.columns() == 1 && columns() > 1 && y.rows() == rows()) {
            for (int j = 0; j < columns(); j++) {
                viewColumn(j).assign(y.viewColumn(0), f);
            }
            return this;
        }
        return super.assign(y, f);
    }

    /** @return row i as a new 1 x n matrix */
    public Matrix2 getRow(int i) {
        return new Matrix2(viewPart(i, 0, 1, columns()));
    }

    /** @return column j as a new m x 1 matrix */
    public Matrix2 getCol(int j) {
        return new Matrix2(viewPart(0, j, rows(), 1));
    }

    /** @return all elements in column-major order, Matlab's A(:) */
    public double[] getColon() {
        double[] values = new double[rows() * columns()];
        int k = 0;
        for (int j = 0; j < columns(); j++) {
            for (int i = 0; i < rows(); i++) {
                values[k++] = getQuick(i, j);
            }
        }
        return values;
    }

    /** Sets all elements from values in column-major order, Matlab's A(:) = values. */
    public void setColon(double[] values) {
        int k = 0;
        for (int j = 0; j < columns(); j++) {
            for (int i = 0; i < rows(); i++) {
                setQuick(i, j, values[k++]);
            }
        }
    }

    /**
     * Fills with values ascending from start by step, down the rows for dim 1 or along the
     * columns for dim 2.
     */
    public void asc(double start, double step, int dim) {
        for (int i = 0; i < rows(); i++) {
            for (int j = 0; j < columns(); j++) {
                setQuick(i, j, start + step * (dim == 1 ? i : j));
            }
        }
    }

    /**
     * @param order 1 for ascending, -1 for descending
     * @return the row indices ordered by the values of column col; equal values keep row order
     */
    public int[] sortedColIdx(int col, int order) {
        Integer[] idx = new Integer[rows()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, (a, b) -> order * Double.compare(getQuick(a, col), getQuick(b, col)));
        int[] sorted = new int[idx.length];
        for (int i = 0; i < idx.length; i++) {
            sorted[i] = idx[i];
        }
        return sorted;
    }

    /** @return the sums down each column (1 x n) for dim 1, of each row (m x 1) otherwise */
    public Matrix2 sum(int dim) {
        Matrix2 sums = dim == 1 ? new Matrix2(1, columns()) : new Matrix2(rows(), 1);
        for (int i = 0; i < rows(); i++) {
            for (int j = 0; j < columns(); j++) {
                int r = dim == 1 ? 0 : i;
                int c = dim == 1 ? j : 0;
                sums.setQuick(r, c, sums.getQuick(r, c) + getQuick(i, j));
            }
        }
        return sums;
    }

    /** @return the sum of each row, m x 1 */
    public Matrix2 sumRows() {
        return sum(2);
    }

    /** @return cumulative sums down each column for dim 1, along each row otherwise */
    public Matrix2 cumsum(int dim) {
        Matrix2 sums = copy();
        for (int i = 0; i < rows(); i++) {
            for (int j = 0; j < columns(); j++) {
                if (dim == 1 && i > 0) {
                    sums.setQuick(i, j, sums.getQuick(i, j) + sums.getQuick(i - 1, j));
                } else if (dim != 1 && j > 0) {
                    sums.setQuick(i, j, sums.getQuick(i, j) + sums.getQuick(i, j - 1));
                }
            }
        }
        return sums;
    }

    /**
     * @return a column of the column-major indices whose value is greater than v, with 0 rows
     * when there are none
     */
    public Matrix2 findGT(double v) {
        double[] values = getColon();
        int count = 0;
        for (double value : values) {
            if (value > v) {
                count++;
            }
        }
        Matrix2 found = new Matrix2(count, 1);
        count = 0;
        for (int k = 0; k < values.length; k++) {
            if (values[k] > v) {
                found.setQuick(count++, 0, k);
            }
        }
        return found;
    }

    /** @return {value, column-major index} of the first smallest element */
    public double[] min() {
        double[] values = getColon();
        int index = 0;
        for (int k = 1; k < values.length; k++) {
            if (values[k] < values[index]) {
                index = k;
            }
        }
        return new double[] {values[index], index};
    }

    /** @return the given rows and columns as a new matrix; either list may be empty */
    public Matrix2 getRowsCols(int[] rows, int[] cols) {
        return new Matrix2(viewSelection(rows, cols));
    }
}
