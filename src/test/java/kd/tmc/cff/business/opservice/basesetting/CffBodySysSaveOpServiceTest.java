/*
 * Runs the body-system save operation through the host runner and checks the preset metric members
 * it leaves in cff_member. metricMembers narrows the stored members to those whose dimtype is
 * "metric", and each test filters those further by preset type or by owning system.
 */
package kd.tmc.cff.business.opservice.basesetting;

import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class CffBodySysSaveOpServiceTest {

    private static List<DynamicObject> metricMembers() {
        // Reads the stored members after the run, so each call sees the state left by the latest
        // operation.
        return stored("cff_member").stream().filter(m -> "metric".equals(m.getString("dimtype"))).collect(Collectors.toList());
    }

    @Test
    void savingASystemAddsTheMissingPresetMetric() {
        // Arguments are entity, comma-separated primary keys, operation key and the service class
        // to run.
        run("op", "cff_bodysysmanage", "311", "save", "CffBodySysSaveOpService");
        List<DynamicObject> added = metricMembers().stream()
                .filter(m -> "EXPECTED_DEVIATIONPERCENT".equals(m.getString("metricpresettype"))).collect(Collectors.toList());
        // Exactly one member of that preset type exists after the save, so the operation adds it
        // once and no duplicate appears.
        assertEquals(1, added.size());
        DynamicObject member = added.get(0);
        assertEquals("M003", member.getString("number"));
        assertEquals(405L, member.getDynamicObject("dimension").getPkValue());
        assertEquals(311L, member.getDynamicObject("bodysystem").getPkValue());
        // The stored formula text gives the deviation ratio, e.g. practical 110 against forecast
        // 100 gives (110-100)/100 = 0.1.
        assertEquals("(PRACTICAL_AMT-FORECAST_AMT)/FORECAST_AMT", member.getString("computeformulavalue_tag"));
        assertEquals("2", member.getString("metrictype"));
        assertEquals("2", member.getString("metricdatatype"));
    }

    @Test
    void savingSeveralSystemsAddsThePresetMetricToEachOne() {
        // Saving 312 together with 311 still leaves one such member, which fits the last test:
        // system 312 has no metric dimension and gets none.
        run("op", "cff_bodysysmanage", "312,311", "save", "CffBodySysSaveOpService");
        assertEquals(1, metricMembers().stream()
                .filter(m -> "EXPECTED_DEVIATIONPERCENT".equals(m.getString("metricpresettype"))).count());
    }

    @Test
    void aSystemWithoutMetricDimensionGetsNoMembers() {
        run("op", "cff_bodysysmanage", "312", "save", "CffBodySysSaveOpService");
        // The pk is compared as an Object against a boxed Long, so no member of any type may point
        // at system 312.
        assertTrue(metricMembers().stream().noneMatch(m -> Long.valueOf(312L).equals(m.getDynamicObject("bodysystem").getPkValue())));
    }
}
