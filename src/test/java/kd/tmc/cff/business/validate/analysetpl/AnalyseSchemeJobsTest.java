/*
 * Runs release, unrelease, delete, save and enable operations on cff_analyse_scheme with their
 * validators and services. It checks the error lines in the output and the stored records. chartOf
 * reads the component bound to a scheme's first chart_entry row, and most save tests follow it
 * into cff_chart_components. Saves are varied through cached values passed as extra arguments
 * (newchart:0 and fromcopy) and through dataWith edits to schemes and members. As the release
 * tests show, 511 starts released and 512 unreleased.
 */
package kd.tmc.cff.business.validate.analysetpl;

import static host.HostRunSupport.dataWith;
import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;

class AnalyseSchemeJobsTest {

    private static DynamicObject chartOf(long schemeId) {
        // Expects at least one chart_entry row and returns the component on row 0.
        return stored("cff_analyse_scheme", schemeId).getDynamicObjectCollection("chart_entry").get(0).getDynamicObject("chart_component");
    }

    @Test
    void releaseAndCancelGuardTheirState() {
        // 511 is already released, so release is refused; 512 is not released, so unrelease is
        // refused.
        String out = run("op", "cff_analyse_scheme", "511", "release", "AnalyseSchemeReleaseValidator", "AnalyseSchemeReleaseService");
        assertTrue(out.contains("error [511] 已发布的方案不能再发布。"), out);
        out = run("op", "cff_analyse_scheme", "512", "unrelease", "AnalyseSchemeCancelReleaseValidator", "AnalyseSchemeCancelReleaseService");
        assertTrue(out.contains("error [512] 未发布的方案不能撤销发布。"), out);
    }

    @Test
    void cancelReleaseClearsTheFlag() {
        run("op", "cff_analyse_scheme", "511", "unrelease", "AnalyseSchemeCancelReleaseValidator", "AnalyseSchemeCancelReleaseService");
        // Unrelease sets releasests back to false.
        assertFalse(stored("cff_analyse_scheme", 511).getBoolean("releasests"));
    }

    @Test
    void deleteRemovesOnlyTheSchemesComponents() {
        // Deleting 513 leaves component 521 in place; deleting 511 removes both 521 and the
        // scheme.
        run("op", "cff_analyse_scheme", "513", "delete", "AnalyseSchemeDeleteService");
        assertNotNull(stored("cff_chart_components", 521));
        run("op", "cff_analyse_scheme", "511", "delete", "AnalyseSchemeDeleteService");
        assertNull(stored("cff_chart_components", 521));
        assertNull(stored("cff_analyse_scheme", 511));
    }

    @Test
    void saveBindsADefaultComponentToACompletedRow() {
        // Saving 512 binds a new default component to its first row.
        run("op", "cff_analyse_scheme", "512", "save", "AnalyseSchemeSaveValidator", "AnalyseSchemeSaveService");
        DynamicObject component = stored("cff_chart_components", (Long) chartOf(512).getPkValue());
        // The default component gets usetype "2", model 501, metric type 1401 and data source 236.
        assertEquals("2", component.getString("usetype"));
        assertEquals(501L, component.getDynamicObject("predictionmodel").getPkValue());
        assertEquals(1401L, component.getDynamicObjectCollection("metrictypes").get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals(236L, component.getDynamicObjectCollection("datasouce").get(0).getDynamicObject("fbasedataid").getPkValue());
    }

    @Test
    void saveBindsADefaultComponentWhenTheForecastMetricIsDisabled() throws Exception {
        // Member 1401 is disabled, yet save still binds a default component with usetype "2".
        String file = dataWith(d -> d.get("cff_member").forEach(m -> {
            if (m.get("id").asLong() == 1401) {
                ((ObjectNode) m).put("enable", "0");
            }
        }));
        run("--data", file, "op", "cff_analyse_scheme", "512", "save", "AnalyseSchemeSaveValidator", "AnalyseSchemeSaveService");
        assertEquals("2", stored("cff_chart_components", (Long) chartOf(512).getPkValue()).getString("usetype"));
    }

    @Test
    void saveStoresTheCachedComponentAndCopiesForACopiedScheme() {
        // The cached newchart:0 entry carries edited fields for component 521, and save writes the
        // new name back.
        run("op", "cff_analyse_scheme", "511", "save", "AnalyseSchemeSaveValidator", "AnalyseSchemeSaveService",
                "cache:analysescheme:newchart:0={\"id\":521,\"number\":\"1\",\"name\":\"Inflow (edited)\",\"usetype\":\"1\"}");
        assertEquals("Inflow (edited)", stored("cff_chart_components", 521).getString("name"));
        // With fromcopy set, save binds a new component with its own id and the name shown, and
        // 521 stays stored.
        run("op", "cff_analyse_scheme", "511", "save", "AnalyseSchemeSaveValidator", "AnalyseSchemeSaveService",
                "cache:analysescheme:fromcopy:=true");
        Object copyId = chartOf(511).getPkValue();
        assertNotEquals(521L, copyId);
        assertEquals("累计流入总额", stored("cff_chart_components", (Long) copyId).getString("name"));
        assertNotNull(stored("cff_chart_components", 521));
    }

    @Test
    void saveGivesEachRowItsOwnDefaultComponent() throws Exception {
        // Adds a second completed row, 5129, with usetype "2" to scheme 512.
        String file = dataWith(d -> ((ObjectNode) d.get("cff_analyse_scheme").get(1)).withArray("chart_entry")
                .addObject().put("id", 5129).put("chart_setsts", "1").put("chart_usetype", "2").put("chart_comptype", "1"));
        run("--data", file, "op", "cff_analyse_scheme", "512", "save", "AnalyseSchemeSaveValidator", "AnalyseSchemeSaveService");
        Object secondId = stored("cff_analyse_scheme", 512).getDynamicObjectCollection("chart_entry").get(1).getDynamicObject("chart_component").getPkValue();
        // The two rows get different components, one each.
        assertNotEquals(chartOf(512).getPkValue(), secondId);
        assertNotNull(stored("cff_chart_components", (Long) chartOf(512).getPkValue()));
    }

    @Test
    void saveStoresTheCachedComponentOfACopiedSchemeWithARowWithoutComponent() throws Exception {
        // Adds row 5119 with no component to 511, then saves with both the cached edit and
        // fromcopy.
        String file = dataWith(d -> ((ObjectNode) d.get("cff_analyse_scheme").get(0)).withArray("chart_entry")
                .addObject().put("id", 5119).put("chart_setsts", "1").put("chart_usetype", "3").put("chart_comptype", "1"));
        run("--data", file, "op", "cff_analyse_scheme", "511", "save", "AnalyseSchemeSaveValidator", "AnalyseSchemeSaveService",
                "cache:analysescheme:newchart:0={\"id\":521,\"number\":\"1\",\"name\":\"Inflow (edited)\",\"usetype\":\"1\"}",
                "cache:analysescheme:fromcopy:=true");
        // The cached edit of 521 is stored even with a row that has no component.
        assertEquals("Inflow (edited)", stored("cff_chart_components", 521).getString("name"));
    }

    @Test
    void saveRejectsChartsWithoutDataRange() {
        // Scheme 9100020 has charts with no data range, and the error names those components.
        String out = run("op", "cff_analyse_scheme", "9100020", "save", "AnalyseSchemeSaveValidator", "AnalyseSchemeSaveService");
        assertTrue(out.contains("error [9100020] 保存失败。分析看板设置中的“累计流出总额、资金总额”组件尚未设置数据范围，请检查。"), out);
    }

    @Test
    void onlyOneDefaultSchemePerModel() {
        // 513 clashes with default scheme AS01 on the same model for both enable and save, while
        // saving 511 passes.
        String out = run("op", "cff_analyse_scheme", "513", "enable", "AnalyseSchemeDefaultSchemeValidator");
        assertTrue(out.contains("error [513] 方案“AS03”启用失败，同一个预测模型下仅允许启用一个默认分析方案（已有默认方案：AS01）。"), out);
        out = run("op", "cff_analyse_scheme", "513", "save", "AnalyseSchemeDefaultSchemeValidator");
        assertTrue(out.contains("error [513] 同一个预测模型下仅允许启用一个默认分析方案（已有默认方案：AS01），请确认。"), out);
        out = run("op", "cff_analyse_scheme", "511", "save", "AnalyseSchemeDefaultSchemeValidator");
        assertTrue(out.contains("saved 1 object(s)"), out);
    }
}
