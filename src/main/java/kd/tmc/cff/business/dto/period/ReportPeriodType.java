/*
 * Holds the settings of one period type within a report period as a plain serializable bean. It
 * carries identity fields (its own id, the owning report period id, a name and a number), a main
 * and a detail PeriodType, and flags for summing, rolling and enabling. Each field is written and
 * read only through its paired setter and getter. No method checks or derives anything, so callers
 * must keep related fields consistent, such as roll with rollNum.
 */
package kd.tmc.cff.business.dto.period;

import java.io.Serializable;

import kd.tmc.cff.common.enums.PeriodType;

public class ReportPeriodType implements Serializable {
    /**
     * Fixed at 1L, so adding or removing fields never changes the stream id: older serialized
     * forms still deserialize, and fields missing from the stream take their defaults.
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long reportPeriodId;
    private String name;
    private String number;

    /**
     * The enable field is declared at the end of the class; being a primitive, it reads false
     * until setEnable is called.
     */
    public boolean isEnable() {
        return this.enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportPeriodId() {
        return this.reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public PeriodType getPeriodType() {
        return this.periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public PeriodType getDetailPeriodType() {
        return this.detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    public boolean isSum() {
        return this.sum;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    public boolean isSumEditable() {
        return this.sumEditable;
    }

    public void setSumEditable(boolean sumEditable) {
        this.sumEditable = sumEditable;
    }

    public boolean isRoll() {
        return this.roll;
    }

    public void setRoll(boolean roll) {
        this.roll = roll;
    }

    /**
     * Unlike the boolean flags, which default to false, this boxed value is null until set, so
     * callers that unbox it must check for null first.
     */
    public Integer getRollNum() {
        return this.rollNum;
    }

    public void setRollNum(Integer rollNum) {
        this.rollNum = rollNum;
    }

    public boolean isRollIncludeDetailPeriod() {
        return this.rollIncludeDetailPeriod;
    }

    public void setRollIncludeDetailPeriod(boolean rollIncludeDetailPeriod) {
        this.rollIncludeDetailPeriod = rollIncludeDetailPeriod;
    }

    /**
     * Main period type for this entry; it stays null until setPeriodType runs.
     */
    private PeriodType periodType;
    /**
     * A second PeriodType kept independently of periodType; nothing here requires it to be set or
     * to differ from periodType.
     */
    private PeriodType detailPeriodType;
    /**
     * 不需要本期于数据，累加生成
     */
    private boolean sum;
    /**
     * Stored separately from sum; no setter ties one flag to the other.
     */
    private boolean sumEditable;
    /**
     * 是否需要滚动
     */
    private boolean roll;
    /**
     * 滚动次数
     */
    private Integer rollNum;
    /**
     * Kept apart from roll; setting it has no effect on roll or rollNum here.
     */
    private boolean rollIncludeDetailPeriod;
    private boolean enable;
}
