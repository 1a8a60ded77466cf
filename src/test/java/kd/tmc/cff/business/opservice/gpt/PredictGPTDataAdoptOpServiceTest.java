/*
 * Checks adoption of a GPT prediction into a prediction record. The first test runs the adopt
 * operation through the host runner, reads the new record id from the printed custom data, then
 * loads that record and checks its header and its sorted detail rows. The second test calls
 * PredictionRecordServiceImpl.batchSaveRecord in this JVM after load(). The third test shows that
 * an expired filter cache fails the operation without saving a record.
 */
package kd.tmc.cff.business.opservice.gpt;

import static host.HostRunSupport.load;
import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.cff.business.service.predictionrecord.bean.PredictionRecord;
import kd.tmc.cff.business.service.predictionrecord.bean.PredictionRecordDetail;
import kd.tmc.cff.business.service.predictionrecord.impl.PredictionRecordServiceImpl;

class PredictGPTDataAdoptOpServiceTest {

    @Test
    void adoptingTheCachedReportSavesAPredictionRecord() {
        String out = run("op", "cff_predictgpt", "9100010", "adopt", "PredictGPTDataAdoptOpService");
        // Captures the digits in output such as "customData={recordId=123}", which is the id of
        // the record just saved.
        Matcher m = Pattern.compile("customData=\\{recordId=(\\d+)}").matcher(out);
        // The printed output is the failure message, so a missing id shows what the operation
        // reported instead.
        assertTrue(m.find(), out);
        DynamicObject record = stored("cff_predictionrecord", Long.parseLong(m.group(1)));
        assertEquals(1002L, record.getDynamicObject("org").getPkValue());
        assertEquals(621L, record.getDynamicObject("predictset").getPkValue());
        assertEquals("trace-9100010", record.getString("sessionid"));
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        // sorted by subject sortcode, then period: CF0101/2027-01, CF0101/2027-02, CF0201/2027-02
        assertEquals(1201L, rows.get(0).getDynamicObject("period").getPkValue());
        // Row 2 is the CF0201 row, so its subject is 1312.
        assertEquals(1312L, rows.get(2).getDynamicObject("subject").getPkValue());
        assertEquals(201L, rows.get(0).getDynamicObject("currency").getPkValue());
        assertEquals(1501L, rows.get(0).getDynamicObject("custom1").getPkValue());
        // compareTo ignores scale, so 9999999999999 equals 9999999999999.00, and the 13-digit
        // amount must survive the save unrounded.
        assertEquals(0, new BigDecimal("9999999999999").compareTo(rows.get(1).getBigDecimal("predictionamount")));
        // All ten decimal places must be kept, which equals would also check for scale, hence
        // compareTo on the value alone.
        assertEquals(0, new BigDecimal("950.1234567890").compareTo(rows.get(2).getBigDecimal("predictionamount")));
        // The stored type of mape is not fixed by the test, so it is read as Number and compared
        // as an exact double.
        assertEquals(12.35, ((Number) rows.get(2).get("mape")).doubleValue());
        assertEquals(0.13, ((Number) rows.get(0).get("mape")).doubleValue());
        assertEquals(0.88, ((Number) rows.get(0).get("mase")).doubleValue());
    }

    @Test
    void aRowWhoseSubjectHasNoMemberIsSavedLast() throws Exception {
        // The service is called directly rather than through run, so the example data is loaded
        // first.
        load();
        PredictionRecord record = new PredictionRecord();
        record.setBodysys(311L);
        // Subject 9999 has no member and is listed first, while 1302 is listed second; the list is
        // a mutable ArrayList rather than the fixed List.of.
        record.setRecordDetails(new ArrayList<>(List.of(detail(9999L), detail(1302L))));
        OperationResult result = new PredictionRecordServiceImpl().batchSaveRecord(List.of(record));
        // The first successful pk is the new record's id, which is cast to Long to look the record
        // up.
        DynamicObjectCollection rows = stored("cff_predictionrecord", (Long) result.getSuccessPkIds().get(0))
                .getDynamicObjectCollection("entryentity");
        // Two rows are saved, so the row without a member is kept rather than dropped.
        assertEquals(2, rows.size());
        // Row 0 holds 1302, so the unmatched 9999 row moved behind it.
        assertEquals(1302L, rows.get(0).getDynamicObject("subject").getPkValue());
    }

    /**
     * Every detail shares period 1201 and currency 1011, so the saved order can differ only by
     * subject.
     */
    private static PredictionRecordDetail detail(long subject) {
        PredictionRecordDetail detail = new PredictionRecordDetail();
        detail.setSubject(subject);
        detail.setPeriod(1201L);
        detail.setCurrency(1011L);
        return detail;
    }

    @Test
    void anExpiredCacheFailsWithoutARecord() {
        String out = run("op", "cff_predictgpt", "9100011", "adopt", "PredictGPTDataAdoptOpService");
        // The operation reports failure with the cache-expired message.
        assertTrue(out.contains("result success=false message=过滤面板缓存失效，请重试。"), out);
        // No record carries this adoption's session id, so nothing was saved.
        assertTrue(stored("cff_predictionrecord").stream().noneMatch(r -> "trace-9100011".equals(r.getString("sessionid"))));
    }
}
