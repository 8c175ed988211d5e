/*
 * Reads the gene names from the FASTA headers, sets up a scan of 7-mers only over that one file,
 * and builds a Medusa run state from the window builder's features. It then takes the motif found
 * in the most genes, turns its code into a PSSM against the run's background, and scores the same
 * sequences with it. Genes scoring at least the first row's score are marked as hits of a single
 * rule under the root. The rule is written out as XML and DOT along with the features and state,
 * then written alone and read back.
 */
import cern.colt.bitvector.QuickBitMatrix;
import cern.colt.map.OpenDoubleIntHashMap;
import cern.colt.matrix.impl.Matrix2;

import edu.columbia.ccls.io.DataReader;
import edu.columbia.ccls.medusa.Medusa;
import edu.columbia.ccls.medusa.MedusaConfiguration;
import edu.columbia.ccls.medusa.boosting.Rule;
import edu.columbia.ccls.medusa.io.MedusaWriter;
import edu.columbia.ccls.medusa.io.RuleParser;
import edu.columbia.ccls.medusa.sequence.Feature;
import edu.columbia.ccls.medusa.sequence.WindowMotifBuilder;
import edu.columbia.ccls.medusa.sequence.pssm.ScorePssm;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the 7-mers that occur twice within 40 bases of a gene, scores the PSSM of the one found
 * in most genes over the same sequences, and writes a run of one rule for the genes that score
 * best.
 * Arguments: [FASTA file] [output folder].
 */
public class MotifExample {

    public static void main(String[] args) throws Exception {
        String fasta = args.length > 0 ? args[0] : "examples/genes.fa";
        String out = args.length > 1 ? args[1] : "example-output";
        // The writers below put files into this folder, so it must exist first.
        new File(out).mkdirs();
        ArrayList<String> names = new ArrayList<String>();
        // As DataReaderTest shows, readLines trims lines and drops text from '#', so a header
        // holding '#' yields a shortened name.
        for (String line : DataReader.readLines(fasta)) {
            if (line.startsWith(">")) {
                names.add(line.substring(1));
            }
        }
        String[] genes = names.toArray(new String[0]);

        MedusaConfiguration config = new MedusaConfiguration();
        config.setSequenceFiles(new String[] {fasta});
        // The order of these names becomes the column order of the feature matrix.
        config.setTargets_names(genes);
        config.setMinKmer(new int[] {7});
        config.setMaxKmer(new int[] {7});
        // Counts a motif and its reverse complement as one feature.
        config.setRCSameAsOriginal(true);
        config.setOutputPath(out);
        WindowMotifBuilder builder = new WindowMotifBuilder(config, 0, new OpenDoubleIntHashMap(), 2, 40);
        builder.scanFeatures();
        Medusa medusa = new Medusa(config, builder);
        System.out.println("Found " + medusa.getFeatureList().length + " features in " + genes.length + " genes");

        // motifs holds 0/1 per motif and gene, so each row sum is that motif's gene count. A
        // descending sort puts the largest first, and ties keep the lower row. With no features,
        // index 0 throws.
        int best = medusa.getMotifs().sumRows().sortedColIdx(0, -1)[0];
        double code = medusa.getFeatureList()[best][0];
        Matrix2 background = new Matrix2(medusa.getBgroundProbability());
        Matrix2 pssm = Feature.createPssm(code, Feature.MT_MOTIF, background, 0.1);
        Feature motif = new Feature(best, pssm.toArray(), Feature.MT_MOTIF, Feature.SOURCE_WINDOW);
        ScorePssm scorer = new ScorePssm(fasta, true);
        scorer.setPssm(pssm.toArray());
        Matrix2 scores = scorer.score();
        // Row 0's score is the threshold. If rows are best first, as the printout assumes, only
        // the top score and its ties reach it.
        double threshold = scores.get(0, 0);
        QuickBitMatrix hits = new QuickBitMatrix(genes.length, 1);
        System.out.println("Genes scored by " + motif.getName() + ", best first:");
        for (int i = 0; i < genes.length; i++) {
            // Column 1 holds the gene index as a double. Rows follow score order, not gene order.
            int gene = (int) scores.get(i, 1);
            System.out.printf("  %s\t%.3f%n", genes[gene], scores.get(i, 0));
            hits.put(gene, 0, scores.get(i, 0) >= threshold);
        }
        // The arguments are rule id 0, parent -1 (under the root), regulator index 0, value 1 (up)
        // and prediction score 0.5.
        Rule rule = new Rule(0, -1, motif, threshold, "REGULATOR", 0, 1, 0.5);
        rule.setGenesHit(hits);
        // The same matrix object serves as both genes and experiments hit, so a change to one
        // shows in both.
        rule.setExperimentsHit(hits);
        medusa.getRules().add(rule);

        MedusaWriter writer = new MedusaWriter(background);
        writer.writeRules(medusa.getRules(), 0, out + "/rules.xml");
        writer.writeDot(medusa.getRules(), out + "/rules.dot");
        MedusaWriter.saveFeatures(medusa, out + "/features");
        writer.saveState(medusa, out + "/state.ser");
        RuleParser parser = new RuleParser(out);
        parser.write(rule);
        parser.read(out + "/rule_0.xml");
        System.out.println("Wrote " + out + ": rules.xml, rules.dot, features/, state.ser, rule_0.xml (read back)");
    }
}
