/*
 * Stores one cell of a raw report with its system id, dimension values, amount, amount unit and
 * grid position. Equality and hash codes use only the system id and the dimension bean. Cells with
 * the same dimensions therefore match regardless of value, unit or position, which lets them serve
 * as keys when data is regrouped by dimension. The copy constructor makes a shallow copy that
 * shares the dimension bean.
 */
package kd.tmc.cff.business.dto.analysereport;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.common.enums.AmountUnitEnum;

/**
 * 原始报表存储，便于选择维度生成报表
 */
public class ReportDataDTO implements Serializable {


    /**
     * Fixed stream id for serialized cells; it must stay stable while the field layout remains
     * compatible.
     */
    private static final long serialVersionUID = -1720408515425331427L;

    /**
     * 体系ID
     */
    private long systemId;

    /**
     * 单元格维度
     */
    private DimensionInfoBean dimensionInfoBean;

    /**
     * 单元格值
     */
    private BigDecimal value;

    /**
     * 实际金额单位
     */
    private AmountUnitEnum amountUnit;

    /**
     * 单元格列数
     */
    private int col;

    /**
     * 单元格行数
     */
    private int row;

    public long getSystemId() {
        return systemId;
    }

    public void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public AmountUnitEnum getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnitEnum amountUnit) {
        this.amountUnit = amountUnit;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public ReportDataDTO() {
    }

    /**
     * Shallow copy: the new cell shares the same DimensionInfoBean instance as the source, so a
     * change to that bean shows in both cells and alters the hash code of each.
     */
    public ReportDataDTO(ReportDataDTO dataDTO) {
        this.systemId = dataDTO.getSystemId();
        this.dimensionInfoBean = dataDTO.getDimensionInfoBean();
        this.value = dataDTO.getValue();
        this.amountUnit = dataDTO.getAmountUnit();
        this.col = dataDTO.getCol();
        this.row = dataDTO.getRow();
    }

    /**
     * Value, amountUnit, row and col are ignored here. For example, two cells in system 1 with
     * equal dimension beans but values 5 and 8 compare equal, so in a set only one of them is
     * kept.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportDataDTO that = (ReportDataDTO) o;
        return Objects.equals(systemId, that.systemId) && Objects.equals(dimensionInfoBean, that.dimensionInfoBean);
    }

    /**
     * Built from the same two fields as equals, so equal cells hash alike. A cell used as a map
     * key or set member must not have its dimension bean changed while stored, or later lookups no
     * longer find it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(systemId, dimensionInfoBean);
    }
}
