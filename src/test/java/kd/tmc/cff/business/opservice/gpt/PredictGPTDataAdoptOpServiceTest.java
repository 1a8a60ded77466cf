package kd.tmc.cff.business.opservice.gpt;

import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class PredictGPTDataAdoptOpServiceTest {

    @Test
    void adoptingTheCachedReportSavesAPredictionRecord() {
        String out = run("op", "cff_predictgpt", "9100010", "adopt", "PredictGPTDataAdoptOpService");
        Matcher m = Pattern.compile("customData=\\{recordId=(\\d+)}").matcher(out);
        assertTrue(m.find(), out);
        DynamicObject record = stored("cff_predictionrecord", Long.parseLong(m.group(1)));
        assertEquals(1002L, record.getDynamicObject("org").getPkValue());
        assertEquals(621L, record.getDynamicObject("predictset").getPkValue());
        assertEquals("trace-9100010", record.getString("sessionid"));
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        // sorted by subject sortcode, then period: CF0101/2027-01, CF0101/2027-02, CF0201/2027-02
        assertEquals(1201L, rows.get(0).getDynamicObject("period").getPkValue());
        assertEquals(1312L, rows.get(2).getDynamicObject("subject").getPkValue());
        assertEquals(201L, rows.get(0).getDynamicObject("currency").getPkValue());
        assertEquals(1501L, rows.get(0).getDynamicObject("custom1").getPkValue());
        assertEquals(0, new BigDecimal("9999999999999").compareTo(rows.get(1).getBigDecimal("predictionamount")));
        assertEquals(0, new BigDecimal("950.1234567890").compareTo(rows.get(2).getBigDecimal("predictionamount")));
        assertEquals(12.35, ((Number) rows.get(2).get("mape")).doubleValue());
        assertEquals(0.13, ((Number) rows.get(0).get("mape")).doubleValue());
        assertEquals(0.88, ((Number) rows.get(0).get("mase")).doubleValue());
    }

    @Test
    void anExpiredCacheFailsWithoutARecord() {
        String out = run("op", "cff_predictgpt", "9100011", "adopt", "PredictGPTDataAdoptOpService");
        assertTrue(out.contains("result success=false message=过滤面板缓存失效，请重试。"), out);
        assertTrue(stored("cff_predictionrecord").stream().noneMatch(r -> "trace-9100011".equals(r.getString("sessionid"))));
    }
}
