/*
 * Checks the cash-flow setting tree before save and raises only warnings, never errors. Each
 * entity's treeentry rows form a tree through pid. validateParentNodeLimit walks up from every
 * leaf that has a ceiling or floor and names ancestors lacking the same limit. validateNodeLimit
 * then compares ceiling with floor on every row. Both run for each entity in turn, and one check
 * never stops the other.
 */
package kd.tmc.cff.business.validate.basesetting;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CashFlowSettingSaveValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Adds the tree rows, both limits and the member to what the base selector loads, because
		// both checks read them.
		List<String> selector = super.getSelector();
		selector.add("treeentry");
		selector.add("capitalceiling");
		selector.add("capitalfloor");
		selector.add("member");
		return selector;
	}
	
	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			validateParentNodeLimit(extendedDataEntity);
			validateNodeLimit(extendedDataEntity);
		}
	}
	
	private void validateParentNodeLimit(ExtendedDataEntity extendedDataEntity) {
		DynamicObjectCollection entry = extendedDataEntity.getDataEntity().getDynamicObjectCollection("treeentry");
		// Rows are keyed by primary key so a pid resolves to its parent row; a pid missing from
		// this map ends the upward walk.
		Map<Object, DynamicObject> nodeMap = entry.stream()
				.collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
		// Any row whose id appears here is a parent, so only leaf rows start a walk.
		Set<Object> parentIdList = entry.stream()
				.map(v -> v.get("pid")).filter(EmptyUtil::isNoEmpty)
				.collect(Collectors.toSet());
		
		String[] capitalFields = {"capitalceiling", "capitalfloor"};
		
		// A set, so an ancestor reached from several leaves, or for both fields, is named only
		// once.
		Set<String> errorNode = new HashSet<>();
		for (String capitalField : capitalFields) {
			for (DynamicObject node : entry) {
				if (parentIdList.contains(node.getPkValue())) {
					continue;
				}
				BigDecimal bigDecimal = node.getBigDecimal(capitalField);
				if (EmptyUtil.isEmpty(bigDecimal)) {
					continue;
				}
				Object currentId = node.get("pid");
				// Example: leaf C has capitalceiling 100, its parent B has none, and B's parent A
				// has 500. The walk visits B and then A, adds B's member name, and stops when A's
				// pid is empty or not in nodeMap.
				while (currentId != null && nodeMap.containsKey(currentId)) {
					DynamicObject parentNode = nodeMap.get(currentId);
					if (EmptyUtil.isEmpty(parentNode.getBigDecimal(capitalField))) {
						errorNode.add(parentNode.getDynamicObject("member").getString("name"));
					}
					currentId = parentNode.get("pid");
				}
			}
		}
		
		if (errorNode.size() > 0) {
			// All the missing names are joined with a full-width comma into one warning per
			// entity.
			String errorNodeStr = String.join("，", errorNode);
			addWarningMessage(extendedDataEntity,
					ResManager.loadKDString("上级预测组织“%s”尚未设置最佳现金持有量上限/下限额度，请确认。",
					"CashFlowSettingSaveValidator_0", "tmc-cff-bussiness",
					errorNodeStr)
			);
		}
	}

	
	private void validateNodeLimit(ExtendedDataEntity extendedDataEntity) {
		DynamicObjectCollection entry = extendedDataEntity.getDataEntity().getDynamicObjectCollection("treeentry");
		for (DynamicObject row : entry) {
			BigDecimal capitalCeiling = row.getBigDecimal("capitalceiling");
			BigDecimal capitalFloor = row.getBigDecimal("capitalfloor");
			// Example: ceiling 100 against floor 200 compares below zero, so that row's member
			// gets a warning; equal values pass.
			if (!EmptyUtil.isEmpty(capitalCeiling) && capitalCeiling.compareTo(capitalFloor) < 0) {
				addWarningMessage(extendedDataEntity,
					ResManager.loadKDString("预测组织“%s”的最佳现金持有量上限额度不可小于下限额度，请检查。",
							"CashFlowSettingSaveValidator_1", "tmc-cff-bussiness",
							row.getDynamicObject("member").get("name"))
				);
			}
		}
	}

}
