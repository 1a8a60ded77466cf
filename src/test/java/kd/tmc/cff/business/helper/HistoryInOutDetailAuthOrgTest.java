package kd.tmc.cff.business.helper;

import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class HistoryInOutDetailAuthOrgTest {

    @Test
    void authorisedOrgsOfTheSystemsForecastOrgDimension() {
        assertTrue(run("call", "HistoryInOutDetailHelper", "loadAuthPredictOrgIds", "stubs/host/args/system.json")
                .contains("result: [101,102,103]"));
    }

    @Test
    void aUserLimitedToSomeOrgsGetsOnlyThose() throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode data = (ObjectNode) json.readTree(new File("stubs/host/example-data.json"));
        ArrayNode rows = data.putArray("perm_userorg");
        rows.addObject().put("id", 9600001).put("user", 11).put("org", 103);
        rows.addObject().put("id", 9600002).put("user", 11).put("org", 102);
        Path file = Files.createTempFile("auth-org", ".json");
        file.toFile().deleteOnExit();
        json.writeValue(file.toFile(), data);
        String out = run("--data", file.toString(), "call", "HistoryInOutDetailHelper", "loadAuthPredictOrgIds",
                "stubs/host/args/system.json");
        assertTrue(out.contains("result: [102,103]"), out);
    }

    @Test
    void orgDimensionWithoutMembersGivesNone() {
        assertTrue(run("call", "HistoryInOutDetailHelper", "loadAuthPredictOrgIds", "stubs/host/args/system-noorg.json")
                .contains("result: []"));
    }
}
