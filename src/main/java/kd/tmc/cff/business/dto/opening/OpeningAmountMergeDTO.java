/*
 * Wraps an opening amount, its balance record and its dimension values together with the rule,
 * organisation and balance date that identify a merge group. hashCode is built from that key, so
 * amounts that share it hash the same.
 */
package kd.tmc.cff.business.dto.opening;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

public class OpeningAmountMergeDTO implements Serializable {

    private static final long serialVersionUID = -3745699823503787753L;
    private DynamicObject balanceData;

    private OpeningAmountDTO amountDTO;

    /**
     * Starts as an empty bean, so hashCode and callers get a non-null value unless
     * setDimensionInfoBean(null) is called.
     */
    private DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();

    /**
     * 期初取值规则id
     */
    private Long ruleId;

    /**
     * 组织
     */
    private Long orgId;

    /**
     * 期初日期
     */
    private Date balanceDate;

    public OpeningAmountDTO getAmountDTO() {
        return amountDTO;
    }

    public void setAmountDTO(OpeningAmountDTO amountDTO) {
        this.amountDTO = amountDTO;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getBalanceDate() {
        return balanceDate;
    }

    public void setBalanceDate(Date balanceDate) {
        this.balanceDate = balanceDate;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public DynamicObject getBalanceData() {
        return balanceData;
    }

    public void setBalanceData(DynamicObject balanceData) {
        this.balanceData = balanceData;
    }


    @Override
    public int hashCode() {
        // Objects.hash accepts null parts. equals is inherited from Object, so hash-based
        // collections still treat two distinct instances as different keys. Changing any of these
        // four fields after insertion changes the hash.
        return Objects.hash(ruleId, orgId, balanceDate, dimensionInfoBean);
    }
}
