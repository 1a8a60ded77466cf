/*
 * Works with formula strings in two ways. It evaluates them through the platform FormulaEngine
 * with a map of variables, turning arithmetic failures and empty results into zero. It also splits
 * arithmetic expressions over bracketed subject codes into a flat queue of tokens.
 * ExpressionParser is a recursive-descent tokenizer whose methods share one cursor, pos and
 * currentChar, which advance moves forward. parseExpression handles + and -, parseTerm handles *
 * and /, and parseFactor handles parentheses, bracketed codes and plain numbers. The queue keeps
 * tokens in source order and nothing is evaluated.
 */
package kd.tmc.cff.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 公式解析
 */
public class FormulaUtils {

    private static final Log logger = LogFactory.getLog(FormulaUtils.class);

    /**
     * 执行公式
     * @param express 公式
     * @param variableMap 变量map
     * @return 表达式解析结果
     */
    public static Object executeByFormulaEngine(String express, Map<String, Object> variableMap) {
        // Parsing happens outside the try, so a malformed formula throws to the caller rather than
        // yielding zero.
        Expr expr = FormulaEngine.parseFormula(express);
        Object result;
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Throwable ex) {
            // Only arithmetic and formula errors, such as division by zero, become ZERO; every
            // other Throwable is rethrown.
            if (ex instanceof ArithmeticException || ex instanceof FormulaException) {
                //公式计算异常，如除0计算时
                result = BigDecimal.ZERO;
            } else {
                // 其他异常，不处理
                throw ex;
            }
        }
        //结果为空时返回为0
        return EmptyUtil.isEmpty(result) ? BigDecimal.ZERO : result;
    }

    /**
     * 解析字符串里面的字符  例如【1】-【2】+【3】解析出 -+
     * @param formula 公式
     * @return 运算符集合
     */
    public static List<String> parseSymbols(String formula) {
        String regEx = "[+\\-]";
        Pattern p =  Pattern.compile(regEx);
        Matcher m = p.matcher(formula);
        String[] excelPostArr = p.split(formula);
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        // find is called once per split segment. For "[1]-[2]+[3]", the three segments allow the
        // two matches - and +, and the third find fails. A leading sign, as in "-[1]", gives an
        // empty first segment and is still collected.
        for (int count = 0; count < excelPostArr.length; count++) {
            if (m.find()) {
                symbolArr.add(m.group());
            }
        }
        return symbolArr;
    }

    public static ExpressionParser.ParseResult parseExpress(String formula){
        ExpressionParser.ParseResult parse = null;
        // The constructor runs before the try, so a null formula throws here. Any parse failure
        // after that is logged and reported as a null result.
        ExpressionParser parser = new ExpressionParser(formula);
        try {
            parse = parser.parse();
        } catch (Exception e) {
            logger.error("parseExpress error", e);
        }
        return parse;
    }

    /**
     * 解析表达式内容
     */
    public static class ExpressionParser {
        private final String expression;

        /**
         * 解析结果
         */
        public static class ParseResult{
            private  Queue<String> parsedQueue = new LinkedList<>();

            public Queue<String> getParsedQueue() {
                return parsedQueue;
            }
        }

        private int pos = -1;
        private char currentChar;

        public ExpressionParser(String expression) {
            this.expression = expression.replaceAll("\\s+", "");
            // Loading the first character up front lets every parse method inspect currentChar
            // without advancing first.
            advance();
        }

        /**
         * 对表达式进行解析，其中科目以[编码]的形式表达
         *  例如：
         *  输入：   "[0101]+[0102]/[0103]"
         *  输出：   [[0101], +, [0102], /, [0103]]
         *
         * @return 解析后的队列
         */
        public ParseResult parse() {

            ParseResult result = new ParseResult();
            parseExpression(result);
            // Anything left unconsumed, such as a letter or a stray ')', ends the parse with this
            // error.
            if (pos < expression.length()) {
                throw new KDBizException("wrong char: " + currentChar);
            }
            return result;
        }

        /*
         * 移动下一个字符
         */
        private void advance() {
            pos++;
            currentChar = pos < expression.length() ? expression.charAt(pos) : '\0';
        }

        /*
         * 解析表达式
         */
        private void parseExpression(ParseResult result) {
            parseTerm(result);
            while (currentChar == '+' || currentChar == '-') {
                result.parsedQueue.add(String.valueOf(currentChar));
                advance();
                parseTerm(result);
            }
        }

        /*
         * 解析term
         */
        private void parseTerm(ParseResult result) {
            parseFactor(result);

            while (currentChar == '*' || currentChar == '/') {
                result.parsedQueue.add(String.valueOf(currentChar));
                advance();
                parseFactor(result);
            }
        }

        /*
         * 解析因子
         */
        private void parseFactor(ParseResult result) {
            if (currentChar == '(') {
                result.parsedQueue.add("(");
                advance();
                parseExpression(result);
                if (currentChar != ')') {
                    throw new KDBizException("miss )");
                }
                result.parsedQueue.add(")");
                advance();
            } else if (currentChar == '[') {
                // 解析[xxx]
                parseSpecialFactor(result);
            } else {
                // When currentChar is neither a digit nor a dot, nothing is consumed and an empty
                // token is queued, so "-1" yields ["", -, 1].
                parseNormalFactor(result);
            }
        }

        /*
         * 解析特殊因子
         * 例如：[1][12356]
         */
        private void parseSpecialFactor(ParseResult result) {
            StringBuilder sb = new StringBuilder("[");
            advance();
            // Only digits are allowed between the brackets. "[]" becomes the token "[]", while
            // "[01a]" fails with miss ].
            while (currentChar >= '0' && currentChar <= '9') {
                sb.append(currentChar);
                advance();
            }
            if (currentChar == ']') {
                sb.append("]");
                advance();
                result.parsedQueue.add(sb.toString());
            } else {
                throw new RuntimeException("miss ]");
            }
        }

        /*
         * 解析普通因子
         * 例如：123.456
         */
        private void parseNormalFactor(ParseResult result) {
            StringBuilder sb = new StringBuilder();
            while ((currentChar >= '0' && currentChar <= '9') || currentChar == '.') {
                sb.append(currentChar);
                advance();
            }
            result.parsedQueue.add(sb.toString());
        }
    }
}
