/*
 * Runs ScorePssm end to end on small FASTA files in a per-test temporary directory. The scorer
 * helper loads the sequences, then sets the one-hot ACGT matrix and a threshold of 4 before any
 * scoring call, and bits turns one detection row into a 0/1 string. The tests cover best and
 * per-position scores, hit detection with and without windows, gene lists, several sequence files,
 * both strands, gapped dimers, log odds against background base counts, and per-gene rule tracks.
 */
package edu.columbia.ccls.medusa.sequence.pssm;

import static org.junit.jupiter.api.Assertions.*;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.matrix.impl.Matrix2;

import edu.columbia.ccls.medusa.boosting.Rule;
import edu.columbia.ccls.medusa.sequence.Feature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScorePssmTest {

    /**
     * JUnit injects a new empty directory for each test, so FASTA files written by one test never
     * reach another.
     */
    @TempDir
    Path dir;

    /** one-hot ACGT */
    static final double[][] ACGT = Feature.createPssm(1234.0, Feature.MT_MOTIF, new Matrix2(1, 4, 0.25), 0).toArray();

    /**
     * Each call writes its own temp file. With the one-hot matrix, each matching base adds 1, so a
     * threshold of 4 is reached only by an exact ACGT.
     */
    ScorePssm scorer(String fasta, boolean rcIsSame) throws Exception {
        Path file = Files.createTempFile(dir, "seqs", ".fa");
        Files.writeString(file, fasta);
        ScorePssm scorer = new ScorePssm(file.toString(), rcIsSame);
        scorer.setPssm(ACGT);
        scorer.setThreshold(4);
        return scorer;
    }

    ScorePssm scorer() throws Exception {
        // The sequence lengths are 7, 10 and 7. The longest, 10, sets the width of detection rows
        // and gives scoreAll 10 - 4 + 1 = 7 columns.
        return scorer(">g0\nTACGTTT\n>g1\nTACGTACGTA\n>g2\nGGGGGGG\n", false);
    }

    static String bits(QuickBitMatrix m, int row) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < m.columns(); j++) {
            sb.append(m.get(row, j) ? 1 : 0);
        }
        return sb.toString();
    }

    @Test
    void scoresAPssmOverFastaSequences() throws Exception {
        ScorePssm scorer = scorer();
        assertEquals(10, scorer.getMaxSequenceLength());
        Matrix2 best = scorer.score();
        // Only an exact ACGT scores 4: g0 at position 1, and g1 at positions 1 and 5. GGGGGGG can
        // match at most the G column, so its best score is 1.
        assertArrayEquals(new double[] {4, 4, 1}, best.viewColumn(0).toArray());
        assertEquals(2, best.get(2, 1));

        Matrix2 all = scorer.scoreAll(0);
        // Per-position scores for g0 TACGTTT: position 1 is ACGT and scores 4, positions 2 and 3
        // share only the final T and score 1 each, and positions 4 to 6 run past the end and stay
        // 0.
        assertArrayEquals(new double[] {0, 4, 1, 1, 0, 0, 0}, all.viewRow(0).toArray());
        assertArrayEquals(new double[] {1, 1, 1, 1, 0, 0, 0}, all.viewRow(2).toArray());

        assertEquals("0100000000", bits(scorer.detectPssm(4, 0, false), 0));
        // When the last argument is true, the whole four-base span of the hit is marked, not just
        // its start.
        assertEquals("0111100000", bits(scorer.detectPssm(4, 0, true), 0));
        assertEquals("0100010000", bits(scorer.detectPssm(4, 0, false), 1));
        // Windowed detection keeps g1's hit at 1 because the next hit starts 4 positions later. A
        // window of 3 is too short, and the hit at 5 has no later hit, so it is never kept.
        assertEquals("0100000000", bits(scorer.detectPssmInWindow(4, 0, 2), 1));
        assertEquals("0000000000", bits(scorer.detectPssmInWindow(3, 0, 2), 1));
        assertArrayEquals(new int[] {1, 5}, scorer.findPssmStartPoints(0, 1));
        assertArrayEquals(new int[] {1}, scorer.findPssmStartPointsWindow(0, 1, 4, 2));
        assertArrayEquals(new int[] {}, scorer.findPssmStartPointsWindow(0, 1, 3, 2));

        // With only g1 listed, g0's rows from scoreAll and detectPssm come back empty, while score
        // reports the listed gene's 4 in row 0.
        scorer.setGeneList(new int[] {1});
        assertEquals(0, scorer.scoreAll(0).viewRow(0).zSum());
        Matrix2 listed = scorer.score();
        assertArrayEquals(new double[] {4, 0, 0}, listed.viewColumn(0).toArray());
        assertEquals(1, listed.get(0, 1));
        assertEquals("0000000000", bits(scorer.detectPssm(4, 0, false), 0));
        // Index 3 names none of the three loaded sequences, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> scorer.setGeneList(new int[] {3}));
        assertThrows(IllegalArgumentException.class, () -> scorer.detectPssm(4, 1, false));
    }

    @Test
    void windowedScoresSumTheBestWindow() throws Exception {
        ScorePssm scorer = scorer();
        Matrix2 one = scorer.scoreInWindow(1);
        assertArrayEquals(new double[] {4, 4, 1}, one.viewColumn(0).toArray());
        Matrix2 two = scorer.scoreInWindow(2);
        // The best sum of two adjacent per-position scores for g0 is 4 + 1 = 5, from positions 1
        // and 2.
        assertEquals(5, two.get(0, 0));
        assertEquals(0, two.get(0, 1));
        assertEquals(8, scorer.scoreInWindow(5).get(0, 0));

        scorer.score();
        // After switching to g2 alone, row 0 reports g2, whose best single position scores 1.
        scorer.setGeneList(new int[] {2});
        Matrix2 listed = scorer.scoreInWindow(1);
        assertEquals(2, listed.get(0, 1));
        assertEquals(1, listed.get(0, 0));

        Path first = Files.writeString(dir.resolve("a.fa"), ">g0\nACGT\n>g1\nAAAA\n");
        Path second = Files.writeString(dir.resolve("b.fa"), ">g0\nAAAA\n>g1\nACGT\n");
        ScorePssm twoFiles = new ScorePssm(new String[] {first.toString(), second.toString()}, false);
        twoFiles.setPssm(ACGT);
        // Each gene scores 4, not the 4 + 1 that adding its AAAA copy would give, so scores from
        // the two files are not summed.
        assertArrayEquals(new double[] {4, 4}, twoFiles.scoreInWindow(1).viewColumn(0).toArray());

        // ACGT is its own reverse complement, so reading both strands keeps the score at 4.
        assertEquals(4, scorer(">g\nTACGTT\n", true).scoreInWindow(1).get(0, 0));
        twoFiles.setPssm(null);
        Exception e = assertThrows(IllegalArgumentException.class, () -> twoFiles.scoreInWindow(1));
        assertEquals("Must specify a PSSM for scoring.", e.getMessage());

        ScorePssm oneColumn = scorer(">g\nACGT\n", false);
        oneColumn.setPssm(new double[][] {{1}, {1}, {1}, {1}});
        oneColumn.setThreshold(1);
        // A one-column matrix of ones hits at every base. With window 1, every hit is kept except
        // the last, which has no hit after it.
        assertEquals("1110", bits(oneColumn.detectPssmInWindow(1, 0, 2), 0));
    }

    @Test
    void bothStrandsWhenReverseComplementIsTheSame() throws Exception {
        double[][] aacc = Feature.createPssm(1122.0, Feature.MT_MOTIF, new Matrix2(1, 4, 0.25), 0).toArray();
        ScorePssm oneStrand = scorer(">g\nCCCGGTTCCC\n", false);
        oneStrand.setPssm(aacc);
        // The best hit, at position 3, scores 2 on the given strand alone and 4 once the reverse
        // strand is also read. The start point and the detection bit report that same position.
        assertEquals(2, oneStrand.score().get(0, 0));
        ScorePssm both = scorer(">g\nCCCGGTTCCC\n", true);
        both.setPssm(aacc);
        assertEquals(4, both.score().get(0, 0));
        assertEquals(4, both.scoreAll(0).get(0, 3));
        assertArrayEquals(new int[] {3}, both.findPssmStartPoints(0, 0));
        assertEquals("0001000000", bits(both.detectPssm(4, 0, false), 0));
    }

    @Test
    void dimerPssmsWithGapSlack() throws Exception {
        ScorePssm scorer = scorer(">g\nTTACGACGTT\n>h\nTTACGTTACGTT\n", false);
        scorer.setPssm(Feature.createPssm(123.101, Feature.MT_DIMER_EQUAL, new Matrix2(1, 4, 0.25), 0).toArray());
        assertEquals(3, scorer.score().get(0, 0));
        // A gap slack of 1 lets both sequences reach 6, up from 3 without it.
        scorer.setGapLength(1);
        assertArrayEquals(new double[] {6, 6}, scorer.score().viewColumn(0).toArray());
        // The scoreAll width shows that the gapped matrix spans 7 bases of the longest sequence,
        // which has 12.
        assertEquals(12 - 7 + 1, scorer.scoreAll(0).columns());
        assertArrayEquals(new double[] {6, 6}, scorer.scoreInWindow(1).viewColumn(0).toArray());
        scorer.setPssm(ACGT);
        scorer.setGapLength(1);
        // Setting a gap length on the plain ACGT matrix makes score throw.
        assertThrows(RuntimeException.class, () -> scorer.score());
    }

    @Test
    void logOddsAndGeneTracksOfRules() throws Exception {
        ScorePssm scorer = scorer();
        Rule counts = new Rule(0, -1, new Feature(0, new double[][] {{2, 0}, {0, 1}, {0, 0}, {0, 1}}, 0, 0), 1, "r", 0, 1, 0.5);
        Matrix2 logOdds = scorer.getLogOdds(counts);
        // background over all three sequences: A 4/24, C 3/24, G 10/24, T 7/24
        assertEquals(Math.log(2 / (4 / 24.0)), logOdds.get(0, 0), 1e-12);
        assertEquals(Math.log(1 / (7 / 24.0)), logOdds.get(3, 1), 1e-12);
        // A base with a zero count gets 0 rather than the log of zero.
        assertEquals(0, logOdds.get(1, 0));
        Rule oneHot = new Rule(1, -1, new Feature(0, ACGT, 0, 0), 4, "r", 0, 1, 0.5);
        // The one-hot rule's matrix comes back unchanged.
        assertArrayEquals(ACGT, scorer.getLogOdds(oneHot).toArray());

        ArrayList<Rule> rules = new ArrayList<Rule>();
        rules.add(counts);
        rules.add(oneHot);
        rules.add(new Rule(2, 1, new Feature(0, ACGT, 0, Feature.SOURCE_WINDOW), 4, "r", 0, 1, 0.5));
        Matrix2 active = new Matrix2(new double[][] {{0, 0, 0}, {0, 1, 1}, {0, 1, 0}});
        // Genes 0 and 2 get null. Gene 1 gets one entry per hit, each spanning start to start + 4,
        // here 1 to 5 and 5 to 9.
        ArrayList[] tracks = scorer.findGeneTracks(rules, new int[] {1}, new int[] {0, 1, 2}, active, 0, 0, 0);
        assertNull(tracks[0]);
        assertNull(tracks[2]);
        assertArrayEquals(new int[] {0, 1, 5, 1}, (int[]) tracks[1].get(0));
        assertArrayEquals(new int[] {0, 5, 9, 1}, (int[]) tracks[1].get(1));

        // This adds the windowed rule with window 4 and count 2. Gene 1 gets the first rule's two
        // hits plus the single windowed hit at 1, three entries in all.
        tracks = scorer.findGeneTracks(rules, new int[] {1, 2}, new int[] {1}, active, 0, 4, 2);
        assertEquals(3, tracks[1].size());
        assertArrayEquals(new int[] {0, 1, 5, 1}, (int[]) tracks[1].get(0));
        // Entries from the second listed rule carry 1 first and 2 last.
        assertArrayEquals(new int[] {1, 1, 5, 2}, (int[]) tracks[1].get(2));
        // A window of 0 is refused when a windowed rule is listed.
        assertThrows(IllegalArgumentException.class,
                () -> scorer.findGeneTracks(rules, new int[] {2}, new int[] {1}, active, 0, 0, 2));

        // hits at 0 and 5 with gap 2 and at 10 with gap 0, none within 3 of the next
        ScorePssm gapped = scorer(">g\nACGTTACGTTACGACG\n", false);
        gapped.setPssm(Feature.createPssm(123.101, Feature.MT_DIMER_EQUAL, new Matrix2(1, 4, 0.25), 0).toArray());
        gapped.setThreshold(6);
        gapped.setGapLength(1);
        assertArrayEquals(new int[] {0, 5}, gapped.findPssmStartPointsWindow(0, 0, 5, 2));
        assertArrayEquals(new int[] {}, gapped.findPssmStartPointsWindow(0, 0, 3, 2));
        ArrayList<Rule> dimer = new ArrayList<Rule>();
        dimer.add(new Rule(0, -1, new Feature(0, 123.101, Feature.MT_DIMER_EQUAL, Feature.SOURCE_WINDOW), 8, "r", 0, 1, 0.5));
        // The dimer rule's tracks follow the same windowing: none within 3, and two entries within
        // 5.
        assertNull(gapped.findGeneTracks(dimer, new int[] {0}, new int[] {0}, new Matrix2(1, 1, 1.0), 0, 3, 2)[0]);
        assertEquals(2, gapped.findGeneTracks(dimer, new int[] {0}, new int[] {0}, new Matrix2(1, 1, 1.0), 0, 5, 2)[0].size());
    }
}
