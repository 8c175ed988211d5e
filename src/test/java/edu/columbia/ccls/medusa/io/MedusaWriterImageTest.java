/*
 * Checks MedusaWriter's image output: saving a BufferedImage as JPEG, and turning rule PSSMs into
 * logo GIFs through an external seqlogo script. The logos are then composed into rule pictures
 * that a DOT graph references, and a failing script call is reported. Each writer is built from a
 * background probability row, either uniform or taken from the RunFixture run.
 */
package edu.columbia.ccls.medusa.io;

import static org.junit.jupiter.api.Assertions.*;

import cern.colt.matrix.impl.Matrix2;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MedusaWriterImageTest {

    @TempDir
    Path dir;

    /**
     * getAbsolutePath resolves against the working directory when the class loads, so the script
     * is found only when tests run from the directory that holds stubs/.
     */
    static final String SCRIPT = new File("stubs/seqlogo.pl").getAbsolutePath();

    @Test
    void jpegOutput() throws Exception {
        BufferedImage image = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xffffff);
        String file = dir.resolve("image.jpg").toString();
        new MedusaWriter(new Matrix2(1, 4, 0.25)).saveImage(image, file);
        BufferedImage read = ImageIO.read(new File(file));
        assertEquals(30, read.getWidth());
        assertEquals(20, read.getHeight());
        // A null image is not checked before use, so the call fails with a NullPointerException.
        assertThrows(NullPointerException.class, () -> new MedusaWriter(new Matrix2(1, 4, 0.25)).saveImage(null, file));
    }

    @Test
    void graphicalDotWithLogosAndLabelledRules() throws Exception {
        RunFixture run = new RunFixture(dir);
        MedusaWriter writer = new MedusaWriter(new Matrix2(run.medusa.getBgroundProbability()));
        // Writes pssm0.gif for the PSSM rule, composes rule0.png from it, and then writes the DOT
        // file. The intermediate pssm0.txt is gone once the logo exists.
        writer.writeDotGraphical(run.rules, dir.toString(), "graph.dot", SCRIPT);

        BufferedImage logo = ImageIO.read(dir.resolve("pssm0.gif").toFile());
        assertEquals(400, logo.getWidth());
        assertEquals(100, logo.getHeight());
        assertFalse(Files.exists(dir.resolve("pssm0.txt")));
        // The rule picture is 45 pixels taller than the 100-pixel logo. Its last row matches the
        // logo's last row (row 144 against row 99), so the logo sits at the bottom under a
        // marked-up band.
        BufferedImage rule = ImageIO.read(dir.resolve("rule0.png").toFile());
        assertEquals(145, rule.getHeight());
        assertEquals(0xfe3300, rule.getRGB(79, 1) & 0xffffff);
        assertEquals(logo.getRGB(10, 99), rule.getRGB(10, 144));
        String dot = Files.readString(dir.resolve("graph.dot"));
        assertTrue(dot.contains("\tnode0 [label=\"\", shapefile=\"" + dir.resolve("rule0.png") + "\"];\n"));
        // The generic rule has no picture and gets a text label instead.
        assertTrue(dot.contains("\tnode1 [fontsize=16, label=\"(1)\\nR2 is DOWN Generic_7.0\"];\n"));

        // An expression value of -1 marks the band at the same pixel (79, 1) with a different
        // colour than the up-regulated rule in rule0.png.
        writer.markupPicture(dir.resolve("pssm0.gif").toString(), dir.resolve("down.png").toString(), "A_REGULATOR_WITH_A_LONG_NAME", -1, 3);
        assertEquals(0x00c900, ImageIO.read(dir.resolve("down.png").toFile()).getRGB(79, 1) & 0xffffff);
    }

    @Test
    void missingLogoScriptIsReported() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The failure is printed rather than thrown, so stdout is captured. The finally block
        // restores it even if the call throws.
        System.setOut(new PrintStream(printed));
        try {
            new MedusaWriter(new Matrix2(1, 4, 0.25)).createPSSMGif(new Matrix2(4, 3, 0.25), dir.toString(), "logo", dir.resolve("none.pl").toString());
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("ERROR in call to Perl seqlogo file:\n"));
        assertTrue(printed.toString().contains("none.pl"));
        // The logo's text input stays on disk with 1001 lines, and no GIF is produced.
        assertEquals(1001, Files.readAllLines(dir.resolve("logo.txt")).size());
        assertFalse(Files.exists(dir.resolve("logo.gif")));
    }
}
