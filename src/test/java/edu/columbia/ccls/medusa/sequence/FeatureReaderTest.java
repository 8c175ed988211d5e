/*
 * Tests FileFeatureReader on a whitespace-separated bit file, where each line becomes a feature
 * row and each column a gene. Each row becomes a generic feature; row 1 gets internal value 2.
 * scan writes and scans the two-line file that both tests share. Saved features load back through
 * Java serialization, while reading an unscanned reader, saving an empty one, or loading another
 * class each throw a RuntimeException.
 */
package edu.columbia.ccls.medusa.sequence;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureReaderTest {

    @TempDir
    Path dir;

    FileFeatureReader scan() throws Exception {
        Path bits = dir.resolve("bits.txt");
        Files.writeString(bits, "1 0 1\n0 0 1\n");
        FileFeatureReader reader = new FileFeatureReader(bits.toString());
        reader.scanFeatures();
        return reader;
    }

    @Test
    void featuresFromABitFile() throws Exception {
        FileFeatureReader reader = scan();
        assertTrue(reader.getFeatureMatrix().get(0, 2));
        assertFalse(reader.getFeatureMatrix().get(1, 0));
        // A feature row holds the internal value, the kind, the source and three zeros.
        assertArrayEquals(new double[] {2, Feature.MT_GENERIC, Feature.SOURCE_GENERIC, 0, 0, 0},
                reader.getFeatures().viewRow(1).toArray());
        assertEquals("Generic_2.0", Feature.getName(reader.getFeatures().get(1, 0), Feature.MT_GENERIC));
        assertThrows(RuntimeException.class, () -> new FileFeatureReader().getFeatureMatrix());
    }

    @Test
    void savedFeaturesLoadBackAndForeignClassesAreRefused() throws Exception {
        FileFeatureReader reader = scan();
        String saved = dir.resolve("features.ser").toString();
        reader.saveFeatures(saved);
        FileFeatureReader loaded = new FileFeatureReader();
        loaded.loadFeatures(saved);
        assertTrue(loaded.getFeatureMatrix().get(1, 2));
        assertFalse(loaded.getFeatureMatrix().get(0, 1));
        assertEquals(reader.getFeatures(), loaded.getFeatures());
        // Features read from a bit file carry no background probabilities, even after loading.
        assertNull(loaded.getPbg());

        assertThrows(RuntimeException.class, () -> new FileFeatureReader().saveFeatures(saved));
        String foreign = dir.resolve("foreign.ser").toString();
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(foreign))) {
            oos.writeObject(new java.util.ArrayList<String>());
        }
        RuntimeException e = assertThrows(RuntimeException.class, () -> loaded.loadFeatures(foreign));
        // The InvalidClassException cause shows that a stream holding another class is rejected
        // while it is read, not cast afterwards.
        assertInstanceOf(InvalidClassException.class, e.getCause());
    }
}
