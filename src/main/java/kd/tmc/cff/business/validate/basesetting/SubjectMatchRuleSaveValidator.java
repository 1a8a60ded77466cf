/*
 * Checks subject match rule settings before save. The number must not be used by another stored
 * rule, the name must not repeat within the same body system, and the entry rows must not be
 * empty. Two queries run once for the whole batch, one by body system and one by number. Their
 * grouped results are shared by the per-entity checks. Only stored rows are compared, and a stored
 * row with the entity's own id is skipped, so re-saving an existing rule does not match itself.
 */
package kd.tmc.cff.business.validate.basesetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * 科目参数设置保存前校验
 * </p>
 */
public class SubjectMatchRuleSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Loads the entry rows and body system, which the row check and the name check read.
		List<String> selector = super.getSelector();
		selector.add("entry");
		selector.add("bodysys");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// 查询当前保存的参数设置单中所有资金应用体系下的科目设置规则
		Map<Long, List<DynamicObject>> queryRuleByBodySysMap = loadSubjectMatchRuleByBodySys(dataEntity);
		// 查询当前保存的参数设置单中出现的编码对应的科目设置规则
		Map<String, List<DynamicObject>> queryRuleByNumber = loadSubjectMatchRuleByNumber(dataEntity);
		// 开始验证
		for(ExtendedDataEntity extendedDataEntity : dataEntity) {
			// 验证参数设置是否存在同编码的参数设置
			validateDuplicateNumber(extendedDataEntity, queryRuleByNumber);
			// 验证参数设置是否存在同名称的参数设置
			validateDuplicateName(extendedDataEntity, queryRuleByBodySysMap);
			// 验证匹配规则是否都是未填写的空行
			validateMatchRuleEntry(extendedDataEntity);
		}
	}

	/**
	 * 校验匹配规则是否都是未填写的空行
	 * @param extendedDataEntity 当前单据对象
	 */
	private void validateMatchRuleEntry(ExtendedDataEntity extendedDataEntity) {
		DynamicObjectCollection dataEntityList = extendedDataEntity.getDataEntity()
			.getDynamicObjectCollection("entry");
		// Only an empty collection fails; a rule with at least one row passes this check whatever
		// those rows hold.
		if (EmptyUtil.isEmpty(dataEntityList)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“匹配规则”。",
				"SubjectMatchRuleSaveValidator_2", "tmc-cff-business"));
		}
	}

	/**
	 * 参数设置设置单据中存在名称重复校验，同一资金应用体系下相同名称提示重复
	 * @param extendedDataEntity  	当前单据对象
	 * @param queryRuleByBodySysMap 选定的应用体系下的所有科目设置规则
	 */
	private void validateDuplicateName(ExtendedDataEntity extendedDataEntity,
			Map<Long, List<DynamicObject>> queryRuleByBodySysMap) {
		DynamicObject subjectMatchRule = extendedDataEntity.getDataEntity();
		DynamicObject bodySys = extendedDataEntity.getDataEntity().getDynamicObject("bodysys");
		// No body system selected means there is no group to compare names against.
		if (bodySys == null) {
			return;
		}
		// The map key is a Long, so the lookup must also use a Long to find the group built in
		// loadSubjectMatchRuleByBodySys.
		Long bodySysId = Long.valueOf(bodySys.getLong("id"));
		List<DynamicObject> subjectRules = queryRuleByBodySysMap.get(bodySysId);
		// No stored rule under this body system means no name can clash.
		if (EmptyUtil.isEmpty(subjectRules)) {
			return;
		}
		for(DynamicObject subjectRule : subjectRules) {
			if(subjectRule.getLong("id") == subjectMatchRule.getLong("id")) {
				continue;
			}
			String name = subjectRule.getString("name");
			// 提示重复的科目名称
			if(EmptyUtil.isNoEmpty(name) && name.equals(subjectMatchRule.getString("name"))) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败。已存在“%1$s”的名称，请修改。",
										"SubjectMatchRuleSaveValidator_1",
										"tmc-cff-business", name));
			}
		}
	}

	/**
	 * <p>
	 *     系统中存在重复的编码校验
	 * </p>
	 *
	 * @param extendedDataEntity 当前单据对象
	 * @param queryRuleByNumber  按编码分组的科目设置规则
	 */
	private void validateDuplicateNumber(ExtendedDataEntity extendedDataEntity,
			Map<String, List<DynamicObject>> queryRuleByNumber) {
		DynamicObject subjectMatchRule = extendedDataEntity.getDataEntity();
		String number = extendedDataEntity.getDataEntity().getString("number");
		// The group already holds only rows with this number; the id check below drops the row
		// carrying the entity's own id.
		List<DynamicObject> subjectRules = queryRuleByNumber.get(number);
		if (EmptyUtil.isEmpty(subjectRules)) {
			return;
		}
		for(DynamicObject subjectRule : subjectRules) {
			if (subjectRule.getLong("id") == subjectMatchRule.getLong("id")) {
				continue;
			}
			String numberFromDB = subjectRule.getString("number");
			if(EmptyUtil.equals(numberFromDB, number)) {
				// 提示重复的科目编码
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败。已存在“%1$s”的编码，请修改。",
						"SubjectMatchRuleSaveValidator_0",
						"tmc-cff-business", numberFromDB)
					);
				// Stops after the first clash, so each entity reports one error however many other
				// rules share the number.
				return;
			}
		}
	}

	/**
	 * 查询资金应用体系下的所有科目设置规则
	 * @param  dataEntity   当前保存的参数设置单
	 * @return	   key: 资金应用体系 id | value: 科目设置规则数组
	 */
	private Map<Long, List<DynamicObject>> loadSubjectMatchRuleByBodySys(ExtendedDataEntity[] dataEntity) {
		// 收集单据中选定的所有资金应用体系id
		List<Object> bodySysIds = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
			.map(r -> r.getDynamicObject("bodysys")).filter(EmptyUtil::isNoEmpty)
			.map(DataEntityBase::getPkValue).collect(Collectors.toList());
		// 查询选定的应用体系下的所有科目设置
		DynamicObjectCollection queryRuleByBodySys = QueryServiceHelper.query(
			"cff_subjectmatchrule", "id,bodysys,number,name",
			new QFilter[] { new QFilter("bodysys", "in", bodySysIds) });
		// Rows from QueryServiceHelper hold the body system as a plain id, so getLong yields the
		// Long key that validateDuplicateName looks up; entities without a body system add no id
		// to the filter.
		return queryRuleByBodySys.stream().collect(Collectors.groupingBy(r -> r.getLong("bodysys")));
	}

	/**
	 * 查询与单据编码相同的科目匹配规则
	 * @param dataEntity 当前保存的参数设置单
	 * @return 查询到的数据，根据编码分组
	 */
	private Map<String, List<DynamicObject>> loadSubjectMatchRuleByNumber(ExtendedDataEntity[] dataEntity) {
		// 收集单据中的所有编码
		List<String> numbers = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
				.map(v -> v.getString("number")).collect(Collectors.toList());
		// 查询这些编码对应的科目设置
		DynamicObjectCollection queryRuleByNumber = QueryServiceHelper.query(
				"cff_subjectmatchrule", "id,number",
				new QFilter[] { new QFilter("number", "in", numbers) });
		// Grouping by number lets validateDuplicateNumber fetch only the rows that share an
		// entity's number, for example every stored rule numbered R001 in one list.
		return queryRuleByNumber.stream().collect(Collectors.groupingBy(r -> r.getString("number")));
	}
}
