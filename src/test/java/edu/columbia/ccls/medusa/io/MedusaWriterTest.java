/*
 * Covers MedusaWriter's text and serialized outputs for the run that RunFixture builds. These
 * include rule XML and DOT graphs, regulator/motif GML graphs, MATLAB-ready files, plain matrix
 * dumps, motif histograms, the saved run state and the agglomeration report. setUp builds a fresh
 * fixture in each test's own temp directory, so files from one test never reach another. read and
 * path resolve names inside that directory.
 */
package edu.columbia.ccls.medusa.io;

import static org.junit.jupiter.api.Assertions.*;

import cern.colt.matrix.DoubleFactory3D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.DoubleMatrix3D;
import cern.colt.matrix.impl.Matrix2;

import edu.columbia.ccls.medusa.boosting.Rule;
import edu.columbia.ccls.medusa.sequence.Feature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MedusaWriterTest {

    @TempDir
    Path dir;

    RunFixture run;
    MedusaWriter writer;

    @BeforeEach
    void setUp() throws Exception {
        run = new RunFixture(dir);
        writer = new MedusaWriter(new Matrix2(run.medusa.getBgroundProbability()));
    }

    String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    String path(String name) {
        return dir.resolve(name).toString();
    }

    @Test
    void rulesAsXmlAndDotGraph() throws Exception {
        writer.writeRules(run.rules, 0.125, path("rules.xml"));
        String xml = read("rules.xml");
        // The root score is written as given; the background comes from the Medusa run the writer
        // was built on.
        assertTrue(xml.contains("<medusa root_score=\"0.125\">"));
        // background of the scanned genes: A 6/32, C 8/32, G 6/32, T 12/32
        assertTrue(xml.contains("<pbg A=\"0.1875\" C=\"0.25\" G=\"0.1875\" T=\"0.375\"/>"));
        assertTrue(xml.contains("<rule rule_id=\"1\" parent_rule_id=\"0\""));
        assertTrue(xml.contains("regulator_name=\"R2\" regulator_value=\"-1\""));
        assertTrue(xml.contains("motif_value=\"PSSM\" threshold=\"2.5\""));
        // Each <p> gives the PSSM row by row, four decimals, with rows split by ':'. Row A over
        // ACGT reads 0.9 + 0.1·0.1875 = 0.91875 at the A column and 0.1·0.1875 = 0.01875
        // elsewhere. Row C then starts with 0.1·0.25 = 0.025.
        assertTrue(xml.contains("<p>0.9188 0.0188 0.0188 0.0188:0.025"));

        writer.writeDot(run.rules, path("rules.dot"));
        String dot = read("rules.dot");
        // The PSSM node's label is pushed down by six escaped newlines and uses the logo file as
        // its shape. The expression value 1 reads as UP, and -1 on the generic node reads as DOWN.
        assertTrue(dot.contains("\tnode0 [fontsize=16, label=\"\\n\\n\\n\\n\\n\\n(0) R1 is UP \" shapefile=\"pssm0.gif\"];\n"));
        assertTrue(dot.contains("\tnode1 [fontsize=16, label=\"(1)\\nR2 is DOWN Generic_7.0\"];\n"));
        // Edges go from each rule's parent, with root for parent -1, and carry the rule's alpha
        // with five decimals.
        assertTrue(dot.contains("\troot -> node0 [label=\"0.75000\"];\n\tnode0 -> node1 [label=\"-0.50000\"];\n}\n"));
        // The background must be a single row; a 4 x 1 column is refused.
        assertThrows(IllegalArgumentException.class, () -> new MedusaWriter(new Matrix2(4, 1)));
    }

    @Test
    void regulatorGraphsAndTargets() throws Exception {
        String[] regulators = run.config.getRegulatorNames();
        // Each rule is mapped to the index of its regulator name. A name list without R2 leaves
        // the second rule unmatched, and the call throws a NullPointerException.
        int[] ruleRegulators = writer.getRegulatorsInRules(run.rules, regulators);
        assertArrayEquals(new int[] {0, 1}, ruleRegulators);
        assertThrows(NullPointerException.class, () -> writer.getRegulatorsInRules(run.rules, new String[] {"R1"}));

        // Only entry (0, 0) of the matrix is set. The graph holds motif nodes and links ACGT to
        // R1, while R2 gets no node.
        writer.writeMotifHairball(path("motifs.gml"), regulators, ruleRegulators, new Matrix2(new double[][] {{1, 0}, {0, 0}}), run.rules);
        String gml = read("motifs.gml");
        assertTrue(gml.contains("\t\tid\t0\n\t\tlabel\t\"ACGT\"\n"));
        assertTrue(gml.contains("\t\tid\t3\n\t\tlabel\t\"R1\"\n"));
        assertFalse(gml.contains("R2"));
        assertTrue(gml.contains("\t\tsource\t0\n\t\ttarget\t3\n"));
        assertThrows(RuntimeException.class, () -> writer.writeMotifHairball(path("x.gml"), regulators, ruleRegulators, null, run.rules));

        // 5 rules and 3 regulators, R1 in rules 0 and 2
        ArrayList<Rule> five = new ArrayList<Rule>(run.rules);
        for (int i = 2; i < 5; i++) {
            five.add(new Rule(i, 0, new Feature(i, 10.0 + i, Feature.MT_GENERIC, Feature.SOURCE_GENERIC), 0, "R1", 0, 1, 0.5));
        }
        Matrix2 targets = new Matrix2(new double[][] {{1, 0, 1, 0, 0}, {0, 1, 0, 0, 1}, {0, 0, 0, 1, 0}});
        writer.writeMotifHairball(path("five.gml"), new String[] {"R1", "R2", "R3"}, new int[] {0, 1, 0, 1, 2}, targets, five);
        // Splitting before each node/edge tab gives the header text plus one block per node and
        // edge, so 14 blocks. None repeats, R1 is labelled once although two rules use it, and
        // node ids (the third line of a node block) are distinct.
        String[] blocks = read("five.gml").split("\t(?=node|edge)");
        HashSet<String> unique = new HashSet<String>(Arrays.asList(blocks));
        assertEquals(blocks.length, unique.size());
        assertEquals(1, read("five.gml").split("\"R1\"").length - 1);
        assertEquals(5 + 3 + 5 + 1, blocks.length);
        HashSet<String> ids = new HashSet<String>();
        for (String block : blocks) {
            assertTrue(!block.startsWith("node") || ids.add(block.split("\n")[2]));
        }

        // Each regulator's line lists the targets with a nonzero value in its row. R1's row {1, 0,
        // 2} gives g1 and g3, and R2's zero row leaves only its name.
        writer.writeRegToTarget(path("reg.txt"), regulators, run.config.getTargets_names(), new double[][] {{1, 0, 2}, {0, 0, 0}});
        assertEquals("R1\tg1\tg3\nR2\n", read("reg.txt"));

        DoubleMatrix3D goe = DoubleFactory3D.dense.make(new double[][][] {{{1, 0}}, {{2, -1}}, {{0, 5}}});
        // One value is taken per experiment from the slice the index array picks: 1 from slice 0
        // and -1 from slice 1. Slice 2 is ignored.
        assertArrayEquals(new double[][] {{1, -1}}, writer.getGRByExperiments(goe, new int[] {0, 1}).toArray());
    }

    @Test
    void matlabFilesAndInput() throws Exception {
        // Writes one text file per quantity into the directory. score.txt has the root score
        // followed by each alpha, splitpar.txt has the parent ids shifted by one (-1 → 0, 0 → 1),
        // and pssmlist.txt names rule 1, whose PSSM is in pssm1.txt at full precision.
        writer.writeRulesForMatlab(run.rules, run.config.getTargets_names(), 0.125, run.builder.getFeatures(),
                run.builder.getFeatureMatrix(), run.config.getCexp(), run.config.getPexp(), dir.toString());
        assertEquals("0.125\n0.75\n-0.5\n", read("score.txt"));
        assertEquals("0\n1\n", read("splitpar.txt"));
        assertEquals("0\n0\n1\n", read("abovepred.txt"));
        assertEquals("1\n", read("pssmlist.txt"));
        assertTrue(read("pssm1.txt").startsWith("0.9187500000000001\t0.018750000000000003\t"));
        assertEquals("1\t-1\n0\t2.7\n", read("pexp.txt"));
        assertEquals("g1\ng2\ng3\n", read("targets_names.txt"));
        assertEquals("ACGT\nTTTG\nTTGC\nTGCA\n", read("motifs_names.txt"));

        run.config.setHeldoutType("random");
        run.config.setHeldoutPercent(10);
        // Builds a MATLAB function file from the configuration. Expression values appear rounded
        // there (2.7 prints as 3), and random held-out percent 10 becomes the fraction 0.1.
        writer.convertToMatlabInput(run.config, path("in.m"));
        String m = read("in.m");
        assertTrue(m.startsWith("function generateMedusa(f)\n\npexp = [1 -1;\n0 3;\n];\ncexp = [1 0;\n-1 1;\n0 0;\n];\n"));
        assertTrue(m.contains("targets_names={'g1' 'g2' 'g3' };\nparents_names={'R1' 'R2' };\nheldout_exp=0.1;\n"));
        run.config.setHeldoutType("experiments");
        run.config.setHeldoutExperiments(new int[] {0, 2});
        writer.convertToMatlabInput(run.config, path("in.m"));
        assertTrue(read("in.m").contains("heldout_exp=[0 2 ];\n"));
        run.config.setHeldoutType("genes");
        // Only the random and experiments held-out types are accepted; "genes" throws.
        assertThrows(IllegalArgumentException.class, () -> writer.convertToMatlabInput(run.config, path("in.m")));
    }

    @Test
    void matricesFeatureNamesAndHistograms() throws Exception {
        MedusaWriter.writeMatrixToFile((DoubleMatrix2D) new Matrix2(new double[][] {{0.12345, 2}}), path("d.txt"));
        // The static 2D form prints at most three decimals and drops trailing zeros, so 0.12345
        // becomes 0.123 and 2 stays 2.
        assertEquals("0.123\t2\n", read("d.txt"));
        writer.writeMatrixToFile(run.builder.getFeatureMatrix(), path("b.txt"));
        assertEquals("1\t0\t1\n0\t1\t0\n0\t1\t0\n0\t1\t0\n", read("b.txt"));
        writer.writeMatrixToFile(DoubleFactory3D.dense.make(new double[][][] {{{1.4, 2}}, {{3, 4}}}), path("t.txt"));
        // Bit matrices print as 1/0. A 3D matrix prints each slice followed by a blank line, with
        // values as integers, so 1.4 becomes 1.
        assertEquals("1\t2\n\n3\t4\n\n", read("t.txt"));

        writer.writeFeatureNamesToFile(run.builder.getFeatures(), path("names.txt"));
        assertEquals("ACGT\nTTTG\nTTGC\nTGCA\n", read("names.txt"));

        HashMap<Double, Integer> counts = new HashMap<Double, Integer>();
        counts.put(4321.0, 2);
        counts.put(1234.0, 5);
        counts.put(12341234.0, 1);
        MedusaWriter.writeMotifHistogram(dir.toString(), "h.txt", counts);
        // Codes are written as motif names, sorted by descending count: 5, 2, 1.
        assertEquals("ACGT\t5\nTGCA\t2\nACGTACGT\t1\n", read("h.txt"));
    }

    @Test
    void runStateOnDisk() throws Exception {
        run.medusa.setScores(new Matrix2(1, 2, 0.5));
        run.medusa.setTrainMatrix(new Matrix2(3, 2, 1));
        // The stream holds the rules, the background, the scores, a null and the train matrix, in
        // that order, and they must be read back in the same order.
        writer.saveState(run.medusa, path("state.ser"));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path("state.ser")))) {
            ArrayList<Rule> rules = (ArrayList<Rule>) in.readObject();
            assertEquals("ACGT", rules.get(0).getFeature().getName());
            assertTrue(rules.get(1).getGenesHit().get(1, 0));
            assertEquals(run.medusa.getBgroundProbability(), in.readObject());
            assertEquals(new Matrix2(1, 2, 0.5), in.readObject());
            assertNull(in.readObject());
            assertEquals(new Matrix2(3, 2, 1), in.readObject());
        }

        MedusaWriter.saveFeatures(run.medusa, path("features"));
        // Rows end with a trailing tab. The background file name is spelled exactly as the writer
        // creates it.
        assertEquals("1\t0\t1\t\n0\t1\t0\t\n0\t1\t0\t\n0\t1\t0\t\n", read("features/features.txt"));
        assertTrue(read("features/features_info.txt").startsWith("1234\t0\t2\t0\t10\t2\t\n4443\t0\t2\t0\t10\t2\t\n"));
        assertEquals("0.188\t0.25\t0.188\t0.375\t\n", read("features/bacgkround_percents.txt"));
        Files.writeString(dir.resolve("file"), "");
        // A regular file where the directory should be makes saveFeatures throw an IOException.
        assertThrows(IOException.class, () -> MedusaWriter.saveFeatures(run.medusa, path("file/sub")));

        run.medusa.setIterationNumber(4);
        MedusaWriter.reportMotifAgglomeration(run.medusa, run.pssmRule);
        // Iteration 4 gives the suffix and column 5. Each motif index merged into the rule (0 →
        // ACGT, 3 → TGCA) is followed by the number of genes holding it (2 and 1), its loss weight
        // (rows 0 and 3: 0.5 and 0.25) and the rule's alpha.
        assertEquals("ACGT\t5\t2\t0.5\t0.75\nTGCA\t5\t1\t0.25\t0.75\n", read("agglomerated_5.txt"));
    }
}
