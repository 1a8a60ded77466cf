/*
 * Turns fund-plan figures into ReportDataDTO rows for the analysis report. Each row carries a
 * system id, a DimensionInfoBean built from a list of dimension ids and a matching list of values,
 * and an amount. Predicted records already hold their dimensions and values, so they are copied
 * one record at a time. Opening amounts hold only fixed fields, so their dimension lists are built
 * from the system's main dimensions and from any custom members the DTO names. The class keeps no
 * state between calls.
 */
package kd.tmc.cff.business.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.opening.OpeningAmountDTO;
import kd.tmc.cff.business.dto.predict.PredictData;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AnalyseReportDataConvert {


    /**
     * Produces one row per PredictData in input order, so an empty list gives an empty result.
     */
    public static List<ReportDataDTO> convert(List<PredictData> predictDataList){
        List<ReportDataDTO> reportDataDTOS = new ArrayList<>(predictDataList.size());
        for (PredictData predictData : predictDataList) {
            reportDataDTOS.add(convert(predictData));
        }
        return reportDataDTOS;
    }

    public static ReportDataDTO convert(PredictData predictData){
        ReportDataDTO reportDataDTO = new ReportDataDTO();
        reportDataDTO.setSystemId(predictData.getSystemId());
        // Ids follow the order of the record's dimension list, and the value list is passed as
        // given; nothing checks that the two lists have the same length.
        List<Long> dimIds = predictData.getDimensionList().stream().map(Dimension::getId).collect(Collectors.toList());
        List<Object> dimensionValueList = predictData.getDimensionValueList();
        DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(dimIds, dimensionValueList);
        reportDataDTO.setDimensionInfoBean(dimensionInfoBean);
        reportDataDTO.setValue(predictData.getPredictAmt());
        return reportDataDTO;
    }

    /**
     * Builds one row per OpeningAmountDTO across every period. The map key is the period id and
     * becomes the value of the PERIOD dimension; the other values come from the DTO.
     */
    public static List<ReportDataDTO> convertByOpeningAmount(FundPlanSystem system, Map<Long, List<OpeningAmountDTO>> openingAmountMap){
        List<Dimension> mainDimList = system.getMainDimList();
        // Indexes every member of every main dimension from member id to owning dimension id. When
        // a member id occurs twice, the first dimension wins. The index is used only to place the
        // custom members further down.
        Map<Long, Long> memberDimIdMap = mainDimList.stream().map(Dimension::getAllDimMemberList).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, DimMember::getDimensionId, (v1, v2) -> v1));
        List<ReportDataDTO> reportDataDTOS = new ArrayList<>(16);
        for (Map.Entry<Long, List<OpeningAmountDTO>> amountEntry : openingAmountMap.entrySet()) {
            Long periodId = amountEntry.getKey();
            List<OpeningAmountDTO> amountDTOS = amountEntry.getValue();
            for (OpeningAmountDTO openingAmountDTO : amountDTOS) {
                ReportDataDTO reportDataDTO = new ReportDataDTO();
                reportDataDTO.setSystemId(system.getId());
                List<Long> dimIds = new ArrayList<>(mainDimList.size());
                List<Object> dimVal = new ArrayList<>(mainDimList.size());
                // Only ORG, CURRENCY, SUBJECTS and PERIOD dimensions add a pair, in the order of
                // the main dimension list; other types add nothing. Every id added to dimIds gets
                // its value added to dimVal at the same step, so the two lists stay index-aligned.
                for (Dimension dimension : mainDimList) {
                    DimensionType dimType = dimension.getDimType();
                    switch (dimType){
                        case ORG:{
                            dimIds.add(dimension.getId());
                            dimVal.add(openingAmountDTO.getOrgId());
                            break;
                        }
                        case CURRENCY:{
                            dimIds.add(dimension.getId());
                            dimVal.add(openingAmountDTO.getCurrencyMemId());
                            break;
                        }
                        case SUBJECTS:{
                            dimIds.add(dimension.getId());
                            dimVal.add(openingAmountDTO.getSubjectId());
                            break;
                        }
                        case PERIOD:{
                            dimIds.add(dimension.getId());
                            dimVal.add(periodId);
                            break;
                        }
                    }
                }
                // For example, if getCustomMember1 returns 501 and member 501 belongs to main
                // dimension 7, dimIds gains 7 and dimVal gains 501. A member found in no main
                // dimension is skipped. The same holds for custom members 2 and 3, so custom pairs
                // always come after the fixed ones.
                Long customMemId1 = memberDimIdMap.get(openingAmountDTO.getCustomMember1());
                if (EmptyUtil.isNoEmpty(customMemId1)) {
                    dimIds.add(customMemId1);
                    dimVal.add(openingAmountDTO.getCustomMember1());
                }

                Long customMemId2 = memberDimIdMap.get(openingAmountDTO.getCustomMember2());
                if (EmptyUtil.isNoEmpty(customMemId2)) {
                    dimIds.add(customMemId2);
                    dimVal.add(openingAmountDTO.getCustomMember2());
                }
                Long customMemId3 = memberDimIdMap.get(openingAmountDTO.getCustomMember3());
                if (EmptyUtil.isNoEmpty(customMemId3)) {
                    dimIds.add(customMemId3);
                    dimVal.add(openingAmountDTO.getCustomMember3());
                }
                reportDataDTO.setDimensionInfoBean(DimensionInfoBean.of(dimIds,dimVal));
                // The row's amount is the DTO's prediction amount, not a sum over periods.
                reportDataDTO.setValue(openingAmountDTO.getPredictionAmount());
                reportDataDTOS.add(reportDataDTO);
            }
        }
        return reportDataDTOS;
    }



}
