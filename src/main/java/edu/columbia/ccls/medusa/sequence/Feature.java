package edu.columbia.ccls.medusa.sequence;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.Matrix2;
import cern.jet.math.Functions;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * A feature, for example a DNA motif described by a Position Weight Matrix
 * (PWM), or a generic value.
 * 
 * For motifs, the name field of this class is a string encoding of the PWM:
 * at each position the nucleotide with the largest count is written (A, C, G
 * or T). If no count at a position is greater than zero, a '_' is written,
 * signifying that this portion of the PWM is empty.
 * 
 */
public class Feature implements Serializable {

    /** Dimer Gap Size */
    protected int gap = 0;
    /** Dimer Mask */
    protected int mask = 0;
    /** gap Window is +/- this value */
    protected int gapslack = 1;
    /** source of motif (normally iterative) */
    protected int source = SOURCE_ITERATIVE;
    /** internal value of the feature */
    protected double internal = 0;

    /** is this motif a motif */
    public static final int MT_MOTIF = 0;
    /** is the motif, a dimer */
    public static final int MT_DIMER_EQUAL = 1;
    /** is this a dimer, with the 2nd one being reversed */
    public static final int MT_DIMER_REV = 2;
    /** is this dimer complement */
    public static final int MT_DIMER_COMP = 3;
    /** is this dimer reverse complement */
    public static final int MT_DIMER_RC = 4;
    /** is the positional */
    public static final int MT_POSITIONAL = 5;
    /** generic value */
    public static final int MT_GENERIC = 6;

    /**
     * These are the accepted source codes. isValidSourceInternal lists each one, so a new code
     * must be added there as well or the constructors reject it.
     */
    public static final int SOURCE_ITERATIVE = 0;
    public static final int SOURCE_POSITIONAL = 1;
    public static final int SOURCE_WINDOW = 2;
    public static final int SOURCE_GENERIC = 3;
    /**
     * This field is shared by all instances. generateName and createPssm assign a fresh format
     * before each use, so its previous value never matters.
     */
    public static DecimalFormat df;

    /**
     * This must stay 2L, or Features written by Java serialization with this value no longer read
     * back.
     */
    private static final long serialVersionUID = 2L;

    /** protected integer representation of where this motif came from */
    protected int motifSource = SOURCE_ITERATIVE;
    /** protected type of the motif */
    protected int motifType = MT_MOTIF;

    /** name of the feature */
    protected String name = null;

    /** reference back to which positional weight matrix this is */
    protected double[][] pssm = null;
    /** this motif's index */
    protected int motifIdx;

    /**
     * The pattern allows up to 20 optional integer digits, one to four fraction digits and no
     * grouping. So 1234 formats as "1234.0", 1234.05 as "1234.05" and 0.5 as ".5". The name and
     * pssm parsers depend on this shape.
     */
    private String dfString = "####################.0###";
    /**
     * This must match dfString, because the static methods use this copy.
     */
    public static String dfStringStatic = "####################.0###";

    int[] motifIdxs;

    /**
     * Feature is a motif. It can be any pssm size. It may or may not be a dimer
     * 
     * @param motifIdx Feature's index. Used to map back to motif information.
     * @param pssm Counts of each DNA nucleotide, at each position. double[4][n],
     *        with nucleotide ordering A,C,G,T. Thus
     *        double[0][z] would have all A's from position z, double[1][n]
     *        accesses the C's, etc.
     * @param type MT_ The type of motif this is.
     * @param source SOURCE_ The source of motif this is.
     */
    public Feature(int motifIdx, double[][] pssm, int type, int source) {
        // Rows are A, C, G, T. Only the row count and the length of row 0 are checked, and at
        // least one position is required.
        if (pssm == null || pssm.length != 4 || pssm[0].length < 1) {
            throw new IllegalArgumentException("Must pass pssm with 4 rows");
        }
        if (motifIdx < 0) {
            throw new IllegalArgumentException("motifIdx must not be < 0");
        }
        if (!isValidTypeInternal(type)) {
            throw new IllegalArgumentException("motif Type not recognized");
        }
        if (!isValidSourceInternal(source)) {
            throw new IllegalArgumentException("motif Source not recognized");
        }

        // clone copies only the outer array. The four row arrays stay shared with the caller and
        // with any copy made through copy().
        this.pssm = pssm.clone();
        this.motifIdx = motifIdx;
        this.motifType = type;
        this.motifSource = source;
        // For MT_GENERIC no name is derived, so name stays null for a generic feature built from a
        // pssm.
        updateNameForPSSM();
    }

    /**
     * A generic interpretation feature. Very generic. M x 1 rows.
     * 
     * @param motifIdx Feature's index. Used to map back to motif information.
     * @param internal Value of the feature
     * @param type MT_ The type of motif this is.
     * @param source SOURCE_ The source of motif this is
     */
    public Feature(int motifIdx, double internal, int type, int source) {
        if (motifIdx < 0) {
            throw new IllegalArgumentException("motifIdx must not be < 0");
        }
        if (!isValidTypeInternal(type)) {
            throw new IllegalArgumentException("motif Type not recognized");
        }
        if (!isValidSourceInternal(source)) {
            throw new IllegalArgumentException("motif Source not recognized");
        }
        this.motifIdx = motifIdx;
        this.motifType = type;
        this.motifSource = source;
        this.internal = internal;
        this.name = generateName(internal, motifType);

        // MT_GENERIC gets no pssm, so isPssm is false and copy rebuilds the feature from internal.
        if (isAgglomerable()) {
            // Each name character becomes a one-hot column. For example, "AC_T" gives four
            // columns, and column 2 is all zero because '_' matches no letter.
            pssm = new double[4][name.length()];
            for (int j = 0; j < name.length(); j++) {
                if (name.charAt(j) == 'A') {
                    pssm[0][j] = 1.0;
                }
                if (name.charAt(j) == 'C') {
                    pssm[1][j] = 1.0;
                }
                if (name.charAt(j) == 'G') {
                    pssm[2][j] = 1.0;
                }
                if (name.charAt(j) == 'T') {
                    pssm[3][j] = 1.0;
                }
            }
        }
    }

    /**
     * Return a copy of this feature
     * 
     * @return Copy of PssmFeature
     */
    public Feature copy() {
        // The copy's constructor rebuilds its name. motifIdxs is not carried over, so the copy
        // reports isAgglomerated false.
        Feature retval = null;
        if (pssm != null) {
            retval = new Feature(motifIdx, pssm, motifType, motifSource);
        } else {
            retval = new Feature(motifIdx, internal, motifType, motifSource);
        }
        retval.gap = gap;
        retval.mask = mask;
        retval.gapslack = gapslack;
        retval.source = source;
        // The pssm constructor does not store internal.
        retval.internal = internal;
        return retval;
    }

    /**
     * Static equivalent method of non-static isDimer
     * 
     * @param mt MT_ type to test
     * @return a Boolean
     */
    public static boolean isDimerType(int mt) {
        // This is the same set as isDimer, so keep the two in step.
        return mt == MT_DIMER_EQUAL || mt == MT_DIMER_COMP || mt == MT_DIMER_REV || mt == MT_DIMER_RC;
    }

    /**
     * Is a feature type a dimer type
     * 
     * @param mt Type of the motif
     * @return true, if the type is a dimer, false otherwise
     */
    protected boolean isDimer(int mt) {
        return mt == MT_DIMER_EQUAL || mt == MT_DIMER_COMP || mt == MT_DIMER_REV || mt == MT_DIMER_RC;
    }

    /**
     * Does the motif type that we have specified exist
     * 
     * @param type type identifier for motif
     * @return true of type exists, false otherwise
     */
    public static boolean isValidType(int type) {
        // This is the same set as isValidTypeInternal, so a new MT_ constant must be added to
        // both.
        return type == MT_GENERIC || type == MT_MOTIF || type == MT_DIMER_EQUAL || type == MT_DIMER_COMP || type == MT_DIMER_REV || type == MT_DIMER_RC || type == MT_POSITIONAL;
    }

    /**
     * Does the type exist
     * 
     * @param type MT_ type id
     * @return true if valid type, false otherwise
     */
    protected boolean isValidTypeInternal(int type) {
        return type == MT_GENERIC || type == MT_MOTIF || type == MT_DIMER_EQUAL || type == MT_DIMER_COMP || type == MT_DIMER_REV || type == MT_DIMER_RC || type == MT_POSITIONAL;
    }

    /**
     * Does the motif type source exist
     * 
     * @param source SOURCE_ type id
     * @return true if valid type, false otherwise
     */
    protected boolean isValidSourceInternal(int source) {
        return source == SOURCE_GENERIC || source == SOURCE_ITERATIVE || source == SOURCE_POSITIONAL || source == SOURCE_WINDOW;
    }

    /**
     * Generates the feature's name based on the internal value
     * 
     * @param internal double The value of the feature
     * @param motifType int Type of the feature
     * @return String Name of the feature
     */
    protected String generateName(double internal, int motifType) {
        // Generic names use Double.toString; for example, 2.5 gives "Generic_2.5".
        if (motifType == MT_GENERIC) {
            // TODO should I base the pssm on the internal??
            // this gets called before pssm gets initialized so I guess no.
            return "Generic_" + internal;
        }

        // generic motif representation
        // x.y
        // x is a list of number sequences where
        // 1 = A
        // 2 = C
        // 3 = G
        // 4 = T
        // 5 = _
        // y is only of importance when motif is a dimer
        // where y is the 'gap' size between the two pieces of the dimer

        df = new DecimalFormat(dfString);
        // Digits before the point encode the letters, and digits after it encode the dimer gap.
        // For example, 1234.05 splits into motifs "1234" and gapstr "05".
        String val = df.format(internal);

        String motifs = null;
        String gapstr = null;

        // The pattern always emits a point for finite values, so gapstr is set. Values below 1
        // give an empty motifs string.
        int idx = val.indexOf('.');
        if (idx > -1) {
            motifs = val.substring(0, idx);
            gapstr = val.substring(idx + 1);
        } else {
            motifs = val;
        }

        // go through the motif list and convert to strings
        StringBuffer name = new StringBuffer();
        // Digits 0 and 6 to 9 add nothing, so the name can be shorter than the integer part.
        for (int i = 0; i < motifs.length(); i++) {
            if (motifs.charAt(i) == '1') {
                name.append("A");
            } else if (motifs.charAt(i) == '2') {
                name.append("C");
            } else if (motifs.charAt(i) == '3') {
                name.append("G");
            } else if (motifs.charAt(i) == '4') {
                name.append("T");
            } else if (motifs.charAt(i) == '5') {
                name.append("_");
            }
        }

        // dimer expansion (characters)
        if (isDimer(motifType)) {
            // first we need to expand the GAP; the first digit after the
            // point is skipped, the remaining digits are the gap size
            gapstr = gapstr.substring(1);
            // From "05" the substring is "5", so gap is 5 and an EQ dimer 1234.05 is named
            // "ACGT_____ACGT". With a single fraction digit, as 1234.10 formats to "1234.1", the
            // substring is empty and parseInt throws NumberFormatException. Since four fraction
            // digits are the most the pattern allows, the gap has at most three digits. This is
            // the only place the gap field is set.
            gap = Integer.parseInt(gapstr);
            for (int i = 0; i < gap; i++) {
                name.append("_");
            }

            // EQ, generate 2nd half of pwm as if it was the first part
            if (motifType == MT_DIMER_EQUAL) {
                // The mirrored halves map a '5' to '_' as the first half does, so both halves
                // have the same length.
                for (int j = 0; j < motifs.length(); j++) {
                    if (motifs.charAt(j) == '1') {
                        name.append("A");
                    } else if (motifs.charAt(j) == '2') {
                        name.append("C");
                    } else if (motifs.charAt(j) == '3') {
                        name.append("G");
                    } else if (motifs.charAt(j) == '4') {
                        name.append("T");
                    } else if (motifs.charAt(j) == '5') {
                        name.append("_");
                    }
                }
            }

            // Reverse component
            if (motifType == MT_DIMER_REV) {
                for (int j = motifs.length() - 1; j >= 0; j--) {
                    if (motifs.charAt(j) == '1') {
                        name.append("A");
                    } else if (motifs.charAt(j) == '2') {
                        name.append("C");
                    } else if (motifs.charAt(j) == '3') {
                        name.append("G");
                    } else if (motifs.charAt(j) == '4') {
                        name.append("T");
                    } else if (motifs.charAt(j) == '5') {
                        name.append("_");
                    }
                }
            }

            // Complement
            if (motifType == MT_DIMER_COMP) {
                // The complement pairs A with T and C with G, position by position.
                for (int j = 0; j < motifs.length(); j++) {
                    if (motifs.charAt(j) == '1') {
                        name.append("T");
                    } else if (motifs.charAt(j) == '2') {
                        name.append("G");
                    } else if (motifs.charAt(j) == '3') {
                        name.append("C");
                    } else if (motifs.charAt(j) == '4') {
                        name.append("A");
                    } else if (motifs.charAt(j) == '5') {
                        name.append("_");
                    }
                }
            }

            // Reverse complement
            if (motifType == MT_DIMER_RC) {
                // This reads motifs backwards and complements each letter; for example, "AAC"
                // gives "GTT".
                for (int j = motifs.length() - 1; j >= 0; j--) {
                    if (motifs.charAt(j) == '1') {
                        name.append("T");
                    } else if (motifs.charAt(j) == '2') {
                        name.append("G");
                    } else if (motifs.charAt(j) == '3') {
                        name.append("C");
                    } else if (motifs.charAt(j) == '4') {
                        name.append("A");
                    } else if (motifs.charAt(j) == '5') {
                        name.append("_");
                    }
                }
            }

        }

        return name.toString();
    }

    /**
     * Static construction utility for name definition.
     * 
     * @param internal double value of feature
     * @param motifType int type of feature
     * @return String representation of the feature
     */
    public static String getName(double internal, int motifType) {
        // This uses the same encoding as generateName but leaves the instance gap field untouched,
        // so the two must be changed together.
        if (motifType == MT_GENERIC) {
            // TODO should I base the pssm on the internal??
            // this gets called before pssm gets initialized so I guess no.
            return "Generic_" + internal;
        }

        // generic motif representation
        // x.y
        // x is a list of number sequences where
        // 1 = A
        // 2 = C
        // 3 = G
        // 4 = T
        // 5 = _
        // y is only of importance when motif is a dimer
        // where y is the 'gap' size between the two pieces of the dimer

        DecimalFormat df = new DecimalFormat(dfStringStatic);
        String val = df.format(internal);

        String motifs = null;
        String gapstr = null;

        int idx = val.indexOf('.');
        if (idx > -1) {
            motifs = val.substring(0, idx);
            gapstr = val.substring(idx + 1);
        } else {
            motifs = val;
        }

        // go through the motif list and convert to strings
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < motifs.length(); i++) {
            if (motifs.charAt(i) == '1') {
                name.append("A");
            } else if (motifs.charAt(i) == '2') {
                name.append("C");
            } else if (motifs.charAt(i) == '3') {
                name.append("G");
            } else if (motifs.charAt(i) == '4') {
                name.append("T");
            } else if (motifs.charAt(i) == '5') {
                name.append("_");
            }
        }

        // dimer expansion (characters)
        if (isDimerType(motifType)) {
            // first we need to expand the GAP; the first digit after the
            // point is skipped, the remaining digits are the gap size
            gapstr = gapstr.substring(1);
            int intval = Integer.parseInt(gapstr);
            for (int i = 0; i < intval; i++) {
                name.append("_");
            }

            // EQ, generate 2nd half of pwm as if it was the first part
            if (motifType == MT_DIMER_EQUAL) {
                for (int j = 0; j < motifs.length(); j++) {
                    if (motifs.charAt(j) == '1') {
                        name.append("A");
                    } else if (motifs.charAt(j) == '2') {
                        name.append("C");
                    } else if (motifs.charAt(j) == '3') {
                        name.append("G");
                    } else if (motifs.charAt(j) == '4') {
                        name.append("T");
                    } else if (motifs.charAt(j) == '5') {
                        name.append("_");
                    }
                }
            }

            // Reverse component
            if (motifType == MT_DIMER_REV) {
                for (int j = motifs.length() - 1; j >= 0; j--) {
                    if (motifs.charAt(j) == '1') {
                        name.append("A");
                    } else if (motifs.charAt(j) == '2') {
                        name.append("C");
                    } else if (motifs.charAt(j) == '3') {
                        name.append("G");
                    } else if (motifs.charAt(j) == '4') {
                        name.append("T");
                    } else if (motifs.charAt(j) == '5') {
                        name.append("_");
                    }
                }
            }

            // Complement
            if (motifType == MT_DIMER_COMP) {
                for (int j = 0; j < motifs.length(); j++) {
                    if (motifs.charAt(j) == '1') {
                        name.append("T");
                    } else if (motifs.charAt(j) == '2') {
                        name.append("G");
                    } else if (motifs.charAt(j) == '3') {
                        name.append("C");
                    } else if (motifs.charAt(j) == '4') {
                        name.append("A");
                    } else if (motifs.charAt(j) == '5') {
                        name.append("_");
                    }
                }
            }

            // Reverse complement
            if (motifType == MT_DIMER_RC) {
                for (int j = motifs.length() - 1; j >= 0; j--) {
                    if (motifs.charAt(j) == '1') {
                        name.append("T");
                    } else if (motifs.charAt(j) == '2') {
                        name.append("G");
                    } else if (motifs.charAt(j) == '3') {
                        name.append("C");
                    } else if (motifs.charAt(j) == '4') {
                        name.append("A");
                    } else if (motifs.charAt(j) == '5') {
                        name.append("_");
                    }
                }
            }

        }

        return name.toString();
    }

    /**
     * Construct a pssm from an internal value
     * 
     * @param val Value of the feature
     * @param motifType Type of the motif
     * @param bg Background to use
     * @param pmean Weight given to the background
     * @return the constructed pssm
     */
    public static Matrix2 createPssm(double val, int motifType, Matrix2 bg, double pmean) {
        if (!isValidType(motifType)) {
            throw new IllegalArgumentException("Did not recognize motif type");
        }
        // This reassigns the shared static df, the same field generateName uses.
        df = new DecimalFormat(dfStringStatic);
        String sval = df.format(val);
        // sval should now be a string of 1, 2, 3, or 4 representing
        // A,C,G,T respectively (and ignoring the .y part)

        char[] tmpName = sval.toCharArray();
        int len = 0;
        int gapval = 0;

        // the length of the first half of the pssm
        for (int i = 0; i < tmpName.length; i++) {
            // len is the number of integer digits. i += 1 lands on the first fraction digit, and
            // substring(i + 1) skips it, matching the name convention: "12.03" gives len 2 and
            // gapval 3. Without a point, len stays 0 and the pssm has no columns.
            if (tmpName[i] == '.') {
                len = i;
                i += 1;
                if (isDimerType(motifType)) {
                    String gaps = sval.substring(i + 1);
                    gapval = Integer.parseInt(gaps);
                }
                break;
            }
        }

        // translate the background pwm
        bg = bg.transpose();

        // Columns are one-hot in A, C, G, T row order. Digits other than 1 to 4, including 5,
        // leave a column of zeros.
        Matrix2 pssm = new Matrix2(4, len);
        for (int i = 0; i < len; i++) {
            if (tmpName[i] == '1') {
                pssm.setQuick(0, i, 1);
            }
            if (tmpName[i] == '2') {
                pssm.setQuick(1, i, 1);
            }
            if (tmpName[i] == '3') {
                pssm.setQuick(2, i, 1);
            }
            if (tmpName[i] == '4') {
                pssm.setQuick(3, i, 1);
            }
        }

        // SINGLE cases
        if (!isDimerType(motifType)) {
            // apply the weight to the pwm
            pssm.assign(Functions.mult((1 - pmean)));
            // matrix vector multiply
            DoubleMatrix2D vec = DoubleFactory2D.dense.make(1, pssm.columns(), 1.0);
            // bg must be a single row of four background values. Transposed it is 4 x 1, and
            // multiplied by the 1 x n row of ones it gives 4 x n with bg in every column.
            DoubleMatrix2D tmp = bg.zMult(vec, null);
            // Each column becomes (1 - pmean) * one-hot + pmean * bg. With pmean 0.25 and every bg
            // value 0.25, an A column is 0.8125, 0.0625, 0.0625, 0.0625. Columns sum to 1 when bg
            // does.
            tmp.assign(Functions.mult(pmean));

            // totals together
            pssm.assign(tmp, Functions.plus);
            return pssm;
        }

        // DIMER cases
        Matrix2 pssmPairDimer = null;
        // The width covers both halves plus the gap; for example, "12.03" gives 2 + 3 + 2 = 7
        // columns.
        Matrix2 pssmFull = new Matrix2(4, len + gapval + len);
        // EQ
        if (motifType == MT_DIMER_EQUAL) {
            pssmPairDimer = pssm.copy();
        }
        // REV (left-right mirror)
        if (motifType == MT_DIMER_REV) {
            pssmPairDimer = ((Matrix2) pssm.viewColumnFlip()).copy();
        }
        // COMPLEMENT (row flip)
        if (motifType == MT_DIMER_COMP) {
            // Reversing the rows turns A, C, G, T into T, G, C, A, which is the complement in this
            // row order.
            pssmPairDimer = ((Matrix2) pssm.viewRowFlip()).copy();
        }
        // REV COMPLEMENT
        if (motifType == MT_DIMER_RC) {
            pssmPairDimer = ((Matrix2) pssm.viewColumnFlip().viewRowFlip()).copy();
        }

        for (int j = 0; j < pssm.rows(); j++) {
            for (int i = 0; i < pssm.columns(); i++) {
                pssmFull.setQuick(j, i, pssm.getQuick(j, i));
                // The second half starts after the first half and the gap, at column len + gapval.
                pssmFull.setQuick(j, pssm.columns() + i + gapval, pssmPairDimer.getQuick(j, i));
            }
        }

        // apply the weight to the pwm
        pssmFull.assign(Functions.mult((1 - pmean)));
        // matrix vector multiply
        DoubleMatrix2D vec = DoubleFactory2D.dense.make(1, pssmFull.columns(), 1.0);
        // This is the same blend as the single case, applied to the full width including the gap.
        DoubleMatrix2D tmp = bg.zMult(vec, null);
        tmp.assign(Functions.mult(pmean));

        // totals together
        pssmFull.assign(tmp, Functions.plus);

        // set the gap section to zero
        for (int j = 0; j < pssm.rows(); j++) {
            // This runs after the blend because the blend also writes pmean * bg into the gap
            // columns. Zeroing here leaves the gap empty.
            for (int i = 0; i < gapval; i++) {
                pssmFull.setQuick(j, pssm.columns() + i, 0);
            }
        }

        return pssmFull;
    }

    /**
     * @return the internal
     */
    public double getInternal() {
        return internal;
    }

    /**
     * Get the name of the feature
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Does the Feature have a Position Specific Scoring Matrix
     * 
     * @return true if it has a PSSM, false otherwise.
     */
    public boolean isPssm() {
        return pssm != null;
    }

    /**
     * PSSM Accessor
     * 
     * @return The pssm
     */
    public double[][] getPssm() {
        return pssm;
    }

    /**
     * Accessor to set the Position Specific Scoring Matrix
     * 
     * @param pssm the PSSM representing motif
     */
    public void setPssm(double[][] pssm) {
        // Only the row count is checked. The given array is stored as is, not copied, and the name
        // is recomputed from it.
        if (pssm.length != 4) {
            throw new RuntimeException("Pssms must have 4 rows, one for each nucleotide.");
        }
        this.pssm = pssm;
        updateNameForPSSM();
    }

    /**
     * Given that this feature has a pssm, generate it's name
     */
    public void updateNameForPSSM() {
        if (pssm != null) {
            if (isAgglomerable()) {
                StringBuffer name = new StringBuffer();
                for (int i = 0; i < pssm[0].length; i++) {
                    // A column of all zeros becomes '_'. Strict comparisons send ties to the
                    // earlier letter in A, C, G, T order; for example, counts 2, 2, 0, 1 give 'A'.
                    if (pssm[0][i] != 0 || pssm[1][i] != 0 || pssm[2][i] != 0 || pssm[3][i] != 0) {

                        // this code finds the max.
                        double amax = pssm[0][i];
                        String symbol = "A";
                        if (pssm[1][i] > amax) {
                            amax = pssm[1][i];
                            symbol = "C";
                        }
                        if (pssm[2][i] > amax) {
                            amax = pssm[2][i];
                            symbol = "G";
                        }
                        if (pssm[3][i] > amax) {
                            amax = pssm[3][i];
                            symbol = "T";
                        }
                        name.append(symbol);

                    } else {
                        name.append("_");
                    }
                }
                this.name = name.toString();
            }
        }
    }

    /**
     * Accessor for the motif_index
     * 
     * @return the miotif_index
     */
    public int getMotifIdx() {
        return motifIdx;
    }

    /**
     * Accessor for the motifType
     * 
     * @return the motifType
     * @see MT_*
     */
    public int getType() {
        return motifType;
    }

    /**
     * Accessor for motifSource
     * 
     * @return the motifSource
     * @see SOURCE_*
     */
    public int getSource() {
        return motifSource;
    }

    /**
     * Get the gap size
     * 
     * @return the gap
     */
    public int getGap() {
        // Non-dimers always report 0.
        if (!isDimer(motifType)) {
            return 0;
        } else {
            if (pssm != null) {
                // When a pssm exists, the gap is recounted on each call and overwrites the value
                // parsed from the name. Every zero entry of the sums counts, wherever it lies.
                gap = 0;
                Matrix2 mat = new Matrix2(pssm);
                Matrix2 sums = mat.sum(1);
                for (int i = 0; i < sums.columns(); i++) {
                    if (sums.getQuick(0, i) == 0) {
                        gap += 1;
                    }
                }
            }
        }
        return gap;
    }

    /**
     * Get the mask
     * 
     * @return the mask
     */
    public int getMask() {
        return mask;
    }

    /**
     * Get the gapWindow Value
     * 
     * @return gapWindow Value
     */
    public int getGapSlack() {
        return gapslack;
    }

    /**
     * Set the gapWindow Value
     * 
     * @param gapslack Window Size
     */
    public void setGapSlack(int gapslack) {
        this.gapslack = gapslack;
    }

    /**
     * Can this feature be agglomerated with another
     * 
     * @return true if feature can be agglomerated with other features
     */
    public boolean isAgglomerable() {
        // Only MT_GENERIC is excluded; this decides whether a name and a pssm are derived.
        return motifType != MT_GENERIC;
    }

    /**
     * Motif idx s.
     *
     * @return the int[]
     */
    public int[] getMotifIdxs() {
        return motifIdxs;
    }

    /**
     * Sets the motif idxs.
     *
     * @param motifIdxs the new motif idxs
     */
    public void setMotifIdxs(int[] motifIdxs) {
        this.motifIdxs = motifIdxs;
    }

    /**
     * Is agglomerated.
     *
     * @return true, if is agglomerated
     */
    public boolean isAgglomerated() {
        // Any non-null array, even an empty one, counts as agglomerated.
        return motifIdxs != null;
    }

}
