/*
 * Builds analysis-scheme templates and report previews on top of a fund plan system.
 * loadLargeBoardAnalyseSchemeByNumber reads an enabled scheme's chart entries and converts the
 * chart components they reference. getAnalyseTemplateByParam turns a stored scheme into a template
 * and resolves each dimension's member scope from defaults, caller input, the prediction model or
 * the system's enabled members. preViewReport fills any still-empty row, column and page scopes,
 * replaces the column period scope with the six most recent periods, and only then hands the
 * template to AnalyseTplReportTemplateBuildAction. Both paths change the template object in place,
 * so callers see the filled scopes afterwards.
 */
package kd.tmc.cff.business.service.analysetpl.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.converter.analysetpl.AnalyseTplConvert;
import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplSettingDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.period.ReportPeriodType;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.service.analysetpl.AnalyseSchemeService;
import kd.tmc.cff.business.service.analysetpl.AnalyseTplReportTemplateBuildAction;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimLocationEnum;
import kd.tmc.cff.common.enums.DimensionMemberScopeEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PeriodType;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds no fields; all state passes between methods through the template and system objects given
 * as arguments.
 */
public class AnalyseSchemeServiceImpl implements AnalyseSchemeService {

    @Override
    public AnalyseTplLargeBoardDTO loadLargeBoardAnalyseSchemeByNumber(Long schemeId) {
        // 查询已启用方案对应的图表分录
        Map<Object, DynamicObject> schemeDyMap = BusinessDataServiceHelper.loadFromCache("cff_analyse_scheme",
                String.join(",", "number", "chart_entry.chart_component"),
                new QFilter[]{new QFilter("id", "=", schemeId), new QFilter("enable", "=", "1")});
        // The filter requires enable = "1", so a disabled scheme and an unknown id both end here
        // with null rather than an error.
        if (EmptyUtil.isEmpty(schemeDyMap)) {
            return null;
        }

        // The map is looked up with the same schemeId used in the filter; a scheme without chart
        // entries also yields null.
        DynamicObjectCollection chartEntryColl = schemeDyMap.get(schemeId).getDynamicObjectCollection("chart_entry");
        if (EmptyUtil.isEmpty(chartEntryColl)) {
            return null;
        }

        // 加载图表组件详情
        Map<Object, DynamicObject> chartComponentMap = BusinessDataServiceHelper.loadFromCache(chartEntryColl.stream()
                .map(dy -> dy.getLong("chart_component.id")).distinct().toArray(Long[]::new), "cff_chart_components");
        // Several chart entries may reference the same component; the distinct ids above mean each
        // component is loaded and converted once, in whatever order the cache map yields them.
        return AnalyseTplConvert.convertLargeBoard(new ArrayList<>(chartComponentMap.values()));
    }

    /**
     * 分析/监控模板-报表预览
     *
     * @param template 分析报表模板-设置/发布
     * @return 预览结果及报表计算模型
     */
    @Override
    public CffOperateResultDTO<AnalyseTplReportCalcModelDTO> preViewReport(AnalyseTplTemplateDTO template) {
        // The system is loaded once and shared by the scope filling and the build action, so both
        // resolve dimensions against the same member data.
        Long systemId = template.getSystemId();
        FundPlanSystem system = BodySystemRepository.loadSystem(systemId);

        // 填充缺省模板维度成员域，供预览和实际执行使用
        CffOperateResultDTO<AnalyseTplReportCalcModelDTO> fillResult = fillDefaultMemberScopeIfNeed(system, template);
        // A failure here carries the localized warning and a null model; the template may already
        // have had some scopes filled before the failing dimension was reached.
        if (!fillResult.isSuccess()) {
            return fillResult;
        }
        // The build action reads the member scopes just filled, so it must run after the fill
        // step; it writes its output into the empty calc model passed to execute.
        AnalyseTplReportTemplateBuildAction templateBuildAction = new AnalyseTplReportTemplateBuildAction(system, template);
        AnalyseTplReportCalcModelDTO reportCalcModel = new AnalyseTplReportCalcModelDTO();
        templateBuildAction.execute(reportCalcModel);
        return CffOperateResultDTO.success(reportCalcModel);
    }

    /**
     * 获取分析方案设置
     */
    @Override
    public AnalyseTplTemplateDTO getAnalyseTemplateByParam(AnalyseTplSettingDTO settingDTO) {
        // Fails fast on a missing scheme id before any cache lookup.
        CffAssertUtil.isNotNull(settingDTO.getSchemeId(), "schemeId is null");
        Map<Object, DynamicObject> schemeDyMap = BusinessDataServiceHelper.loadFromCache("cff_analyse_scheme", new QFilter[]{new QFilter("id", "=", settingDTO.getSchemeId())});
        // Without a matching scheme the lookup yields null, which is returned as null below; a
        // missing system is handled the same way.
        DynamicObject schemeDy = schemeDyMap.get(settingDTO.getSchemeId());
        if (EmptyUtil.isEmpty(schemeDy)) {
            return null;
        } else {
            AnalyseTplTemplateDTO template = AnalyseTplTemplateDTO.convertSchemeDataToTemplate(schemeDy);
            FundPlanSystem system = BodySystemRepository.loadSystem(template.getSystemId());
            if (EmptyUtil.isEmpty(system)) {
                return null;
            } else {
                // 加载预测模型
                PredictionModelDTO modelDTO = settingDTO.getModelDTO();
                List<Long> allSubjectIds = modelDTO.getAllSubjectIds();
                Map<Long, List<Long>> memberScopeMapByDimId = modelDTO.collectMemberScopeMapByDimId();
                // A null dimMap from the caller becomes an empty map, so the lookups below simply
                // miss instead of needing null checks.
                Map<Long, List<Long>> dimMap = CommonUtils.getOrDefault(settingDTO.getDimMap(), new HashMap<>(0));
                List<AnalyseTplTemplateDimDTO> allTemplateDim = template.getAllTemplateDim();

                // 遍历维度
                for (AnalyseTplTemplateDimDTO tplDim : allTemplateDim) {
                    CffDimensionEnum dimType = tplDim.getDimType();
                    // Scope precedence per dimension, first match wins: for non-main dimensions,
                    // the configured default filter when useDefaultFilter is set; then members the
                    // caller supplied in dimMap; then, only for select-when-viewing dimensions,
                    // the prediction model's members or all enabled system members. A dimension
                    // matching none keeps the scope converted from the stored scheme.
                    if (!CffDimensionEnum.isMainDim(dimType)) {
                        List<Long> defaultFilter = tplDim.getDefaultFilter();
                        // 如果配置了默认缺省成员并且场景初始为默认缺省，则以默认缺省为准
                        if (EmptyUtil.isNoEmpty(defaultFilter) && settingDTO.isUseDefaultFilter()) {
                            tplDim.setMemberScope(defaultFilter);
                            continue;
                        }
                    }

                    // 如果调用方提供建议成员域, 则以提供的为准
                    Long dimensionId = tplDim.getDimensionId();
                    List<Long> memberIds = dimMap.get(dimensionId);
                    if (EmptyUtil.isNoEmpty(memberIds)) {
                        tplDim.setMemberScope(memberIds);
                        continue;
                    }

                    // Dimensions with any other scope type keep whatever scope came from the
                    // stored scheme.
                    if (DimensionMemberScopeEnum.isSelectWhenViewing(tplDim.getScopeType())) {
                        if (EmptyUtil.isNoEmpty(dimType) && CffDimensionEnum.isSubject(dimType)) {
                            List<Long> predictMemberScope = allSubjectIds;
                            // When the prediction model lists no subjects, every enabled member of
                            // the subject dimension is used instead; e.g. if members 11 and 12 of
                            // three are enabled, the scope becomes [11, 12].
                            if (EmptyUtil.isEmpty(allSubjectIds)) {
                                Dimension dimension = system.getMainDimensionByDimensionId(tplDim.getDimensionId());
                                List<Long> memberScopeList = dimension.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList());
                                if (EmptyUtil.isEmpty(memberScopeList)) {
                                    // With no enabled members either, the scope is left unchanged
                                    // and the loop moves on rather than failing.
                                    continue;
                                }

                                predictMemberScope = memberScopeList;
                            }

                            tplDim.setMemberScope(predictMemberScope);
                        } else {
                            // Non-subject dimensions take the model's members grouped under this
                            // dimension id, with the same fallback to all enabled members.
                            List<Long> predictMemberScope = memberScopeMapByDimId.get(dimensionId);
                            if (EmptyUtil.isEmpty(predictMemberScope)) {
                                Dimension dimension = system.getMainDimensionByDimensionId(tplDim.getDimensionId());
                                List<Long> memberScopeList = dimension.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList());
                                if (EmptyUtil.isEmpty(memberScopeList)) {
                                    continue;
                                }

                                predictMemberScope = memberScopeList;
                            }

                            tplDim.setMemberScope(predictMemberScope);
                        }
                    }
                }

                // The returned template is the converted scheme object, with its scopes set in
                // place.
                return template;
            }
        }
    }

    /**
     * 填充缺省维度成员配置
     */
    private CffOperateResultDTO<AnalyseTplReportCalcModelDTO> fillDefaultMemberScopeIfNeed(
            FundPlanSystem system, AnalyseTplTemplateDTO template) {
        // Rows, then columns, then pages are filled; once one location fails, the later ones are
        // skipped and its result is passed through unchanged.
        CffOperateResultDTO<AnalyseTplReportCalcModelDTO> operateResultDTO = fillDefaultMemberScopeIfNeed(
                system, template, DimLocationEnum.ROW);
        operateResultDTO = operateResultDTO.isSuccess()
                ? fillDefaultMemberScopeIfNeed(system, template, DimLocationEnum.COL) : operateResultDTO;
        operateResultDTO = operateResultDTO.isSuccess()
                ? fillDefaultMemberScopeIfNeed(system, template, DimLocationEnum.PAGE) : operateResultDTO;
        if (!operateResultDTO.isSuccess()) {
            return operateResultDTO;
        }

        // 列期间-> 填充最近6期间
        Optional<AnalyseTplTemplateDimDTO> periodTplDimOpt = template.getColDimList().stream()
                .filter(tpl -> tpl.getDimType() == CffDimensionEnum.PERIOD).findAny();
        // Only a period dimension placed in the columns gets this treatment; period dimensions in
        // rows or pages keep their filled or explicit scope.
        if (periodTplDimOpt.isPresent()) {
            AnalyseTplTemplateDimDTO periodTplDim = periodTplDimOpt.get();
            // The assignment below overwrites the column period scope even if the template or the
            // pass above had already set one, so the preview covers at most the six periods ending
            // with the current one.
            List<Long> periodMemberScopeList = loadPeriodMemberScope(system);
            // 体系没有最近的期间成员数据
            if (EmptyUtil.isEmpty(periodMemberScopeList)) {
                String warnMsg = String.format(ResManager.loadKDString("预览“%1$s”失败。请检查“月、周、季、半年、年、日、旬”等" +
                        "期间成员是否含有最近“%2$s”期的期间成员。", "AnalyseSchemeService_0",
                        "tmc-cff-business", new Object[0]), template.getName(), 6);
                // The message names the template and the count 6, the same literal window size
                // used in loadPeriodMemberScope.
                return new CffOperateResultDTO<>(false, Collections.singletonList(warnMsg), null);
            }
            // 填充默认成员域
            periodTplDim.setMemberScope(periodMemberScopeList);
        }
        return CffOperateResultDTO.success();
    }

    /**
     * 填充缺省维度成员配置
     */
    private CffOperateResultDTO<AnalyseTplReportCalcModelDTO> fillDefaultMemberScopeIfNeed(
            FundPlanSystem system, AnalyseTplTemplateDTO template, DimLocationEnum dimLocationEnum) {
        List<AnalyseTplTemplateDimDTO> tplDimList;
        // Any value other than PAGE or ROW, including COL, selects the column list.
        if (dimLocationEnum == DimLocationEnum.PAGE) {
            tplDimList = template.getPageDimList();
        } else if (dimLocationEnum == DimLocationEnum.ROW) {
            tplDimList = template.getRowDimList();
        } else {
            tplDimList = template.getColDimList();
        }
        // Every location must hold at least one dimension; an empty row, column or page list fails
        // the whole preview.
        if (EmptyUtil.isEmpty(tplDimList)) {
            String warnMsg = String.format(ResManager.loadKDString("预览“%1$s”失败。缺少维度。",
                    "AnalyseSchemeService_2", "tmc-cff-business", new Object[0]), template.getName());
            return new CffOperateResultDTO<>(false, Collections.singletonList(warnMsg), null);
        }

        String warnMsg = null;
        // 填充缺省成员
        for (AnalyseTplTemplateDimDTO tplDim : tplDimList) {
            // 存在明确成员域，跳过
            if (EmptyUtil.isNoEmpty(tplDim.getMemberScope())) {
                // Explicit scopes are kept as given; only empty ones get the default of all
                // enabled members.
                continue;
            }

            // The template dimension is resolved by id against the system's main dimensions, and
            // its enabled members become the scope in the order returned.
            Dimension dimension = system.getMainDimensionByDimensionId(tplDim.getDimensionId());
            List<Long> memberScopeList = dimension.getAllDimMemberList().stream().filter(DimMember::isEnable)
                    .map(DimMember::getId).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(memberScopeList)) {
                warnMsg = String.format(ResManager.loadKDString("预览“%1$s”失败。“%2$s”维度缺少体系内可用维度成员。",
                        "AnalyseSchemeService_3", "tmc-cff-business", new Object[0]),
                        template.getName(), tplDim.getDimensionName());
                // Stops at the first dimension without enabled members; dimensions earlier in the
                // list keep the scopes already assigned to them.
                break;
            }
            tplDim.setMemberScope(memberScopeList);
        }
        if (EmptyUtil.isNoEmpty(warnMsg)) {
            return new CffOperateResultDTO<>(false, Collections.singletonList(warnMsg), null);
        } else {
            return CffOperateResultDTO.success();
        }
    }

    /**
     * 加载最近6期间
     */
    private List<Long> loadPeriodMemberScope(FundPlanSystem system) {
        // Gathers the members of one chosen report period type and returns the ids of up to six
        // consecutive members ending with the one that contains today.
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // If the system lists a period type twice, the merge function keeps the first entry.
        Map<PeriodType, ReportPeriodType> periodTypeMap = system.getReportTypeList().stream()
                .collect(Collectors.toMap(ReportPeriodType::getPeriodType, Function.identity(), (a, b) -> a));

        ReportPeriodType reportPeriodType;
        // Period types are tried in a fixed order: month, month-week, quarter, half-year, year,
        // day, ten-day; the first one the system defines is used.
        if (periodTypeMap.containsKey(PeriodType.MONTH)) {
            reportPeriodType = periodTypeMap.get(PeriodType.MONTH);
        }
        // 为空，使用月周
        else if (periodTypeMap.containsKey(PeriodType.MONTH_WEEK)) {
            reportPeriodType = periodTypeMap.get(PeriodType.MONTH_WEEK);
        }
        // 为空，使用季
        else if (periodTypeMap.containsKey(PeriodType.QUARTER)) {
            reportPeriodType = periodTypeMap.get(PeriodType.QUARTER);
        }
        // 为空，使用半年
        else if (periodTypeMap.containsKey(PeriodType.HALF_YEAR)) {
            reportPeriodType = periodTypeMap.get(PeriodType.HALF_YEAR);
        }
        // 为空，使用年
        else if (periodTypeMap.containsKey(PeriodType.YEAR)) {
            reportPeriodType = periodTypeMap.get(PeriodType.YEAR);
        }
        // 为空，使用日
        else if (periodTypeMap.containsKey(PeriodType.DAY)) {
            reportPeriodType = periodTypeMap.get(PeriodType.DAY);
        }
        // 为空，使用旬
        else if (periodTypeMap.containsKey(PeriodType.TEN_DAY)) {
            reportPeriodType = periodTypeMap.get(PeriodType.TEN_DAY);
        } else {
            // A system with none of these period types yields an empty list, which the caller
            // reports as a preview failure.
            return new ArrayList<>(0);
        }
        // Each top-level period member contributes its members of the chosen type and report
        // period id, so members from all of them end up in one list.
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        List<PeriodMember> reportPeriodMemList = new ArrayList<>(10);
        for (PeriodMember periodMember : periodList) {
            reportPeriodMemList.addAll(periodMember.getAllMemberByPeriodTypeAndPeriodId(
                    reportPeriodType.getPeriodType(), reportPeriodType.getReportPeriodId()));
        }
        // 从小到大排序后再找当前日期
        reportPeriodMemList.sort(Comparator.comparing(PeriodMember::getStartDate));
        Date currDate = DateUtils.getCurrentDate();
        // The list is sorted by start date first, so positions are chronological and stepping back
        // by index reaches earlier periods. Both bounds are inclusive, and with overlapping
        // members findAny may return any one that contains today.
        OptionalInt currDatePeriodMemberIdxOpt = IntStream.range(0, reportPeriodMemList.size()).filter(idx -> {
            PeriodMember periodMember = reportPeriodMemList.get(idx);
            return (currDate.equals(periodMember.getStartDate()) || currDate.after(periodMember.getStartDate()))
                    && (currDate.equals(periodMember.getEndDate()) || currDate.before(periodMember.getEndDate()));
        }).findAny();
        // If today falls in no member, there are no recent periods and an empty list is returned.
        if (!currDatePeriodMemberIdxOpt.isPresent()) {
            return new ArrayList<>(0);
        }

        int endIdx = currDatePeriodMemberIdxOpt.getAsInt();
        // The window covers six members ending at endIdx, clipped at the list start: endIdx 10
        // gives indexes 5 to 10, while endIdx 3 gives 0 to 3, only four ids.
        int startIdx = Math.max(endIdx - 6 + 1, 0);
        List<Long> periodIds = new ArrayList<>(endIdx - startIdx + 1);
        for (int i = startIdx; i <= endIdx; i++) {
            periodIds.add(reportPeriodMemList.get(i).getId());
        }
        // Ids come out oldest first, ending with the current period.
        return periodIds;
    }
}
