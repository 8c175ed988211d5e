/*
 * Exercises the static Profiler timers. Two nested start/stop pairs on one key count as two calls.
 * The medusa Profiler's report names its keys, while the utilities Profiler's report shows only
 * the default key. Because the state is static, clear() must come last here.
 */
package edu.columbia.ccls.medusa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProfilerTest {

    @Test
    void timesSectionsAndReportsThemByName() {
        Profiler.start(Profiler.AGGLOMERATE);
        Profiler.start(Profiler.AGGLOMERATE);
        Profiler.stop(Profiler.AGGLOMERATE);
        Profiler.stop(Profiler.AGGLOMERATE);
        Profiler.start(Profiler.DEFAULT_KEY);
        Profiler.stop(Profiler.DEFAULT_KEY);
        assertEquals(2, Profiler.getNumberCalls(Profiler.AGGLOMERATE));
        assertTrue(Profiler.info().contains("\tAgglomeration\n"));
        assertTrue(edu.columbia.ccls.utilities.Profiler.info().contains("DefaultKeyProcess"));
        assertFalse(edu.columbia.ccls.utilities.Profiler.info().contains("Agglomeration"));
        // clear() returns the report before emptying the timers, so the key has no total left and
        // getTotalTime throws a NullPointerException.
        assertTrue(Profiler.clear().contains("\tAgglomeration\n"));
        assertThrows(NullPointerException.class, () -> Profiler.getTotalTime(Profiler.AGGLOMERATE));
    }
}
