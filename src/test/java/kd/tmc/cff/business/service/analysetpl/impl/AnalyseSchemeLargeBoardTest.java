/*
 * Loads a large-board analysis scheme by number through the host runner and checks in the printed
 * JSON that metric and cycle chart components come out with their use types, metric members and
 * series entries. A disabled scheme prints a null result.
 */
package kd.tmc.cff.business.service.analysetpl.impl;

import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AnalyseSchemeLargeBoardTest {

    @Test
    void chartComponentsOfTheSchemeAreConvertedByType() {
        String out = run("call", "AnalyseSchemeService", "loadLargeBoardAnalyseSchemeByNumber", "stubs/host/args/largeboard.json");
        // A metric component carries useType "1".
        assertTrue(out.contains("\"dataMetrics\":[{\"name\":\"累计流入总额\",\"useType\":\"1\""));
        assertTrue(out.contains("\"metricMembers\":[{\"id\":1401,"));
        // A cycle chart component carries useType "6" and its series entries.
        assertTrue(out.contains("\"chartCycleDTO\":[{\"name\":\"资金总额\",\"useType\":\"6\",\"seriesEntries\":[{\"entryKey\":9400033"));
    }

    @Test
    void disabledSchemeGivesNull() {
        // A disabled scheme gives a null result instead of an error.
        assertTrue(run("call", "AnalyseSchemeService", "loadLargeBoardAnalyseSchemeByNumber",
                "stubs/host/args/largeboard-disabled.json").contains("result: null"));
    }
}
