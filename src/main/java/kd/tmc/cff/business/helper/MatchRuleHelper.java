/*
 * Resolves field metadata for match-rule entities and names the dimension types that rule bills
 * can map or generate. getFieldType keeps a per-instance cache for each entity, from field path to
 * property. On a cache miss, getAndCacheProperty scans the entity's main or entry types and stores
 * every property it passes until the requested one is found. Entry fields are addressed as
 * "entryName.field"; any path containing a dot is treated as an entry field.
 */
package kd.tmc.cff.business.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MatchRuleHelper {

    /**
     * 维度成员映射维度类型集合
     */
    public static final Set<DimensionType> ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET =
            Collections.unmodifiableSet(Arrays.asList(DimensionType.ORG, DimensionType.CURRENCY,
                    DimensionType.SUBJECTS, DimensionType.SETTLEMENT_TYPE, DimensionType.COMPANY, DimensionType.CUSTOM).stream().collect(Collectors.toSet()));

    /**
     * 系统自定义维度下,规则单据能够生成的维度类型集合
     */

    public static final Set<DimensionType> SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET =
            Collections.unmodifiableSet(Arrays.asList(DimensionType.ORG, DimensionType.PERIOD,
                    DimensionType.CURRENCY, DimensionType.SUBJECTS).stream().collect(Collectors.toSet()));

    /**
     * 客户自定义维度下,规则单据能够生成的维度类型集合
     */
    public static final Set<DimensionType> CUSTOMER_DEFINE_DIMENSION_DIMENSION_TYPE_SET =
            Collections.unmodifiableSet(Arrays.asList(DimensionType.SETTLEMENT_TYPE, DimensionType.COMPANY, DimensionType.CUSTOM).stream().collect(Collectors.toSet()));

    /**
     * 分割符
     */
    public static final String ENTRY_SEPARTOR = ".";
    /**
     * Cache keyed by entity name, then by field path; it is an instance field, so each
     * MatchRuleHelper keeps its own and nothing is shared between instances.
     */
    private Map<String, Map<String, IDataEntityProperty>> PROPERTY_MAP_CACHE = new HashMap<>(8);

    /**
     * 获取实体属性内容
     *
     * @param prop 字段属性名(可能存在单据体,内容)
     * @return 字段属性
     */
    public IDataEntityProperty getFieldType(String prop, String entityName) {
        // A null or empty entity name falls back to cff_matchrule.
        if (EmptyUtil.isEmpty(entityName)) {
            entityName = "cff_matchrule";
        }
        Map<String, IDataEntityProperty> iDataEntityPropertyMap = PROPERTY_MAP_CACHE.get(entityName);
        if (Objects.isNull(iDataEntityPropertyMap)) {
            iDataEntityPropertyMap = new HashMap<>(128);
            PROPERTY_MAP_CACHE.put(entityName, iDataEntityPropertyMap);
        }
        IDataEntityProperty iDataEntityProperty = iDataEntityPropertyMap.get(prop);
        // A hit returns immediately. A miss scans the metadata, and each property passed during
        // the scan is cached, so later lookups on the same entity grow cheaper.
        if (Objects.nonNull(iDataEntityProperty)) {
            return iDataEntityProperty;
        }
        // 获取实体类型(主实体或者单据体)
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        Collection<EntityType> entityTypeCollection = dataEntityType.getAllEntities().values();
        // "entryentity.amount" searches entry types only, while "billno" searches non-entry types
        // only.
        boolean isEntry = prop.indexOf(ENTRY_SEPARTOR) != -1;
        return getAndCacheProperty(prop, entityTypeCollection, isEntry, iDataEntityPropertyMap);
    }

    /**
     * 获取属性内容
     *
     * @param prop                     字段属性
     * @param entityTypes              实体类型
     * @param isEntry                  是否是单据体
     * @param iDataEntityPropertyMap   属性缓存
     * @return 属性
     */
    private IDataEntityProperty getAndCacheProperty(String prop, Collection<EntityType> entityTypes,
                                                    boolean isEntry,
                                                    Map<String, IDataEntityProperty> iDataEntityPropertyMap) {
        for (EntityType entityType : entityTypes) {
            String name = "";
            if (isEntry) {
                // 如果是单据体
                if (!EntryType.class.isAssignableFrom(entityType.getClass())) {
                    continue;
                }
                // Entry properties are cached under the entry name plus ".", so a lookup of
                // "entryentity.amount" compares against exactly that key.
                name = isEntry ? entityType.getName() + ENTRY_SEPARTOR : "";
            } else {
                // 如果非单据体
                if (EntryType.class.isAssignableFrom(entityType.getClass())) {
                    continue;
                }
            }
            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty entityProperty : properties) {
                String propName = name + entityProperty.getName();
                // Names already cached are skipped; the first entity type to hold a given path
                // keeps the cache slot.
                if (iDataEntityPropertyMap.containsKey(propName)) {
                    continue;
                }
                iDataEntityPropertyMap.put(propName, entityProperty);
                if (EmptyUtil.equals(prop, propName)) {
                    return entityProperty;
                }
            }
        }
        // 如果没有获取到字段则返回null
        return null;
    }


}
