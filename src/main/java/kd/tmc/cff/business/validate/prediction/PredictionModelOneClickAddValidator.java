/*
 * Before a one-click add of a full prediction model, checks that the system whose id arrives as
 * the operation option "bodysys.id" has at least one enabled subject-type member in cff_member. It
 * then rebuilds the name the new model would get and rejects it if that name is too long. The name
 * is a localized template filled with today's ISO date, followed by "V", the count of existing
 * names with that prefix plus one, and ".0". Every error is attached to the first entity only.
 */
package kd.tmc.cff.business.validate.prediction;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;

/**
 * desc: 全量预测模型一键新增 校验器
 */
public class PredictionModelOneClickAddValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        OperateOption operateOption = getOption();

        // The option must hold a numeric string, because Long.valueOf throws on anything else.
        Long sysId = Long.valueOf(operateOption.getVariableValue("bodysys.id"));
        boolean existEnableSubject = QueryServiceHelper.exists("cff_member",
                new QFilter[] {new QFilter("bodysysmanage", "=", sysId),
                        new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
        if (!existEnableSubject) {
            this.addErrorMessage(extendedDataEntities[0], ResManager.loadKDString("新增失败。当前体系下不存在可用状态的预测项目成员。",
                "CFF-W-004801", "tmc-cff-business"));
            // Returning here skips the name check, so a system with no enabled members gets only
            // this one message.
            return;
        }

        String name = String.format(ResManager.loadKDString("全量预测模型%s", "PredictionModelOneClickAddService_0", "tmc-cff-business"), LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE));
        String prefixName = name + "V";
        //查询名称以相同前缀开头的模型
        Map<Object, DynamicObject> sameNameModelMap = BusinessDataServiceHelper.loadFromCache("cff_predictionmodel", "name",
                new QFilter[] { new QFilter("bodysys", "=", sysId),
                        new QFilter("name", "like", prefixName + "%") });
        //统计同前缀的模型数，用于生成新版本号
        Set<String> sameNameSet = sameNameModelMap.values().stream()
                .map(dy -> dy.getString("name"))
                .collect(Collectors.toSet());
        // The Set removes duplicate names, and indexOf == 0 keeps only names that really start
        // with the prefix. For example, if ...V1.0 and ...V2.0 exist, the count is 2 and the new
        // name becomes ...V3.0.
        long sameNameSize = sameNameSet.stream().filter(sameName -> sameName.indexOf(prefixName) == 0).count();
        String newName = prefixName + (sameNameSize + 1) + ".0";
        // Names longer than 100 characters are rejected. Nothing follows this check, so no early
        // return is needed.
        if (newName.length() > 100) {
            this.addErrorMessage(extendedDataEntities[0], String.format(
                    ResManager.loadKDString("模型新名称“%s”长度超过规定长度，无法新增。", "PredictionModelOneClickAddValidator_0", "tmc-cff-business"), newName));
        }
    }

}
