/*
 * Drives WindowMotifBuilder over small FASTA files and compares the scanned features by name.
 * config writes the sequences to seqs.fa and sets 3-mers with 3-base dimer halves. scan runs the
 * builder and maps each feature name to a string with one 0/1 per gene, in configured order. The
 * constructor's last two numbers are the window count and size, and a k-mer is kept for a gene
 * only when enough of its occurrences fall close enough together.
 */
package edu.columbia.ccls.medusa.sequence;

import static org.junit.jupiter.api.Assertions.*;

import cern.colt.map.OpenDoubleIntHashMap;
import cern.colt.matrix.impl.Matrix2;

import edu.columbia.ccls.medusa.MedusaConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowMotifBuilderTest {

    @TempDir
    Path dir;

    MedusaConfiguration config(String fasta, String... genes) throws Exception {
        Path file = dir.resolve("seqs.fa");
        Files.writeString(file, fasta);
        MedusaConfiguration config = new MedusaConfiguration();
        config.setSequenceFiles(new String[] {file.toString()});
        config.setTargets_names(genes);
        config.setMinKmer(new int[] {3});
        config.setMaxKmer(new int[] {3});
        config.setMaxDimer(new int[] {3});
        return config;
    }

    /** @return each feature's name and the genes (0/1 per column) it is found in */
    static Map<String, String> scan(WindowMotifBuilder builder) {
        builder.scanFeatures();
        Matrix2 list = builder.getFeatures();
        Map<String, String> found = new TreeMap<String, String>();
        for (int i = 0; i < list.rows(); i++) {
            StringBuilder genes = new StringBuilder();
            for (int j = 0; j < builder.getFeatureMatrix().columns(); j++) {
                genes.append(builder.getFeatureMatrix().get(i, j) ? 1 : 0);
            }
            // A TreeMap keeps the names sorted, so the whole map can be compared with Map.of.
            found.put(Feature.getName(list.get(i, 0), (int) list.get(i, 1)), genes.toString());
        }
        return found;
    }

    @Test
    void homotypicKmersInWindowsOfFastaSequences() throws Exception {
        // Headers match the whole text after '>', lines are joined and upper-cased, and the
        // non-target entry "other" is skipped. g1 reads ACGTACGTACGG.
        MedusaConfiguration config = config(">g1 first\nacgtaCG\nTACGG\n>other\nACGACGACG\n>g2\nTTTCCCTTTGGGTTT\n", "g1 first", "g2");
        OpenDoubleIntHashMap vectorCode = new OpenDoubleIntHashMap();
        WindowMotifBuilder builder = new WindowMotifBuilder(config, 0, vectorCode, 2, 4);
        Map<String, String> found = scan(builder);
        // ACG at 0, 4 and 8 qualifies with count 2 and size 4. TTT at 0, 6 and 12 of g2 is too
        // spread out, so g2 gets nothing.
        assertEquals(Map.of("ACG", "10", "CGT", "10", "GTA", "10", "TAC", "10"), found);
        assertEquals(4, vectorCode.size());
        assertEquals(123.0, builder.getFeatures().get(vectorCode.get(123.0), FeatureReader.ML_INTERNAL));
        // Base counts cover the target genes only. A 3+0, C 3+3, G 4+3, T 2+9.
        assertArrayEquals(new double[] {3, 6, 7, 11}, builder.getPbg());
        assertEquals(2, builder.getFeatures().get(0, FeatureReader.ML_SOURCE));
        assertEquals(4, builder.getFeatures().get(0, FeatureReader.ML_WINDOWSIZE));
        assertEquals(2, builder.getFeatures().get(0, FeatureReader.ML_WINDOWCOUNT));

        // Size 3 is too small for ACG's starts 4 apart. Count 3 with size 12 admits ACG in g1 and
        // TTT (starts 0 to 12) in g2.
        assertEquals(Map.of(), scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 2, 3)));
        assertEquals(Map.of("ACG", "10", "TTT", "01"), scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 3, 12)));
    }

    @Test
    void reverseComplementsBoundsAndLengthCut() throws Exception {
        MedusaConfiguration config = config(">g1\nAACCCAAGGGAA\n", "g1");
        // Every 3-mer of AACCCAAGGGAA occurs once. With reverse complements merged, CCC and GGG
        // count together, twice, under CCC.
        assertEquals(Map.of(), scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 2, 12)));
        config.setRCSameAsOriginal(true);
        assertEquals(Map.of("CCC", "1"), scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 2, 12)));
        config.setLBound(new int[] {2});
        config.setUBound(new int[] {8});
        assertEquals(Map.of(), scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 2, 12)));
        config.setLBound(new int[] {0});
        config.setUBound(new int[] {0});
        config.setMaxSeqLen(9);
        // Cutting the sequence to 9 bases (AACCCAAGG) leaves 9 − 3 + 1 = 7 distinct 3-mers. With
        // count 1 each is kept, and the base counts total 9.
        WindowMotifBuilder cut = new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 1, 12);
        assertEquals(7, scan(cut).size());
        assertEquals(9, cut.getPbg()[0] + cut.getPbg()[1] + cut.getPbg()[2] + cut.getPbg()[3]);
    }

    @Test
    void dimersAndMissingGenes() throws Exception {
        MedusaConfiguration config = config(">g1\nACGTTACGCCCCCACGTTACG\n", "g1");
        config.setFindDimers(new boolean[] {true});
        config.setDimersMaxgap(new int[] {2});
        Map<String, String> found = scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 2, 30));
        // ACG at 0 and 5 with TT between gives a gap of 2 and one underscore per gap base. CGT at
        // 1 and ACG at 5 give gap 1.
        assertEquals("1", found.get("ACG__ACG"));
        assertEquals("1", found.get("CGT_ACG"));
        config.setRCSameAsOriginal(true);
        Files.writeString(Path.of(config.getSequenceFiles()[0]), ">g1\nACGAACGTTTTCGTACGT\n");
        // ACG_ACG at 0 and CGT_CGT at 11 are reverse complements, so merged they reach the two
        // occurrences needed.
        assertEquals("1", scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 2, 30)).get("ACG_ACG"));

        MedusaConfiguration missing = config(">g1\nACGACG\n>g3\nACGACG\n", "g1", "g2", "g3");
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> new WindowMotifBuilder(missing, 0, new OpenDoubleIntHashMap(), 2, 9).scanFeatures());
        // Every configured gene must have an entry; the first missing one is named, and a missing
        // last gene fails the same way.
        assertEquals("MISSING FASTA ENTRY: g2", e.getMessage());
        MedusaConfiguration last = config(">g1\nACGACG\n", "g1", "g2");
        assertThrows(IllegalArgumentException.class,
                () -> new WindowMotifBuilder(last, 0, new OpenDoubleIntHashMap(), 2, 9).scanFeatures());
    }

    @Test
    void kmerAndDimerLengthsThatDiffer() throws Exception {
        MedusaConfiguration config = config(">g1\nACGTTGCA\n", "g1");
        config.setMaxDimer(new int[] {4});
        // Without dimers set, the larger dimer length adds nothing, and only the six 3-mers
        // appear.
        assertEquals(Map.of("ACG", "1", "CGT", "1", "GTT", "1", "TTG", "1", "TGC", "1", "GCA", "1"),
                scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 1, 9)));
        config.setMaxKmer(new int[] {4});
        config.setMinDimer(new int[] {4});
        Map<String, String> found = scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 1, 9));
        // 4-mers add ACGT, CGTT, GTTG, TTGC and TGCA to the six 3-mers: 11 features.
        assertEquals(11, found.size());
        assertEquals("1", found.get("TGCA"));
    }

    @Test
    void dimerRowsForEachHalfLengthAndGap() throws Exception {
        MedusaConfiguration config = config(">g1\nAAAATTTTT\n", "g1");
        config.setMaxKmer(new int[] {4});
        config.setMaxDimer(new int[] {4});
        config.setFindDimers(new boolean[] {true});
        config.setDimersMaxgap(new int[] {0});
        // AAAA occurs once and is dropped; TTTT at 4 and 5 meets count 2.
        assertEquals(Map.of("AAA", "1", "TTT", "1", "TTTT", "1", "AAA_TTT", "1"),
                scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 2, 9)));

        MedusaConfiguration gaps = config(">g1\nACGTACG\n>g2\nACGTTACG\n", "g1", "g2");
        gaps.setFindDimers(new boolean[] {true});
        gaps.setDimersMaxgap(new int[] {1});
        assertEquals("11", scan(new WindowMotifBuilder(gaps, 0, new OpenDoubleIntHashMap(), 1, 9)).get("ACG_ACG"));

        Files.writeString(Path.of(gaps.getSequenceFiles()[0]), ">g1\nACGTTTTTTTTTTACG\n>g2\nACG\n");
        gaps.setDimersMaxgap(new int[] {9});
        // CGT at 1 and ACG at 13 leave nine Ts between, within max gap 9. g2's single ACG forms no
        // dimer.
        assertEquals("10", scan(new WindowMotifBuilder(gaps, 0, new OpenDoubleIntHashMap(), 1, 20)).get("CGT_________ACG"));
    }

    @Test
    void reverseComplementDimersByKind() throws Exception {
        MedusaConfiguration config = config(">g1\nACGAGCA\n>g2\nCGTATGC\n>g3\nACGAACG\n>g4\nCGTACGT\n", "g1", "g2", "g3", "g4");
        config.setFindDimers(new boolean[] {true});
        config.setDimersMaxgap(new int[] {0});
        config.setRCSameAsOriginal(true);
        Map<String, String> found = scan(new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 1, 9));
        // g2's CGT_TGC is not the reverse complement of g1's ACG_GCA (that would be TGC_CGT), so
        // the two stay apart. g4's CGT_CGT is the reverse complement of g3's ACG_ACG, so both
        // genes fall under ACG_ACG.
        assertEquals("1000", found.get("ACG_GCA"));
        assertEquals("0100", found.get("CGT_TGC"));
        assertEquals("0011", found.get("ACG_ACG"));
    }
}
