/*
 * Builds a small complete run for the io tests. It writes a three-gene FASTA, configures 4-mers,
 * two regulators and expression matrices, and scans features before creating the Medusa object. It
 * then appends two hand-made rules to the rule list Medusa itself holds.
 */
package edu.columbia.ccls.medusa.io;

import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.map.OpenDoubleIntHashMap;
import cern.colt.matrix.impl.Matrix2;

import edu.columbia.ccls.medusa.Medusa;
import edu.columbia.ccls.medusa.MedusaConfiguration;
import edu.columbia.ccls.medusa.boosting.Rule;
import edu.columbia.ccls.medusa.sequence.Feature;
import edu.columbia.ccls.medusa.sequence.WindowMotifBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * A run as a caller joins it: scanned 4-mers of three genes (ACGT in g1 and g3; TTTG, TTGC and
 * TGCA in g2), and two rules, a PSSM rule under the root and a generic one under it.
 */
class RunFixture {

    final MedusaConfiguration config = new MedusaConfiguration();
    final WindowMotifBuilder builder;
    final Medusa medusa;
    final ArrayList<Rule> rules;
    final Rule pssmRule;
    final Rule genericRule;

    RunFixture(Path dir) throws Exception {
        Path fasta = dir.resolve("genes.fa");
        Files.writeString(fasta, ">g1\nACGTACGTTT\n>g2\nTTTGCATTTGCA\n>g3\nACGTCCACGT\n");
        config.setSequenceFiles(new String[] {fasta.toString()});
        config.setTargets_names(new String[] {"g1", "g2", "g3"});
        config.setRegulatorNames(new String[] {"R1", "R2"});
        config.setMinKmer(new int[] {4});
        config.setMaxKmer(new int[] {4});
        config.setPexp(new Matrix2(new double[][] {{1, -1}, {0, 2.7}}));
        config.setCexp(new Matrix2(new double[][] {{1, 0}, {-1, 1}, {0, 0}}));
        config.setOutputPath(dir.toString());
        // The last two arguments are the window count (2) and the window size (10), the values
        // saveFeatures later writes into each feature row.
        builder = new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 2, 10);
        builder.scanFeatures();
        medusa = new Medusa(config, builder);

        // The first scanned code is ACGT. With pseudocount 0.1 and background A 0.1875, column 0
        // gets 0.91875 for A.
        Matrix2 pssm = Feature.createPssm(medusa.getFeatureList()[0][0], Feature.MT_MOTIF,
                new Matrix2(medusa.getBgroundProbability()), 0.1);
        Feature motif = new Feature(0, pssm.toArray(), Feature.MT_MOTIF, Feature.SOURCE_WINDOW);
        // Motif indexes 0 and 3 mark the feature as agglomerated from ACGT and TGCA; the rule XML
        // and the agglomeration report read them back.
        motif.setMotifIdxs(new int[] {0, 3});
        // Id 0, no parent (-1), threshold 2.5, regulator R1 up (1) and alpha 0.75, as
        // RuleParserTest reads them back.
        pssmRule = new Rule(0, -1, motif, 2.5, "R1", 0, 1, 0.75);
        pssmRule.setGenesHit(hits(new int[][] {{0, 1}, {2, 0}}));
        pssmRule.setExperimentsHit(hits(new int[][] {{1, 1}}));
        // One loss weight per scanned feature row (four rows); rows 0 and 3 feed the agglomeration
        // report.
        pssmRule.setLossWeights(new Matrix2(new double[][] {{0.5}, {0}, {0}, {0.25}}));
        pssmRule.setTrainingLoss(1.5);
        genericRule = new Rule(1, 0, new Feature(1, 7.0, Feature.MT_GENERIC, Feature.SOURCE_GENERIC), 0, "R2", 1, -1, -0.5);
        genericRule.setGenesHit(hits(new int[][] {{1, 0}}));
        genericRule.setExperimentsHit(hits(new int[][] {{1, 0}}));
        // getRules returns the list Medusa keeps, so saveState and the other writers that take the
        // Medusa object see both rules.
        rules = medusa.getRules();
        rules.add(pssmRule);
        rules.add(genericRule);
    }

    /** @return a 3 genes x 2 experiments matrix with the given (gene, experiment) bits set */
    static QuickBitMatrix hits(int[][] set) {
        QuickBitMatrix hits = new QuickBitMatrix(3, 2);
        for (int[] bit : set) {
            hits.put(bit[0], bit[1], true);
        }
        return hits;
    }
}
