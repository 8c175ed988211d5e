/*
 * Round-trips the fixture's PSSM rule through RuleParser. write stores rule_<id>.xml in the
 * parser's directory, and read parses it into a SerializedRule whose public fields mirror the
 * rule.
 */
package edu.columbia.ccls.medusa.io;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleParserTest {

    @TempDir
    Path dir;

    @Test
    void ruleToXmlAndBack() throws Exception {
        RunFixture run = new RunFixture(dir);
        RuleParser parser = new RuleParser(dir.toString());
        parser.write(run.pssmRule);
        Path file = dir.resolve("rule_0.xml");
        assertTrue(Files.readString(file).startsWith("<rule>"));

        SerializedRule read = parser.read(file.toString());
        assertEquals(0, read.id);
        assertEquals(-1, read.parentId);
        assertEquals(1.5, read.trainingLoss);
        assertEquals(0.75, read.alpha);
        assertArrayEquals(run.pssmRule.getFeature().getPssm(), read.pssm);
        assertEquals(2.5, read.pssmThreshold);
        assertEquals("R1", read.regulatorName);
        assertEquals(1, read.regulatorExpression);
        // Genes are the rows with a set bit in the gene hits, (0, 1) and (2, 0), and the single
        // experiment bit at (1, 1) gives experiment 1.
        assertArrayEquals(new int[] {0, 2}, read.genes);
        assertArrayEquals(new int[] {1}, read.experiments);
        assertArrayEquals(new int[] {0, 3}, read.agglomeratedMotifs);
        // No restriction was set on the rule, so the field reads back as null.
        assertNull(read.restrictedGenes);
    }
}
