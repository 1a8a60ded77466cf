/*
 * Runs one-click model creation, smart-prediction setting save and model delete with their
 * validators and services. It checks both the error lines in the output and the stored
 * cff_predictionmodel records. The one-click test finds the new model by its name prefix, then
 * indexes its item rows by subject number to check the tree, input types and related dimensions.
 */
package kd.tmc.cff.business.validate.prediction;

import static host.HostRunSupport.run;
import static host.HostRunSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class PredictionJobsTest {

    @Test
    void oneClickAddBuildsAFullModelFromTheForecastItems() {
        // bodysys.id=311 picks the system whose forecast items become the model's rows.
        run("op", "cff_predictionmodel", "503", "oneclickadd", "PredictionModelOneClickAddValidator",
                "PredictionModelOneClickAddService", "bodysys.id=311");
        // The new model is found by its name prefix, since its id is assigned when it is created.
        DynamicObject model = stored("cff_predictionmodel").stream()
                .filter(m -> m.getString("name").startsWith("全量预测模型")).findFirst().get();
        assertEquals("C", model.getString("status"));
        DynamicObjectCollection items = model.getDynamicObjectCollection("items_treeentry");
        // toMap throws on a duplicate subject number, so this also checks that each subject is on
        // one row only.
        Map<String, DynamicObject> byNumber = items.stream()
                .collect(Collectors.toMap(r -> r.getDynamicObject("items_subject").getString("number"), r -> r));
        assertEquals(9, items.size());
        // pid links child row CF0102 to the row of its parent CF01.
        assertEquals(byNumber.get("CF01").getPkValue(), byNumber.get("CF0102").get("pid"));
        // CF03 uses input type "4" with opening rule 561, CF04 uses type "3" with a tag containing
        // [1301]-[1311], and CF0201 uses type "1".
        assertEquals("4", byNumber.get("CF03").getString("items_inputtype"));
        assertEquals("561", byNumber.get("CF03").getString("items_inputmodel_real_tag"));
        assertEquals("3", byNumber.get("CF04").getString("items_inputtype"));
        assertTrue(byNumber.get("CF04").getString("items_inputmodel_real_tag").contains("[1301]-[1311]"));
        assertEquals("1", byNumber.get("CF0201").getString("items_inputtype"));
        List<Object> dims = model.getDynamicObjectCollection("relateddim_entry").stream()
                .map(r -> r.getDynamicObject("relateddim_dim").getPkValue()).collect(Collectors.toList());
        // Related dimensions come out in the order 401, 402, 403, 406.
        assertEquals(List.of(401L, 402L, 403L, 406L), dims);
    }

    @Test
    void oneClickAddNeedsEnabledForecastItems() {
        // System 312 has no enabled forecast items, so the add is refused and no model is created.
        String out = run("op", "cff_predictionmodel", "503", "oneclickadd", "PredictionModelOneClickAddValidator",
                "PredictionModelOneClickAddService", "bodysys.id=312");
        assertTrue(out.contains("error [503] 新增失败。当前体系下不存在可用状态的预测项目成员。"), out);
        assertTrue(stored("cff_predictionmodel").stream().noneMatch(m -> m.getString("name").startsWith("全量预测模型")));
    }

    @Test
    void predictSettingReportsTheFirstMissingPart() {
        // Each setting reports only its first missing part, at fatal level, and the complete 621
        // reports nothing.
        String out = run("op", "cff_predictsetting", "621,622,9100060,9100062", "save", "PredictSettingSaveValidator");
        assertTrue(out.contains("fatal [622] 请设置智能预测方案的适用预测组织。"), out);
        assertTrue(out.contains("fatal [9100060] 保存失败。尚未设置智能预测参数项，请确认。"), out);
        assertTrue(out.contains("fatal [9100062] 体系下尚未设置预测模型"), out);
        assertTrue(!out.contains("[621]"), out);
    }

    @Test
    void referencedModelCannotBeDeleted() {
        // Model 501 is referenced by an analysis scheme and a smart prediction scheme, giving two
        // errors, while unreferenced 502 is deleted.
        String out = run("op", "cff_predictionmodel", "501", "delete", "PredictionModelDeleteValidator");
        assertTrue(out.contains("error [501] “Group full prediction model”已被“Analysis scheme”引用，不允许删除。"), out);
        assertTrue(out.contains("error [501] “Group full prediction model”已被“Smart prediction scheme”引用，不允许删除。"), out);
        run("op", "cff_predictionmodel", "502", "delete", "PredictionModelDeleteValidator");
        assertNull(stored("cff_predictionmodel", 502));
    }
}
