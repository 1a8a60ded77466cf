package kd.tmc.cff.business.dto.formula;

/**
 * 公式运算能操作的类型（公式值和公式计算类型都基于该拓展）
 */
public interface IFormulaOperator{

}
