/*
 * Runs SyncHistoryInOutDetailDataTask for one body system and checks what it writes. Each run
 * covers 2026-10-01 to 2026-12-16, orgs 102 and 103 and source bill demo_paybill, logging into
 * preloaded log 653. The tests check the cff_history_inout_dtl record built from bill 2004. They
 * check that a match-rule mapping for another system's dimension is ignored. They also check how
 * failures are reported in the log, for a deleted system and for a message cut to 255 characters.
 */
package kd.tmc.cff.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ArrayNode;

import host.HostRunSupport;
import kd.bos.dataentity.entity.DynamicObject;

/** SyncHistoryInOutDetailDataTask. */
class SyncHistoryInOutDetailDataTaskTest {

    private static String param(long systemId) {
        // Only systemId varies, and each test picks a system id that leads to a different path.
        return "syncForecastDataParam={\"beginDate\":\"2026-10-01\",\"endDate\":\"2026-12-16\",\"fetchDataLog\":{\"id\":653},"
                + "\"systemId\":" + systemId + ",\"orgIds\":[102,103],\"sourceBillIds\":[\"demo_paybill\"]}";
    }

    @Test
    void syncBuildsOneDetailPerActualBill() {
        HostRunSupport.run("task", "SyncHistoryInOutDetailDataTask", param(311));
        // The detail of bill 2004 is found by its sourcebillid.
        DynamicObject dtl = HostRunSupport.stored("cff_history_inout_dtl").stream()
                .filter(o -> o.getLong("sourcebillid") == 2004).findFirst().get();
        assertEquals("SMART_COLLECT", dtl.getString("datasource"));
        assertEquals(1003L, dtl.getLong("org_id"));
        assertEquals("2026-11-20", new SimpleDateFormat("yyyy-MM-dd").format(dtl.getDate("bizdate")));
        // Subject, currency, currency member and amount sit on the first entry row, not on the
        // header.
        DynamicObject entry = dtl.getDynamicObjectCollection("entry").get(0);
        assertEquals(1313L, entry.getLong("subject_id"));
        assertEquals(201L, entry.getLong("currency_id"));
        assertEquals(1011L, entry.getLong("currencymember_id"));
        // compareTo ignores scale, so 500 and 500.00 both pass.
        assertEquals(0, new BigDecimal("500").compareTo(entry.getBigDecimal("actualamt")));
        assertEquals("1", HostRunSupport.stored("cff_fetch_log", 653).getString("execstatus"));
    }

    @Test
    void syncIgnoresAMappingOfADimensionOutsideTheSystem() throws Exception {
        // rule 531 keeps a mapping of dimension 9400021, which belongs to system 312
        String file = HostRunSupport.dataWith(d -> ((ArrayNode) d.get("cff_matchrule").get(0).get("entryentity")).addObject()
                .put("id", 5317).put("entry_dimensiontype", "cff_dimension").put("entry_dimensiondetail", 9400021)
                .put("entry_businessbillfield", "billno").put("entry_matchprop", "number").put("entry_maprelation", "1"));
        // Extra rule row 5317 maps dimension 9400021 by bill number.
        HostRunSupport.run("--data", file, "task", "SyncHistoryInOutDetailDataTask", param(311));
        assertEquals("1", HostRunSupport.stored("cff_fetch_log", 653).getString("execstatus"));
        // The detail of bill 2004 is still built, so the mapping neither fails the run nor blocks
        // the bill.
        assertTrue(HostRunSupport.stored("cff_history_inout_dtl").stream().anyMatch(o -> o.getLong("sourcebillid") == 2004));
    }

    @Test
    void syncOfDeletedSystemFailsFast() {
        // System 999 does not exist, so the run stops with its reason in executedetail.
        HostRunSupport.run("task", "SyncHistoryInOutDetailDataTask", param(999));
        assertTrue(HostRunSupport.stored("cff_fetch_log", 653).getString("executedetail").contains("已被删除"));
    }

    @Test
    void failureMessageOf256CharactersIsCutTo255() {
        // system 9300601 has no fetch scheme, and its name makes the failure message 256 characters long
        HostRunSupport.run("task", "SyncHistoryInOutDetailDataTask", param(9300601));
        // A 256-character message is stored as 255 characters, one cut off.
        assertEquals(255, HostRunSupport.stored("cff_fetch_log", 653).getString("executedetail").length());
    }
}
