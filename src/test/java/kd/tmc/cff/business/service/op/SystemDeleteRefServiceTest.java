/*
 * Runs the deleteref operation on body systems through SystemDeleteRefValidator and
 * SystemDeleteRefService. It checks both the reported result and the stored systems afterwards. A
 * system shared with another application is reported and loses its cff entry. A cff-only system is
 * not reported, and 311 still reads apptypevalue 2 and apptype ",cff," after the run.
 */
package kd.tmc.cff.business.service.op;

import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class SystemDeleteRefServiceTest {

    @Test
    void sharedSystemLosesTheCffApplication() {
        String out = run("op", "cff_bodysysmanage", "311,312", "deleteref", "SystemDeleteRefValidator", "SystemDeleteRefService");
        // Only system 312 is listed under systemIdListFromFPM in customData; 311 is not in that
        // list.
        assertTrue(out.contains("customData={systemIdListFromFPM=312}"), out);
        DynamicObject shared = stored("cff_bodysysmanage", 312);
        assertEquals(1, shared.getInt("apptypevalue"));
        // After the delete, 312 keeps only its fpm entry, with apptypevalue 1 and source "1".
        assertEquals(",fpm,,", shared.getString("apptype"));
        assertEquals("1", shared.getString("source"));
        DynamicObject cffOnly = stored("cff_bodysysmanage", 311);
        assertEquals(2, cffOnly.getInt("apptypevalue"));
        assertEquals(",cff,", cffOnly.getString("apptype"));
    }

    @Test
    void cffOnlySystemIsNotReported() {
        String out = run("op", "cff_bodysysmanage", "311", "deleteref", "SystemDeleteRefValidator", "SystemDeleteRefService");
        // With 311 alone the operation succeeds and customData stays empty, so a cff-only system
        // produces no report.
        assertTrue(out.contains("result success=true message=null customData={}"), out);
    }
}
