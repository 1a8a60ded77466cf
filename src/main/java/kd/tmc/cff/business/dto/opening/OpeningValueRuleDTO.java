/*
 * Gathers an opening-value rule: its id and master-data id, the dimension combinations, the match
 * rules and expression rows, an overall calculation formula, the data source and the organisations
 * it covers. Lists are kept by reference as passed to the setters, and no field is derived from
 * another.
 */
package kd.tmc.cff.business.dto.opening;

import java.io.Serializable;
import java.util.List;

import kd.tmc.cff.common.enums.OpeningRuleDataSourceEnum;

public class OpeningValueRuleDTO implements Serializable {

    private static final long serialVersionUID = -2856454069196187855L;

    /**
     * 主键id
     */
    private Long id;

    /**
     * 主数据id
     */
    private Long systemId;

    /**
     * 取值组合信息
     */
    private List<OpeningDimCombinaDTO> dimCombinaList;

    /**
     * 匹配规则
     */
    private List<OpeningMatchRuleDTO> matchRuleList;

    /**
     * 取值表达式
     */
    private List<OpeningExpressDTO> openingExpressList;

    /**
     * 计算公式
     */
    private String calcFormula;

    /**
     * 数据来源
     */
    private OpeningRuleDataSourceEnum dataSourceEnum;

    /**
     * 包含组织
     */
    private List<Long> orgMemberIdList;
    /**
     * A second organisation id list next to orgMemberIdList. The two are set separately, and
     * nothing here keeps them in step.
     */
    private List<Long> orgSourceIdList;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<OpeningDimCombinaDTO> getDimCombinaList() {
        return dimCombinaList;
    }

    public void setDimCombinaList(List<OpeningDimCombinaDTO> dimCombinaList) {
        this.dimCombinaList = dimCombinaList;
    }

    public List<OpeningMatchRuleDTO> getMatchRuleList() {
        return matchRuleList;
    }

    public void setMatchRuleList(List<OpeningMatchRuleDTO> matchRuleList) {
        this.matchRuleList = matchRuleList;
    }

    public List<OpeningExpressDTO> getOpeningExpressList() {
        return openingExpressList;
    }

    public void setOpeningExpressList(List<OpeningExpressDTO> openingExpressList) {
        this.openingExpressList = openingExpressList;
    }

    /**
     * The data source is held as OpeningRuleDataSourceEnum, so only its defined constants or null
     * can be stored.
     */
    public OpeningRuleDataSourceEnum getDataSourceEnum() {
        return dataSourceEnum;
    }

    public void setDataSourceEnum(OpeningRuleDataSourceEnum dataSourceEnum) {
        this.dataSourceEnum = dataSourceEnum;
    }

    public List<Long> getOrgSourceIdList() {
        return orgSourceIdList;
    }

    public void setOrgSourceIdList(List<Long> orgSourceIdList) {
        this.orgSourceIdList = orgSourceIdList;
    }

    public List<Long> getOrgMemberIdList() {
        return orgMemberIdList;
    }

    public void setOrgMemberIdList(List<Long> orgMemberIdList) {
        this.orgMemberIdList = orgMemberIdList;
    }

    /**
     * This rule-level formula is independent of the calcFormula on each OpeningExpressDTO; setting
     * one does not change the other.
     */
    public String getCalcFormula() {
        return calcFormula;
    }

    public void setCalcFormula(String calcFormula) {
        this.calcFormula = calcFormula;
    }
}
