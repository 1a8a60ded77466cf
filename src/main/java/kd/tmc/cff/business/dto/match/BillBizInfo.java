/*
 * A business bill or balance row prepared for dimension matching: its entity, id, number and
 * the business property values the match rules look at.
 */
package kd.tmc.cff.business.dto.match;

import java.io.Serializable;
import java.util.List;

public class BillBizInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityType;
    private Long billId;
    private String billNo;
    private List<BizProps> bizProps;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<BizProps> getBizProps() {
        return bizProps;
    }

    public void setBizProps(List<BizProps> bizProps) {
        this.bizProps = bizProps;
    }
}
