package org.torsarel.torsarel_api_for_watchtowers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import start.Start;

/** A JVM of its own (see the pom): the mod's state is that of a game without torsarel_api. */
class TorsarelApiNotLoadedTest {
    @Test
    void withoutTorsarelApiTheModStaysInactive() throws Exception {
        // The log check reads what the logger writes to System.err while it is swapped.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Only this mod's id is listed; ModList's set never shrinks, hence the separate JVM.
            Start.loadMod(Torsarel_api_for_watchtowers.MODID);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("ERROR torsarel_api - mod torsarel_api is not loaded."));
        assertNull(Torsarel_api_for_watchtowers.TorsarelAPInstance);
        assertTrue(Start.loadData().isEmpty());
    }
}
