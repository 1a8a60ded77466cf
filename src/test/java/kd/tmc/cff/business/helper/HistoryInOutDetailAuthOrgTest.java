/*
 * Checks which forecast orgs loadAuthPredictOrgIds returns for the org dimension of a system: all
 * three members on the example data, only the user's permitted orgs once perm_userorg rows exist,
 * and an empty list when the dimension has no members.
 */
package kd.tmc.cff.business.helper;

import static host.HostRunSupport.dataWith;
import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ArrayNode;

class HistoryInOutDetailAuthOrgTest {

    @Test
    void authorisedOrgsOfTheSystemsForecastOrgDimension() {
        assertTrue(run("call", "HistoryInOutDetailHelper", "loadAuthPredictOrgIds", "stubs/host/args/system.json")
                .contains("result: [101,102,103]"));
    }

    @Test
    void aUserLimitedToSomeOrgsGetsOnlyThose() throws Exception {
        // A temporary copy of the example data gains a perm_userorg table granting user 11 orgs
        // 103 and 102; the result lists them as [102,103], not in the order the rows were added.
        String file = dataWith(data -> {
            ArrayNode rows = data.putArray("perm_userorg");
            rows.addObject().put("id", 9600001).put("user", 11).put("org", 103);
            rows.addObject().put("id", 9600002).put("user", 11).put("org", 102);
        });
        String out = run("--data", file, "call", "HistoryInOutDetailHelper", "loadAuthPredictOrgIds",
                "stubs/host/args/system.json");
        assertTrue(out.contains("result: [102,103]"), out);
    }

    @Test
    void orgDimensionWithoutMembersGivesNone() {
        assertTrue(run("call", "HistoryInOutDetailHelper", "loadAuthPredictOrgIds", "stubs/host/args/system-noorg.json")
                .contains("result: []"));
    }
}
