/*
 * Cash setting (cff_cashflow_setting) of a system: its dimension combination JSON, prediction
 * models and per-org capital bounds.
 */
package kd.tmc.cff.business.dto.cashsetting;

import java.io.Serializable;
import java.util.List;

/**
 * A plain bean in which nothing is validated. The object fields stay null until their setters run.
 */
public class CashSettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long systemId;
    /**
     * Held as a raw JSON string; no method here parses it.
     */
    private String dimCombina;
    /**
     * A list of model ids that is null until set. The setter stores the caller's list without
     * copying it.
     */
    private List<Long> predictionModelId;
    /**
     * Nothing here prevents two entries for the same org member.
     */
    private List<CashSettingDefineEntryDTO> cashSettingEntries;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getDimCombina() {
        return dimCombina;
    }

    public void setDimCombina(String dimCombina) {
        this.dimCombina = dimCombina;
    }

    public List<Long> getPredictionModelId() {
        return predictionModelId;
    }

    public void setPredictionModelId(List<Long> predictionModelId) {
        this.predictionModelId = predictionModelId;
    }

    public List<CashSettingDefineEntryDTO> getCashSettingEntries() {
        return cashSettingEntries;
    }

    public void setCashSettingEntries(List<CashSettingDefineEntryDTO> cashSettingEntries) {
        this.cashSettingEntries = cashSettingEntries;
    }
}
