/*
 * Static helpers that turn null or empty inputs into defaults, convert loosely typed values to
 * BigDecimal, cut and deduplicate lists, map Booleans to strings and pre-allocate global ids from
 * the database. None of them keep state, and most hand back the caller's own object when there is
 * nothing to replace.
 */
package kd.tmc.cff.business.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 通用工具类
 */
public class CommonUtils {

    private static final Log logger = LogFactory.getLog(CommonUtils.class);


    /**
     * 获取默认的值
     *
     * @param val        传参
     * @param defaultVal 默认值
     * @param <T>        类型（基础、包装类型、对象类型）
     * @return 如果val为空则返回默认值
     */
    public static <T> T getOrDefault(T val, T defaultVal) {
        // Tests only for null, unlike getStringValueOrDefault, which also treats values that
        // EmptyUtil counts as empty.
        return Objects.isNull(val) ? defaultVal : val;
    }

    /**
     * 如果字符串为空则返回默认值
     *
     * @param val        传参
     * @param defaultVal 默认值
     * @return val为空则返回默认值
     */
    public static <T> String getStringValueOrDefault(T val, String defaultVal) {
        return EmptyUtil.isEmpty(val) ? defaultVal : val.toString();
    }

    /**
     * 如果数值是0则转换为java 0
     *
     * @param value 数值
     * @return 0
     */
    public static BigDecimal getIfZeroValue(BigDecimal value) {
        // compareTo ignores scale, so 0.00 or 0E-8 come back as BigDecimal.ZERO with scale 0,
        // while 1.50 is returned as is. A null argument makes compareTo throw
        // NullPointerException.
        if (BigDecimal.ZERO.compareTo(value) == 0) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    /**
     * 如果值为空返回0
     *
     * @param bigDecimal 传参
     * @return 0
     */
    public static BigDecimal getValueIfNull(BigDecimal bigDecimal) {
        // null becomes ZERO first, and then any zero of another scale is normalized, for example
        // 0.000 to 0.
        return getIfZeroValue(getValueOrDefault(bigDecimal, BigDecimal.ZERO));
    }

    /**
     * 如果为空则返回空集合，避免业务函数中需要频繁写Null判定
     *
     * @param list list
     * @param <T>  类型（基础、包装类型、对象类型）
     * @return list 有数据就返回，没有就是返回空
     */
    public static <T> List<T> getEmptyListIfNull(List<T> list) {
        // A non-empty list is returned as the same instance, so changes made through the result
        // reach the caller's list.
        if (EmptyUtil.isEmpty(list)) {
            return new ArrayList<>(0);
        }
        return list;
    }

    /**
     * set转list，方便使用一些特有API，如去重
     * 如果为空则返回空集合，避免业务函数中需要频繁写Null判定
     *
     * @param list list
     * @param <T>  类型（基础、包装类型、对象类型）
     * @return list
     */
    public static <T> List<T> getEmptyListIfNull(Set<T> list) {
        if (EmptyUtil.isEmpty(list)) {
            return new ArrayList<>(0);
        }
        // Always a new ArrayList, so the set itself is never exposed; the element order follows
        // the set's iteration order.
        return new ArrayList<>(list);
    }

    /**
     * list转set，方便使用一些特有API
     * 如果为空则返回空，避免业务函数中需要频繁写Null判定
     *
     * @param list list
     * @param <T>  类型（基础、包装类型、对象类型）
     * @return set
     */
    public static <T> Set<T> getEmptySetIfNull(List<T> list) {
        if (EmptyUtil.isEmpty(list)) {
            return new HashSet<>(0);
        }
        return new HashSet<>(list);

    }


    /**
     * 获取默认的值
     *
     * @param value      传参
     * @param defaultVal 默认值
     * @param <T>        类型（基础、包装类型、对象类型）
     * @return 如果value为空则返回默认值
     */
    public static <T> T getValueOrDefault(T value, T defaultVal) {
        if (Objects.isNull(value)) {
            return defaultVal;
        }
        return value;
    }

    /**
     * 批量生成ID，转换为双向队列，用于弹出数据
     *
     * @param count 生成个数
     * @return ID队列
     */
    public static Deque<Long> batchGenerateIds(int count) {
        Deque<Long> idQueue = new LinkedList<>();
        // A count of zero or less skips the database call and gives an empty queue. Ids are
        // offered in array order, so poll returns the first-generated id first.
        if (count > 0) {
            long[] idArr = DB.genGlobalLongIds(count);
            for (long id : idArr) {
                idQueue.offer(id);
            }
        }
        return idQueue;
    }

    /**
     * 获取对象值为BigDecimal
     *
     * @param value 对象
     * @return BigDecimal
     */
    public static BigDecimal getBigDecimalValue(Object value) {
        if (EmptyUtil.isEmpty(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Double) {
            // valueOf uses the double's shortest decimal string, so 0.1 becomes 0.1 rather than
            // its exact binary expansion.
            return BigDecimal.valueOf((Double) value);
        } else if (value instanceof Integer) {
            return BigDecimal.valueOf((Integer) value);
        } else if (value instanceof Long) {
            return BigDecimal.valueOf((Long) value);
        } else if (value instanceof BigInteger) {
            return new BigDecimal(value.toString());
        }
        // A string such as "12.50" parses to 12.50 with its scale kept. One that fails to parse
        // falls through to ZERO, as do types such as Float or Short that are not listed above.
        if (value instanceof String) {
            //字符串尝试解析
            try {
                return new BigDecimal((String) value);
            } catch (Exception ignore) {
                //解析失败，不处理直接返回
            }
        }
        //其他类型不尝试转换
        return BigDecimal.ZERO;

    }


    /**
     * 如果需要转换为负数，则转换为负数
     *
     * @param bigDecimal 原始值
     * @param negative   是否转换为负数
     * @return 负数值
     */
    public static BigDecimal getNegativeValueIfNeed(BigDecimal bigDecimal, boolean negative) {
        if (!negative) {
            return bigDecimal;
        }
        // A value that EmptyUtil counts as empty, such as null, is returned unchanged instead of
        // being negated.
        if (EmptyUtil.isEmpty(bigDecimal)) {
            return bigDecimal;
        }
        return bigDecimal.negate();
    }


    /**
     * 截取集合，从原始集合的开始截取，直到达到最大长度
     *
     * @param dataList  原始值
     * @param maxLength 截取长度
     * @param <T>       任意类型
     * @return 集合，最大长度
     */
    public static <T> List<T> getSubListForSize(List<T> dataList, int maxLength) {
        return getSubListForSize(dataList, 0, maxLength);
    }

    /**
     * 截取集合，从指定位置截取，直到达到最大长度
     *
     * @param dataList  原始值
     * @param formIndex 开始位置
     * @param maxLength 截取长度
     * @param <T>       任意类型
     * @return 集合，最大长度
     */
    public static <T> List<T> getSubListForSize(List<T> dataList, int formIndex, int maxLength) {
        if (EmptyUtil.isEmpty(dataList)) {
            return dataList;
        }
        if (formIndex < 0) {
            return dataList;
        }

        int size = dataList.size();
        // Example: size 5, formIndex 3 and maxLength 10 give endIndex min(13, 5) = 5 and the
        // elements at 3 and 4. A formIndex of 5 or more gives an immutable empty list.
        if (formIndex >= size) {
            //越界则返回空值
            return Collections.emptyList();
        }
        //防止越界，截取到指定的条数
        int endIndex = Math.min(formIndex + maxLength, size);
        // subList is a view backed by dataList, so structural changes to dataList afterwards
        // invalidate it. A negative maxLength makes endIndex smaller than formIndex, and subList
        // then throws IllegalArgumentException.
        return dataList.subList(formIndex, endIndex);
    }

    /**
     * 默认布尔值为字符串，成功返回1，失败返回0
     *
     * @param bVal 布尔值
     * @return 字符串，成功返回1，失败返回0
     */
    public static String getBooleanStringValue(Boolean bVal) {
        return getBooleanStringValue(bVal, "1", "0");
    }

    /**
     * 默认布尔值为字符串
     *
     * @param bVal        布尔值
     * @param successVal  成功返回
     * @param failValue 失败返回
     * @return 字符串，成功返回successVal，失败或为空返回failValue
     */
    public static String getBooleanStringValue(Boolean bVal,String successVal,String failValue) {
        if (Objects.isNull(bVal)) {
            return failValue;
        }
        if (bVal) {
            return successVal;
        }
        return failValue;
    }

    /**
     * 集合去重
     *
     * @param list 集合
     * @param function 函数
     * @param <T> 集合类型
     * @param <V> 比较类型
     * @return 去除后的集合
     */
    public static <T, V> List<T> getDistinctList(List<T> list, Function<T, V> function) {
        if (EmptyUtil.isEmpty(list)) {
            return list;
        }
        // The first element for each key is kept, but the result order follows the HashMap's
        // iteration order, not the input order.
        Map<V, T> vtMap = list.stream().collect(Collectors.toMap(function, Function.identity(), (a, b) -> a));
        return new ArrayList<>(vtMap.values());
    }

    /**
     * 判定Map为空
     *
     * @param map 集合
     * @return 是否为空
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 判定Map为非空
     *
     * @param map 集合
     * @return 是否不为空
     */
    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
