/*
 * Switches prediction-model items from formula input to STOCK_IN_OUT when there is evidence of
 * predicted data for their subject. The evidence comes either from rows in a saved prediction
 * record or from GPT results in analysis report data. Each method maps subject ids to flow types
 * from the subjects dimension, then picks leaf items (items without children) whose flow type is
 * IN or OUT. The two update methods change those items in place and return nothing, and the last
 * method returns the leaf IN/OUT subject ids regardless of input type.
 */
package kd.tmc.cff.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.GPTReportDataDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.repository.PredictRecordDetailRepository;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 历史经验数据辅助类
 */
public class PredictionRecordHelper {

    /**
     * 如果预测方案重新计算了，那么就得重新筛选下预测模型，主要是流入流出项
     * @param queryDTO 分析报表查询参数
     * @param modelDTO 预测模型
     * @param system 方案体系
     */
    public static void doCalculateSubjectUpdate(AnalyseReportQueryDTO queryDTO,
                                                   PredictionModelDTO modelDTO,
                                                   FundPlanSystem system) {
        // Runs only when the query is built on a prediction record, since that record id drives
        // the lookup below.
        if (!queryDTO.isPredictionRecord()) {
            return;
        }

        Dimension mainDimensionByDimType = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<AccountMember> allDimMemberList = mainDimensionByDimType.getAllDimMemberList(AccountMember.class);
        // Collectors.toMap requires unique member ids and non-null flow types. A duplicate id
        // throws IllegalStateException, and a null flow type throws NullPointerException.
        Map<Long, FlowType> flowTypeMap = allDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, AccountMember::getFlowType));
        Set<Long> formulaSubjectIds = new HashSet<>();
        for (PredictionModelDTO.PredictionItem predictionItem : modelDTO.getPredictionItemList()) {
            // A subject missing from the dimension maps to null here, so its item never matches IN
            // or OUT and is left unchanged.
            FlowType flowType = flowTypeMap.get(predictionItem.getSubjectId());
            if (EmptyUtil.isEmpty(predictionItem.getChildrenItem()) &&
                    (flowType == FlowType.IN || flowType == FlowType.OUT) &&
                    PredictionInputTypeEnum.isFormulaTerm(predictionItem.getPredictionInputType())) {
                formulaSubjectIds.add(predictionItem.getSubjectId());
            }
        }
        // Returning here skips the database query when no item qualifies, so an empty "in" list is
        // never sent.
        if (EmptyUtil.isEmpty(formulaSubjectIds)) {
            return;
        }

        //判断预测记录里，是否存在上述科目的预测数据
        QFilter qFilter = new QFilter("id", "=", queryDTO.getPredictionRecordId())
                .and("entryentity.subject", "in", formulaSubjectIds)
                .and("entryentity.ispredict", "=", true);
        // Reads only the subject of the record's entries that are marked as predicted and whose
        // subject is one of the candidates.
        DynamicObjectCollection predictRecordColls = PredictRecordDetailRepository.getPredictRecordColls(qFilter, "entryentity.subject");
        // The candidate set is replaced by the subjects that actually have predicted rows. For
        // example, candidates {101, 102, 103} with predicted rows for 101 only leave {101}.
        formulaSubjectIds = predictRecordColls.stream().map(o -> o.getLong("entryentity.subject")).collect(Collectors.toSet());

        if (EmptyUtil.isEmpty(formulaSubjectIds)) {
            return;
        }
        // Repeats the leaf, IN/OUT and formula checks on each item and switches only the confirmed
        // subjects. In the example, only the item for subject 101 becomes STOCK_IN_OUT.
        for (PredictionModelDTO.PredictionItem predictionItem : modelDTO.getPredictionItemList()) {
            FlowType flowType = flowTypeMap.get(predictionItem.getSubjectId());
            if (EmptyUtil.isEmpty(predictionItem.getChildrenItem()) &&
                    (flowType == FlowType.IN || flowType == FlowType.OUT) &&
                    PredictionInputTypeEnum.isFormulaTerm(predictionItem.getPredictionInputType()) &&
                    formulaSubjectIds.contains(predictionItem.getSubjectId())) {
                predictionItem.setPredictionInputType(PredictionInputTypeEnum.STOCK_IN_OUT);
            }
        }
    }

    /**
     * 根据GPT计算结果重新筛选下预测模型，主要是流入流出项
     * @param modelDTO 预测模型
     * @param system 方案体系
     * @param gptReportDataDTOList 分析报表中GPT计算所用的报表数据
     */
    public static void doCalculateSubjectUpdateByGPTSessionResult(PredictionModelDTO modelDTO,
                                                                  FundPlanSystem system,
                                                                  List<GPTReportDataDTO> gptReportDataDTOList) {
        // A null or empty report list leaves the model unchanged.
        if (EmptyUtil.isEmpty(gptReportDataDTOList)) {
            return;
        }

        Dimension mainDimensionByDimType = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<AccountMember> allDimMemberList = mainDimensionByDimType.getAllDimMemberList(AccountMember.class);
        Map<Long, FlowType> flowTypeMap = allDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, AccountMember::getFlowType));
        Set<Long> formulaSubjectIds = new HashSet<>();

        for (PredictionModelDTO.PredictionItem predictionItem : modelDTO.getPredictionItemList()) {
            FlowType flowType = flowTypeMap.get(predictionItem.getSubjectId());
            if (EmptyUtil.isEmpty(predictionItem.getChildrenItem()) &&
                    (flowType == FlowType.IN || flowType == FlowType.OUT) &&
                    PredictionInputTypeEnum.isFormulaTerm(predictionItem.getPredictionInputType())) {
                formulaSubjectIds.add(predictionItem.getSubjectId());
            }
        }
        if (EmptyUtil.isEmpty(formulaSubjectIds)) {
            return;
        }

        // Only GPT results count. For each, the member stored for the subjects dimension is read
        // from the data's dimension info, entries without one are skipped, and the value's text is
        // parsed as a Long. Text that is not a number would throw NumberFormatException.
        Set<Long> gptSubjectId = gptReportDataDTOList.stream().filter(GPTReportDataDTO::isGPTResult)
                .map(i->i.getDataDTO().getDimensionInfoBean().getMemberByDimensionId(mainDimensionByDimType.getId()))
                .filter(Objects::nonNull).map(i->Long.valueOf(i.toString()))
                .collect(Collectors.toSet());

        // An item switches only when it is a leaf IN/OUT formula item and its subject also appears
        // among the GPT result subjects.
        for (PredictionModelDTO.PredictionItem predictionItem : modelDTO.getPredictionItemList()) {
            FlowType flowType = flowTypeMap.get(predictionItem.getSubjectId());
            if (EmptyUtil.isEmpty(predictionItem.getChildrenItem()) &&
                    (flowType == FlowType.IN || flowType == FlowType.OUT) &&
                    PredictionInputTypeEnum.isFormulaTerm(predictionItem.getPredictionInputType()) &&
                    formulaSubjectIds.contains(predictionItem.getSubjectId()) &&
                    gptSubjectId.contains(predictionItem.getSubjectId())
            ) {
                predictionItem.setPredictionInputType(PredictionInputTypeEnum.STOCK_IN_OUT);
            }
        }
    }

    /**
     * 获取最底层的流入和流出科目
     * @param modelDTO 预测模型
     * @param system 方案体系
     */
    public static Set<Long> getLastLevelStockInOutSubjectIds(PredictionModelDTO modelDTO,
                                                             FundPlanSystem system) {
        // Unlike the update methods, this does not check the input type, so every leaf item with
        // IN or OUT flow is included. Duplicate subjects collapse in the set.
        Dimension mainDimensionByDimType = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<AccountMember> allDimMemberList = mainDimensionByDimType.getAllDimMemberList(AccountMember.class);
        Map<Long, FlowType> flowTypeMap = allDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, AccountMember::getFlowType));
        Set<Long> formulaSubjectIds = new HashSet<>(16);

        for (PredictionModelDTO.PredictionItem predictionItem : modelDTO.getPredictionItemList()) {
            FlowType flowType = flowTypeMap.get(predictionItem.getSubjectId());
            if (EmptyUtil.isEmpty(predictionItem.getChildrenItem()) &&
                    (flowType == FlowType.IN || flowType == FlowType.OUT)) {
                formulaSubjectIds.add(predictionItem.getSubjectId());
            }
        }

        return formulaSubjectIds;
    }
}
