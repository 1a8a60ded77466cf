/*
 * Prediction scheme setting (cff_predictsetting): its model, the number of history periods
 * used and the parameter entries.
 */
package kd.tmc.cff.business.dto.predict;

import java.io.Serializable;
import java.util.List;

/**
 * Mutable bean with a setter for every field; the list field is shared by reference rather than
 * copied, so the DTO and its callers see the same list.
 */
public class PredictSettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long systemId;
    private Long predictModelId;
    /**
     * Status and enable are kept as raw strings; nothing in this class reads or checks their
     * values.
     */
    private String status;
    private String enable;
    private String backGroudInfo;
    /**
     * A boxed Long, so it may be null when never set; no range check is made here, so zero or a
     * negative count is accepted as given.
     */
    private Long dataPeriod;
    /**
     * Null until set; an empty list and a null list stay distinct here.
     */
    private List<PredictSettingParamEntryDTO> paramEntryList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getPredictModelId() {
        return predictModelId;
    }

    public void setPredictModelId(Long predictModelId) {
        this.predictModelId = predictModelId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getBackGroudInfo() {
        return backGroudInfo;
    }

    public void setBackGroudInfo(String backGroudInfo) {
        this.backGroudInfo = backGroudInfo;
    }

    public Long getDataPeriod() {
        return dataPeriod;
    }

    public void setDataPeriod(Long dataPeriod) {
        this.dataPeriod = dataPeriod;
    }

    /**
     * Returns the stored list itself, so adding or removing entries through the result changes
     * this DTO.
     */
    public List<PredictSettingParamEntryDTO> getParamEntryList() {
        return paramEntryList;
    }

    /**
     * Stores the caller's list, not a copy, so later changes the caller makes to that list also
     * show through getParamEntryList.
     */
    public void setParamEntryList(List<PredictSettingParamEntryDTO> paramEntryList) {
        this.paramEntryList = paramEntryList;
    }
}
