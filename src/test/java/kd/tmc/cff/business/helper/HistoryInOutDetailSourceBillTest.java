/*
 * Drives showSourceBill with three argument files and matches the view call it prints: a track of
 * the permitted bills, a tip for a bill type the user may not query, or a tip that no data is
 * linked.
 */
package kd.tmc.cff.business.helper;

import static host.HostRunSupport.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HistoryInOutDetailSourceBillTest {

    /**
     * Argument file names are relative to stubs/host/args/.
     */
    private static String show(String args) {
        return run("call", "HistoryInOutDetailHelper", "showSourceBill", "stubs/host/args/" + args);
    }

    @Test
    void permittedSourceBillsAreTracked() {
        // REC-9400011 belongs to an org the user may not use, so only the payment bills are tracked.
        assertTrue(show("showsource.json").contains("IFormView.showTrackParameter(demo_paybill=[2007, 2003])"));
    }

    @Test
    void deniedOrMissingSourceBillsGiveTips() {
        assertTrue(show("showsource-denied.json").contains("IFormView.showTipNotification(\"无“Receipt bill”的数据查询权限，请联系管理员。\")"));
        assertTrue(show("showsource-none.json").contains("IFormView.showTipNotification(\"没有关联数据。\")"));
    }
}
