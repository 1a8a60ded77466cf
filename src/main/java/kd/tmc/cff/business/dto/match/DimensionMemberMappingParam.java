/*
 * Bundles the inputs of a dimension-member mapping step: the match rule, the bill's business data,
 * the forecast system and the match result holder. It is a plain holder, so every field starts
 * null and is set through its setter.
 */
package kd.tmc.cff.business.dto.match;

import kd.tmc.cff.business.dto.FundPlanSystem;

public class DimensionMemberMappingParam {
    private BillMatchRule billMatchRule;
    private BillBizInfo billBizInfo;
    private FundPlanSystem fundPlanSystem;
    private MatchInfo businessDTO;

    public BillMatchRule getBillMatchRule() {
        return billMatchRule;
    }

    public void setBillMatchRule(BillMatchRule billMatchRule) {
        this.billMatchRule = billMatchRule;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    /**
     * Returns the MatchInfo that is stored under the businessDTO name.
     */
    public MatchInfo getBusinessDTO() {
        return businessDTO;
    }

    public void setBusinessDTO(MatchInfo businessDTO) {
        this.businessDTO = businessDTO;
    }
}
