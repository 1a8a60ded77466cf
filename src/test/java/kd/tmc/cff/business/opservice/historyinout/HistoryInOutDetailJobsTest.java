/*
 * Exercises three jobs on history in/out details through the host runner's "op" command: auto sync
 * from match rules, batch modify, and save with import filling. Each run is checked by reading
 * stored entities and the printed result or error lines. bySourceBill finds the detail that system
 * 311 holds for a source bill and returns null when there is none, which is what the negative sync
 * test relies on.
 */
package kd.tmc.cff.business.opservice.historyinout;

import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class HistoryInOutDetailJobsTest {

    private static DynamicObject bySourceBill(String billNo) {
        // System 312 keeps its own record of the same bill, so matching on the bill number alone
        // could return the wrong system's detail.
        return stored("cff_history_inout_dtl").stream().filter(d -> billNo.equals(d.getString("sourcebillno")) && d.getLong("bodysys_id") == 311)
                .findFirst().orElse(null);
    }

    @Test
    void autoSyncRebuildsDetailsFromPracticalRules() {
        // Options are passed as key=value arguments after the service name, and coverupdate=true
        // lets the sync rewrite an existing detail.
        String out = run("op", "cff_matchrule", "all", "sync", "HistoryInOutDetailAutoSyncService", "bizdate=D", "coverupdate=true");
        assertTrue(out.contains("result success=true"), out);
        DynamicObject detail = bySourceBill("PAY-2026-007");
        // A detail built by the sync is tagged SMART_COLLECT and numbered HD-0001.
        assertEquals("SMART_COLLECT", detail.getString("datasource"));
        assertEquals("HD-0001", detail.getString("billno"));
        DynamicObject row = detail.getDynamicObjectCollection("entry").get(0);
        // The first entry row carries the amount 950, and compareTo ignores scale so 950.00 also
        // passes.
        assertEquals(0, new BigDecimal("950").compareTo(row.getBigDecimal("actualamt")));
        assertEquals(1302L, row.getDynamicObject("subject").getPkValue());
        // A fetch log with execstatus "1" whose detail text names "Group cash flow forecast" must
        // exist.
        assertTrue(stored("cff_fetch_log").stream().anyMatch(l -> "1".equals(l.getString("execstatus"))
                && l.getString("executedetail").contains("Group cash flow forecast")));
    }

    @Test
    void autoSyncKeepsAnotherSystemsRecordOfTheSameBill() {
        // HD-9400101 is system 312's smart-collect record of PAY-2026-007, which system 311 rewrites
        run("op", "cff_matchrule", "all", "sync", "HistoryInOutDetailAutoSyncService", "bizdate=D", "coverupdate=true");
        // Even with coverupdate=true, 311's rewrite leaves record 9400101 in place.
        assertNotNull(stored("cff_history_inout_dtl", 9400101));
    }

    @Test
    void autoSyncIgnoresForecastAndDisabledRules() {
        // Rules 532 and 533 are run without coverupdate.
        run("op", "cff_matchrule", "532,533", "sync", "HistoryInOutDetailAutoSyncService", "bizdate=D");
        // Neither rule may produce a log with status "1", and bill PAY-2026-001 gets no detail for
        // system 311.
        assertTrue(stored("cff_fetch_log").stream().noneMatch(l -> "1".equals(l.getString("execstatus"))));
        assertNull(bySourceBill("PAY-2026-001"));
    }

    @Test
    void batchModifySetsTheFieldOnEveryRowOfAuditedDetails() {
        // batchModifyParam is JSON: changeprop names the entry field to change and dimmember gives
        // the new member id.
        run("op", "cff_history_inout_dtl", "601", "batchmodify", "HistoryInOutDetailBatchModifyValidator",
                "HistoryInOutDetailBatchModifyService", "batchModifyParam={\"changeprop\":\"subject\",\"dimmember\":1303}");
        DynamicObject detail = stored("cff_history_inout_dtl", 601);
        // A batch-modified detail is flagged datamodified as well as having its field changed.
        assertTrue(detail.getBoolean("datamodified"));
        assertEquals(1303L, detail.getDynamicObjectCollection("entry").get(0).getDynamicObject("subject").getPkValue());
    }

    @Test
    void batchModifyRejectsUnauditedDetails() {
        String out = run("op", "cff_history_inout_dtl", "601,602", "batchmodify", "HistoryInOutDetailBatchModifyValidator",
                "HistoryInOutDetailBatchModifyService", "batchModifyParam={\"changeprop\":\"subject\",\"dimmember\":1303}");
        // Detail 602 is rejected by the validator for not being audited.
        assertTrue(out.contains("error [602] 已审核单据才允许执行此操作。"), out);
        // Audited 601 is left unmodified too, so one rejected bill stops the change for the whole
        // batch.
        assertFalse(stored("cff_history_inout_dtl", 601).getBoolean("datamodified"));
    }

    @Test
    void importedDetailGetsSourceOrgAndCurrency() {
        // With importtag_of_datasource=true, the save fills the relating org and the row currency
        // from the source.
        run("op", "cff_history_inout_dtl", "9100001", "save", "HistoryInOutDetailSaveValidator", "HistoryInOutDetailSaveService",
                "importtag_of_datasource=true");
        DynamicObject detail = stored("cff_history_inout_dtl", 9100001);
        assertEquals(102L, detail.getDynamicObject("relateorg").getPkValue());
        assertEquals(202L, detail.getDynamicObjectCollection("entry").get(0).getDynamicObject("currency").getPkValue());
    }

    @Test
    void saveWithoutImportTagOrRowsChangesNothing() {
        run("op", "cff_history_inout_dtl", "9100001", "save", "HistoryInOutDetailSaveValidator", "HistoryInOutDetailSaveService");
        // Without the import tag, the save leaves relateorg empty.
        assertNull(stored("cff_history_inout_dtl", 9100001).getDynamicObject("relateorg"));
        String out = run("op", "cff_history_inout_dtl", "603", "save", "HistoryInOutDetailSaveValidator", "HistoryInOutDetailSaveService",
                "importtag_of_datasource=true");
        // Detail 603 has no entry rows, so the validator rejects it even when the import tag is
        // set.
        assertTrue(out.contains("error [603] 请填写“明细信息”。"), out);
    }
}
