package kd.tmc.cff.business.service.opening;

import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;

class OpeningAmountDataHandleServiceImplTest {

    // rule, org, currency member, currency, subject, custom1, balance date, end date, amount, model, source bills
    private static String describe(DynamicObject a) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return String.join(" ", String.valueOf(a.getDynamicObject("openingconfig").getPkValue()),
                String.valueOf(a.getDynamicObject("predictionorg").getPkValue()),
                String.valueOf(a.getDynamicObject("currencymem").getPkValue()),
                String.valueOf(a.getDynamicObject("currency").getPkValue()),
                String.valueOf(a.getDynamicObject("predictionsubject").getPkValue()),
                String.valueOf(a.getDynamicObject("predictioncustom1").getPkValue()),
                day.format(a.getDate("balancedate")), day.format(a.getDate("enddate")),
                a.getBigDecimal("amountfield").stripTrailingZeros().toPlainString(),
                String.valueOf(a.getDynamicObjectCollection("predictionmodel").get(0).getDynamicObject("fbasedataid").getPkValue()),
                a.getDynamicObjectCollection("sourcebillentry").stream().map(e -> e.getString("sourcebillno"))
                        .collect(Collectors.joining(",")));
    }

    @Test
    void generateMapsTheBalanceBeforeDecemberOntoAnOpeningAmount() {
        run("op", "cff_bodysysmanage", "311", "generatedata", "OpeningAmountGenerateDataService");
        List<DynamicObject> created = stored("cff_openingamount").stream()
                .filter(a -> !Long.valueOf(571L).equals(a.getPkValue())).collect(Collectors.toList());
        assertEquals(1, created.size());
        assertEquals("561 1002 1011 201 1321 1509 2026-11-30 9999-12-31 20000 501 SB-0001", describe(created.get(0)));
    }

    @Test
    void generateUpdatesTheStoredAmountWithTheSameKey() throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode data = (ObjectNode) json.readTree(new File("stubs/host/example-data.json"));
        ((ObjectNode) data.get("cff_openingamount").get(0)).put("predictioncustom1", 1509).put("amountfield", 1.0)
                .put("enddate", "2026-12-31");
        Path file = Files.createTempFile("opening-upsert", ".json");
        file.toFile().deleteOnExit();
        json.writeValue(file.toFile(), data);

        run("--data", file.toString(), "op", "cff_bodysysmanage", "311", "generatedata", "OpeningAmountGenerateDataService");
        assertEquals(1, stored("cff_openingamount").size());
        assertEquals("561 1002 1011 201 1321 1509 2026-11-30 9999-12-31 20000 501 SB-0001",
                describe(stored("cff_openingamount", 571L)));
    }
}
