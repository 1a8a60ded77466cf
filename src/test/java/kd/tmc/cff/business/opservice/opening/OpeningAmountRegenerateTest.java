package kd.tmc.cff.business.opservice.opening;

import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

class OpeningAmountRegenerateTest {

    // J6 run on the opening amounts themselves: the service updates 571 and nothing writes the old 571 back.
    @Test
    void generateOnTheOpeningAmountsKeepsTheUpdatedAmount() throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode data = (ObjectNode) json.readTree(new File("stubs/host/example-data.json"));
        ((ObjectNode) data.get("cff_openingamount").get(0)).put("predictioncustom1", 1509);
        for (JsonNode balance : data.get("cff_stockbalance")) {
            if (balance.get("id").asLong() == 591) {
                ((ObjectNode) balance).put("balance", 18500.0);
            }
        }
        Path file = Files.createTempFile("opening-regenerate", ".json");
        file.toFile().deleteOnExit();
        json.writeValue(file.toFile(), data);

        String out = run("--data", file.toString(), "op", "cff_openingamount", "all", "generatedata",
                "OpeningAmountGenerateDataService");
        assertEquals(1, stored("cff_openingamount").size(), out);
        assertEquals("18500", stored("cff_openingamount", 571).getBigDecimal("amountfield").stripTrailingZeros().toPlainString(), out);
    }
}
