/*
 * Turns a cached, AI-assisted forecast report into one saved prediction record. process reads
 * three serialized payloads from the first entity: the query filter, the compressed analysis
 * template and the compressed report rows. If any payload is missing, it stops with a failed
 * result. Otherwise it loads the body system and maps each row's dimension values onto a
 * PredictionRecordDetail. Amounts and evaluation metrics pass through scaleMetric or
 * scalePercentMetric and then clampBigDecimal or clampDouble so they fit the storage range. The
 * record is saved in one batch call, and on success the first saved id is handed back as recordId
 * in the custom data.
 */
package kd.tmc.cff.business.opservice.gpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.GPTReportDataDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.service.predictionrecord.IPredictionRecordService;
import kd.tmc.cff.business.service.predictionrecord.bean.PredictionRecord;
import kd.tmc.cff.business.service.predictionrecord.bean.PredictionRecordDetail;
import kd.tmc.cff.business.service.predictionrecord.impl.PredictionRecordServiceImpl;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PredictGPTDataAdoptOpService extends AbstractTmcBizOppService {

    /** 日志记录器 */
private static final Logger logger = Logger.getLogger(PredictGPTDataAdoptOpService.class.getName());

/** 数值字段允许的最大值 */
private static final double NUMERIC_MAX_VALUE = 9999999999999.0d;

/** NUMERIC_MAX_VALUE 的 BigDecimal 形式，用于高精度比较 */
private static final BigDecimal NUMERIC_MAX_BD = new BigDecimal("9999999999999");

/** 小数位阈值：超过 10 位小数的值需要截断 */
private static final int NUMERIC_SCALE = 10;
    
    /**
     * Created once per instance and used only for the single batchSaveRecord call at the end of
     * process.
     */
    private IPredictionRecordService predictionRecordService = new PredictionRecordServiceImpl();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the first entity is read; the cache tags it carries hold everything the record is
        // built from.
        DynamicObject dataEntity = dataEntities[0];
        
        // 0. 从缓存中读取过滤条件dto
        String queryDTOJson = dataEntity.getString("querydto_tag");
        AnalyseReportQueryDTO analyseReportQueryDTO = CffSerializeUtil.deserializeJson(queryDTOJson, AnalyseReportQueryDTO.class);

        // 1. 从缓存中读取分析模板DTO
        String analyseSchemeTag = dataEntity.getString("analysescheme_tag");
        AnalyseTplTemplateDTO analyseTplTemplateDTO = CffSerializeUtil.deCompress(analyseSchemeTag, AnalyseTplTemplateDTO.class);
        // Both payloads are needed before any record field can be filled, so a missing one ends
        // the operation with a failed result and a retry message instead of throwing.
        if (EmptyUtil.isEmpty(analyseReportQueryDTO) || EmptyUtil.isEmpty(analyseTplTemplateDTO)){
            getOperationResult().setSuccess(false);
            getOperationResult().setMessage(ResManager.loadKDString("过滤面板缓存失效，请重试。", "PredictGPTDataAdoptOpService_0", "tmc-cff-business"));
            return;
        }
        // 2. 从缓存中读取报表数据
        String reportDataTag = dataEntity.getString("reportdata_tag");
        List<GPTReportDataDTO> reportDataDTO = CffSerializeUtil.deCompressList(reportDataTag, GPTReportDataDTO.class);
        // An empty row list also fails early, so a record without details is never saved.
        if (EmptyUtil.isEmpty(reportDataDTO)){
            getOperationResult().setSuccess(false);
            getOperationResult().setMessage(ResManager.loadKDString("预测报表数据为空，请重试。", "PredictGPTDataAdoptOpService_1", "tmc-cff-business"));
            return;
        }
        // 3. 构建数据
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(analyseReportQueryDTO.getSystemId());
        CffAssertUtil.isNotNull(fundPlanSystem, "system is null");
        // The merge function keeps the first dimension when two share an id, so toMap does not
        // throw IllegalStateException; each row then looks its dimensions up by id in this map.
        Map<Long, Dimension> dimensionMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        PredictionRecord record = new PredictionRecord();
        record.setBodysys(analyseReportQueryDTO.getSystemId());
        record.setOrg(analyseReportQueryDTO.getPredictOrgId());
        record.setPredictset(analyseReportQueryDTO.getPredictSettingId());
        record.setUseperiodtype(analyseReportQueryDTO.getPeriodTypeId());
        record.setNumperiods(analyseReportQueryDTO.getPredictNum());
        record.setBeginperiod(analyseReportQueryDTO.getBeginPeriodId());
        record.setMainanalysis(dataEntity.getString("gptsuggest_tag"));
        record.setSessionId(dataEntity.getString("traceid"));
        // 获取币别维度信息
        Optional<AnalyseTplTemplateDimDTO> currencyOp = analyseTplTemplateDTO.getAllTemplateDim().stream().filter(i -> CffDimensionEnum.isCurrency(i.getDimType())).findFirst();
        // Only the first currency dimension of the template is used, and the record gets its
        // member scope as a set only when that scope is non-empty; otherwise no currency set is
        // assigned.
        if (currencyOp.isPresent() && EmptyUtil.isNoEmpty(currencyOp.get().getMemberScope())) {
            AnalyseTplTemplateDimDTO currencyDim = currencyOp.get();
            record.setCurrencyMult(new HashSet<>(currencyDim.getMemberScope()));
        }
        List<PredictionRecordDetail> predictionRecordDetails = new ArrayList<>(reportDataDTO.size());
        for (GPTReportDataDTO entryRow : reportDataDTO) {
            PredictionRecordDetail detail = new PredictionRecordDetail();
            ReportDataDTO dataDTO = entryRow.getDataDTO();
            DimensionInfoBean dimensionInfoBean = dataDTO.getDimensionInfoBean();
            Map<Long, Object> dimValueMap = dimensionInfoBean.getDimValueMap();
            // customIndex counts option dimensions within this row, in the order the map yields
            // its entries. The first three fill member1, member2 and member3; a fourth or later
            // one is counted but not stored.
            int customIndex = 1;
            for (Map.Entry<Long, Object> dimEntry : dimValueMap.entrySet()) {
                Dimension dimension = dimensionMap.get(dimEntry.getKey());
                // A value whose dimension id is not in the body system is skipped, so it neither
                // fills a field nor advances customIndex.
                if (EmptyUtil.isEmpty(dimension)) {
                    continue;
                }
                Object memberIdObj = dimEntry.getValue();
                DimensionType dimType = dimension.getDimType();
                // Currency, subject and period values go to their own fields, cast to Long; the
                // option-dimension checks below run independently of this switch.
                switch (dimType){
                    case CURRENCY:
                        detail.setCurrency((Long) memberIdObj);
                        break;
                    case SUBJECTS:
                        detail.setSubject((Long) memberIdObj);
                        break;
                    case PERIOD:
                        detail.setPeriod((Long) memberIdObj);
                        break;
                    default:
                        break;
                }

                if (dimType.isOptionDimension()  && customIndex == 1){
                    detail.setMember1((Long) memberIdObj);
                }
                if (dimType.isOptionDimension()  && customIndex == 2){
                    detail.setMember2((Long) memberIdObj);
                }
                if (dimType.isOptionDimension()  && customIndex == 3){
                    detail.setMember3((Long) memberIdObj);
                }
                if (dimType.isOptionDimension()) {
                    customIndex ++;
                }
            }

            // Both raw values are converted with CommonUtils and clamped before storing, so a
            // forecast of 12345678901234.5 is stored as 9999999999999.
            BigDecimal gptAmt = CommonUtils.getBigDecimalValue(entryRow.getGptValue());
            BigDecimal sourceAmt = CommonUtils.getBigDecimalValue(entryRow.getSourceValue());
            detail.setPredictionAmount(clampBigDecimal(gptAmt));
            detail.setAmount(clampBigDecimal(sourceAmt));
            detail.setPredict(entryRow.isGPTResult());
            detail.setPredictalgo(entryRow.getPredictAlgo());
            detail.setKeyInfo(entryRow.getImportInfoMsg());
            // 评估指标值：约定两位小数，直接舍入避免超出数据库精度
            if (EmptyUtil.isNoEmpty(entryRow.getMaeValue())) {
                // Each metric is set only when its value is non-empty; a missing one leaves the
                // detail field untouched rather than storing zero.
                detail.setMaeAmount(clampBigDecimal(scaleMetric(entryRow.getMaeValue())));
            }
            if (EmptyUtil.isNoEmpty(entryRow.getMapeValue())) {
                // MAPE and SMAPE arrive as fractions and are stored as percentages: 0.123456
                // becomes 12.3456, rounds to 12.35, and then passes through clampDouble as a
                // Double.
                detail.setMape(clampDouble(scalePercentMetric(entryRow.getMapeValue()).doubleValue()));
            }
            if (EmptyUtil.isNoEmpty(entryRow.getRmseValue())) {
                detail.setRmseAmount(clampBigDecimal(scaleMetric(entryRow.getRmseValue())));
            }
            if (EmptyUtil.isNoEmpty(entryRow.getMaseValue())) {
                // MASE and R2 are plain ratios, so they only get two-place rounding; 0.8765
                // becomes 0.88.
                detail.setMase(clampDouble(scaleMetric(entryRow.getMaseValue()).doubleValue()));
            }
            if (EmptyUtil.isNoEmpty(entryRow.getSmapeValue())) {
                detail.setSmape(clampDouble(scalePercentMetric(entryRow.getSmapeValue()).doubleValue()));
            }
            if (EmptyUtil.isNoEmpty(entryRow.getR2Value())) {
                detail.setR2(clampDouble(scaleMetric(entryRow.getR2Value()).doubleValue()));
            }
            predictionRecordDetails.add(detail);
        }
        record.setRecordDetails(predictionRecordDetails);
        // The record and all its details are saved in one call; when the save fails, nothing is
        // written to this operation's custom data.
        OperationResult operationResult = predictionRecordService.batchSaveRecord(Collections.singletonList(record));
        if (operationResult.isSuccess()) {
            Map<String, String> customData = new HashMap<>();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Only the first success id is returned because exactly one record is submitted.
            if (EmptyUtil.isNoEmpty(successPkIds)){
                customData.put("recordId", successPkIds.get(0).toString());
            }
            getOperationResult().setCustomData(customData);
        } else {
            getOperationResult().setSuccess(false);
            getOperationResult().setMessage(operationResult.getMessage());
        }
    }

    /**
     * 将 Double 值约束到可存储范围内（复用 clampBigDecimal 逻辑）
     */
    private Double clampDouble(Double value) {
        if (value == null) {
            return null;
        }
        // BigDecimal.valueOf uses the double's canonical string, so 0.1 becomes 0.1 rather than
        // its long binary expansion, and the scale and range rules then apply to that decimal.
        BigDecimal bd = BigDecimal.valueOf(value);
        BigDecimal clamped = clampBigDecimal(bd);
        return clamped == null ? null : clamped.doubleValue();
    }

    /**
     * 评估指标金额：直接舍入到两位小数（不做百分比乘 100）
     */
    private BigDecimal scaleMetric(String value) {
        // getValueOrDefault is given "0.00" as the fallback text. HALF_UP rounds 1.005 to 1.01 and
        // -1.005 to -1.01. Text that is not a number makes the BigDecimal constructor throw
        // NumberFormatException.
        return new BigDecimal(CommonUtils.getValueOrDefault(value, "0.00"))
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 评估指标百分比：原始值为小数（如 0.1737），需要乘 100 转为百分比后再舍入两位小数
     */
    private BigDecimal scalePercentMetric(String value) {
        // Multiplying first and rounding after keeps two decimals of the percentage; 0.00125 gives
        // 0.12500 and then 0.13.
        return new BigDecimal(CommonUtils.getValueOrDefault(value, "0.00"))
                .multiply(new BigDecimal("100"))
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 将 BigDecimal 约束到可存储范围内：
     * 1. 小数位超过 NUMERIC_SCALE 时按 RoundingMode.DOWN 截断
     * 2. 金额绝对值超过 9999999999999 时截断为最大值（保留符号）
     */
    private BigDecimal clampBigDecimal(BigDecimal value) {
        // A null amount passes through as null, so absent values stay absent instead of becoming
        // zero.
        if (value == null) {
            return null;
        }
        // 截断小数位超过 10 位的值（DOWN：向零取整兜底）
        if (value.scale() > NUMERIC_SCALE) {
            // DOWN drops extra digits toward zero: 0.123456789012 becomes 0.1234567890 and
            // -1.00000000009 becomes -1.0000000000. The scale is cut before the range check, so
            // both the log and the result show the truncated value.
            value = value.setScale(NUMERIC_SCALE, RoundingMode.DOWN);
            logger.warning("评估指标值小数位超出数据库字段精度，已截断为10位小数：" + value);
        }
        // 截断超出数据库字段范围的值（保留符号）
        if (value.abs().compareTo(NUMERIC_MAX_BD) > 0) {
            // Only the magnitude is compared, so -12345678901234 becomes -9999999999999, while
            // 9999999999999 itself is kept; the bound constant is returned, not a copy of the
            // input.
            logger.warning("评估指标金额超出数据库字段范围，原始值：" + value + "，已截断为最大值");
            return value.signum() > 0 ? NUMERIC_MAX_BD : NUMERIC_MAX_BD.negate();
        }
        // Values inside the range keep their own scale, which is at most 10 after the step above.
        return value;
    }
}
