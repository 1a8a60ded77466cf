package kd.tmc.cff.business.helper;

import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HistoryInOutDetailAuthOrgTest {

    @Test
    void authorisedOrgsOfTheSystemsForecastOrgDimension() {
        assertTrue(run("call", "HistoryInOutDetailHelper", "loadAuthPredictOrgIds", "stubs/host/args/system.json")
                .contains("result: [101,102,103]"));
    }

    @Test
    void orgDimensionWithoutMembersGivesNone() {
        assertTrue(run("call", "HistoryInOutDetailHelper", "loadAuthPredictOrgIds", "stubs/host/args/system-noorg.json")
                .contains("result: []"));
    }
}
