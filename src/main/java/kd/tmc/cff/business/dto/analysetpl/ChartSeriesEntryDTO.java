/*
 * Holds one chart series entry and builds it from two shapes of DynamicObject: convertDTO reads
 * display fields whose names end in _show, and convertDbDTO reads stored fields under their plain
 * names. updateDTO refreshes an existing instance from display data but keeps its entryId. A
 * series loaded from stored data can therefore take edits from the display copy without losing its
 * row id.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class ChartSeriesEntryDTO implements Serializable {

    private static final long serialVersionUID = -5057999313909423294L;
    /**
     * entryKey comes from entrykey or db_entrykey, while entryId is the row's own id; the two are
     * kept apart, and updateDTO rewrites only entryKey.
     */
    private Long entryKey;
    private Long entryId;
    private String indexItems;
    private String seriesName;
    private String dataSetting;
    private String ways;
    private String dataType;
    /**
     * preset and calcGap are Boolean wrappers, null until a converter or setter fills them.
     */
    private Boolean preset;
    private Boolean calcGap;

    public Long getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(Long entryKey) {
        this.entryKey = entryKey;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getIndexItems() {
        return indexItems;
    }

    public void setIndexItems(String indexItems) {
        this.indexItems = indexItems;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public String getDataSetting() {
        return dataSetting;
    }

    public void setDataSetting(String dataSetting) {
        this.dataSetting = dataSetting;
    }

    public String getWays() {
        return ways;
    }

    public void setWays(String ways) {
        this.ways = ways;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Boolean getPreset() {
        return preset;
    }

    public void setPreset(Boolean preset) {
        this.preset = preset;
    }

    public Boolean getCalcGap() {
        return calcGap;
    }

    public void setCalcGap(Boolean calcGap) {
        this.calcGap = calcGap;
    }

    public static ChartSeriesEntryDTO convertDTO(DynamicObject showData){
        ChartSeriesEntryDTO chartSeriesEntryDTO = new ChartSeriesEntryDTO();
        chartSeriesEntryDTO.setEntryId(showData.getLong("id"));

        // Display data keeps the key under entrykey, whereas stored data uses db_entrykey.
        chartSeriesEntryDTO.setEntryKey(showData.getLong("entrykey"));
        chartSeriesEntryDTO.setIndexItems(showData.getString("indexitems_show"));
        chartSeriesEntryDTO.setSeriesName(showData.getString("seriesname_show"));
        chartSeriesEntryDTO.setDataSetting(showData.getString("datasettingtag_show"));
        // 计算方式
        chartSeriesEntryDTO.setWays(showData.getString("ways_show"));
        chartSeriesEntryDTO.setDataType(showData.getString("datatype_show"));
        chartSeriesEntryDTO.setPreset(showData.getBoolean("preset_show"));
        chartSeriesEntryDTO.setCalcGap(showData.getBoolean("calcgap_show"));
        return chartSeriesEntryDTO;
    }

    public static ChartSeriesEntryDTO convertDbDTO(DynamicObject dbData){
        ChartSeriesEntryDTO chartSeriesEntryDTO = new ChartSeriesEntryDTO();
        chartSeriesEntryDTO.setEntryId(dbData.getLong("id"));

        chartSeriesEntryDTO.setEntryKey(dbData.getLong("db_entrykey"));

        chartSeriesEntryDTO.setIndexItems(dbData.getString("indexitems"));
        chartSeriesEntryDTO.setSeriesName(dbData.getString("seriesname"));
        // datasetting_tag is optional on stored objects; when it is missing, dataSetting stays
        // null instead of failing on the missing property.
        if(dbData.containsProperty("datasetting_tag")){
            chartSeriesEntryDTO.setDataSetting(dbData.getString("datasetting_tag"));
        }
        chartSeriesEntryDTO.setWays(dbData.getString("ways"));
        chartSeriesEntryDTO.setDataType(dbData.getString("datatype"));
        chartSeriesEntryDTO.setPreset(dbData.getBoolean("preset"));
        chartSeriesEntryDTO.setCalcGap(dbData.getBoolean("calcgap"));
        return chartSeriesEntryDTO;
    }

    /**
     * Overwrites every field except entryId, using the same _show property names as convertDTO.
     */
    public void updateDTO(DynamicObject showData){
        setEntryKey(showData.getLong("entrykey"));
        setIndexItems(showData.getString("indexitems_show"));
        setSeriesName(showData.getString("seriesname_show"));
        setDataSetting(showData.getString("datasettingtag_show"));
        setWays(showData.getString("ways_show"));
        setDataType(showData.getString("datatype_show"));
        setPreset(showData.getBoolean("preset_show"));
        setCalcGap(showData.getBoolean("calcgap_show"));
    }

}
