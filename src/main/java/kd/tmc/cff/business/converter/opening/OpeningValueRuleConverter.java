/*
 * Turns loaded opening value rule objects into OpeningValueRuleDTOs, one per object, in array
 * order. Text fields that hold JSON (dimension combinations and header match rules) are
 * deserialized into DTO lists. Expression entry rows are copied one-to-one into express DTOs, and
 * the data-source code is mapped to an enum. The org entry rows are split into two parallel id
 * lists. Optional parts that are blank stay unset on the DTO, while the org lists are always set,
 * even when empty.
 */
package kd.tmc.cff.business.converter.opening;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.cff.business.dto.opening.OpeningDimCombinaDTO;
import kd.tmc.cff.business.dto.opening.OpeningExpressDTO;
import kd.tmc.cff.business.dto.opening.OpeningMatchRuleDTO;
import kd.tmc.cff.business.dto.opening.OpeningValueRuleDTO;
import kd.tmc.cff.common.enums.OpeningRuleDataSourceEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 期初取值规则转换器
 */
public class OpeningValueRuleConverter {

    /**
     * A null or empty array returns an empty, modifiable list rather than null.
     */
    public static List<OpeningValueRuleDTO> convertDTO(DynamicObject[] dynamicObjects) {
        if (EmptyUtil.isEmpty(dynamicObjects)){
            return new ArrayList<>(0);
        }
        List<OpeningValueRuleDTO> result = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            OpeningValueRuleDTO ruleDTO = new OpeningValueRuleDTO();
            ruleDTO.setId(dynamicObject.getLong("id"));
            // Reads the id of the referenced bodysys object through the dotted property path.
            ruleDTO.setSystemId(dynamicObject.getLong("bodysys.id"));
            // 维度组合
            String dimCombinaJson = dynamicObject.getString("dimcombina");
            // Blank JSON leaves dimCombinaList unset rather than setting an empty list; the match
            // rules below behave the same way.
            if (EmptyUtil.isNoEmpty(dimCombinaJson)) {
                List<OpeningDimCombinaDTO> paramList = SerializationUtils.fromJsonStringToList(dimCombinaJson,
                        OpeningDimCombinaDTO.class);
                ruleDTO.setDimCombinaList(paramList);
            }

            // 头部匹配规则
            String headMatchConfigJson = dynamicObject.getString("h_valuematchconfig_tag");
            if (EmptyUtil.isNoEmpty(headMatchConfigJson)) {
                List<OpeningMatchRuleDTO> paramList = SerializationUtils.fromJsonStringToList(headMatchConfigJson,
                        OpeningMatchRuleDTO.class);
                ruleDTO.setMatchRuleList(paramList);
            }

            // 算法字段
            DynamicObjectCollection expressEntry = dynamicObject.getDynamicObjectCollection("expressentry");
            if (EmptyUtil.isNoEmpty(expressEntry)) {
                List<OpeningExpressDTO> openingExpressList = new ArrayList<>(expressEntry.size());
                for (DynamicObject express : expressEntry) {
                    OpeningExpressDTO expressDTO = new OpeningExpressDTO();
                    expressDTO.setEntryId(express.getLong("id"));
                    expressDTO.setCalcName(express.getString("calaname"));
                    expressDTO.setCalcFormula(express.getString("calaformula"));
                    // The condition is kept as a raw JSON string and is not parsed here.
                    expressDTO.setConditionJson(express.getString("calacondition_tag"));
                    openingExpressList.add(expressDTO);
                }
                ruleDTO.setOpeningExpressList(openingExpressList);
            }

            // 取值单据
            String dataSource = dynamicObject.getString("datasource");
            // An unknown or empty code gives null, which leaves the DTO's data-source enum unset
            // instead of failing the conversion.
            OpeningRuleDataSourceEnum enumByCode = OpeningRuleDataSourceEnum.getEnumByCode(dataSource);
            if (enumByCode != null) {
                ruleDTO.setDataSourceEnum(enumByCode);
            }
            // 取值组织
            DynamicObjectCollection orgEntry = dynamicObject.getDynamicObjectCollection("orgentry");
            // Both lists are sized from orgEntry before the emptiness check, so the collection
            // itself must be non-null here.
            List<Long> orgMemberIdList = new ArrayList<>(orgEntry.size());
            List<Long> orgList = new ArrayList<>(orgEntry.size());
            if (EmptyUtil.isNoEmpty(orgEntry)) {
                for (DynamicObject object : orgEntry) {
                    DynamicObject orgObj = object.getDynamicObject("org");
                    // Rows with no org are skipped in both lists, so the lists stay the same
                    // length and index i refers to the same org in each. For example, rows [X,
                    // empty, Y] give two ids in each list.
                    if (EmptyUtil.isEmpty(orgObj)) {
                        continue;
                    }
                    // The org's sourceid goes to orgList and its own id goes to orgMemberIdList;
                    // keep these two adds paired.
                    orgList.add(orgObj.getLong("sourceid"));
                    orgMemberIdList.add(orgObj.getLong("id"));
                }
            }
            ruleDTO.setOrgMemberIdList(orgMemberIdList);
            ruleDTO.setOrgSourceIdList(orgList);
            // 取值公式
            String expressFormula = dynamicObject.getString("expression_tag");
            // The formula text is copied whether or not it is empty.
            ruleDTO.setCalcFormula(expressFormula);
            result.add(ruleDTO);
        }
        return result;
    }
}
