// Part of the stand-in for kd.bos.algo: the filter/addField/updateField/select expressions, evaluated per row with EvalEx.
// Adds and/or, 'single quoted' strings, to_char(date, pattern), to_date(text, pattern) and comparisons where a
// numeric string meets a number (to_char(d,'yyyyMMdd') >= 20240101) compare as numbers.
package kd.bos.algo;

import com.ezylang.evalex.EvaluationException;
import com.ezylang.evalex.Expression;
import com.ezylang.evalex.config.ExpressionConfiguration;
import com.ezylang.evalex.data.EvaluationValue;
import com.ezylang.evalex.functions.AbstractFunction;
import com.ezylang.evalex.functions.FunctionParameter;
import com.ezylang.evalex.operators.AbstractOperator;
import com.ezylang.evalex.operators.InfixOperator;
import com.ezylang.evalex.operators.OperatorIfc;
import com.ezylang.evalex.operators.booleans.InfixAndOperator;
import com.ezylang.evalex.operators.booleans.InfixOrOperator;
import com.ezylang.evalex.parser.Token;
import kd.bos.exception.KDException;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.function.IntPredicate;

final class RowExpr {

    private static final ExpressionConfiguration CONFIG = ExpressionConfiguration.builder()
            .singleQuoteStringLiteralsAllowed(true).stripTrailingZeros(false).build()
            .withAdditionalOperators(Map.entry("and", new InfixAndOperator()), Map.entry("or", new InfixOrOperator()),
                    Map.entry("=", new Equality(c -> c == 0)), Map.entry("==", new Equality(c -> c == 0)),
                    Map.entry("!=", new Equality(c -> c != 0)), Map.entry("<>", new Equality(c -> c != 0)),
                    Map.entry(">", new Comparison(c -> c > 0)), Map.entry(">=", new Comparison(c -> c >= 0)),
                    Map.entry("<", new Comparison(c -> c < 0)), Map.entry("<=", new Comparison(c -> c <= 0)))
            .withAdditionalFunctions(Map.entry("TO_CHAR", new ToChar()), Map.entry("TO_DATE", new ToDate()));

    private final String text;
    private final Expression expression;
    private final String[] names;
    private final int[] indexes;

    RowExpr(String text, RowMeta meta) {
        this.text = text;
        this.expression = new Expression(text, CONFIG);
        try {
            names = expression.getUsedVariables().toArray(new String[0]);
        } catch (com.ezylang.evalex.parser.ParseException e) {
            throw new KDException("Invalid expression " + text + ": " + e.getMessage(), e);
        }
        indexes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            indexes[i] = meta.indexOf(names[i]);
        }
    }

    Object eval(Object[] values) {
        for (int i = 0; i < names.length; i++) {
            Object value = ArrayRow.plain(values[indexes[i]]);
            expression.with(names[i], value instanceof Date ? Instant.ofEpochMilli(((Date) value).getTime()) : value);
        }
        try {
            EvaluationValue result = expression.evaluate();
            return result.isDateTimeValue() ? Timestamp.from(result.getDateTimeValue()) : result.getValue();
        } catch (EvaluationException | com.ezylang.evalex.parser.ParseException e) {
            throw new KDException("Cannot evaluate " + text + ": " + e.getMessage(), e);
        }
    }

    static int compare(EvaluationValue a, EvaluationValue b) {
        if (a.isStringValue() && b.isNumberValue()) {
            return -compare(b, a);
        }
        if (a.isNumberValue() && b.isStringValue()) {
            try {
                return a.getNumberValue().compareTo(new BigDecimal(b.getStringValue().trim()));
            } catch (NumberFormatException e) {
                return a.getStringValue().compareTo(b.getStringValue());
            }
        }
        return a.compareTo(b);
    }

    @InfixOperator(precedence = OperatorIfc.OPERATOR_PRECEDENCE_COMPARISON)
    static class Comparison extends AbstractOperator {
        private final IntPredicate test;

        Comparison(IntPredicate test) {
            this.test = test;
        }

        @Override
        public EvaluationValue evaluate(Expression expression, Token token, EvaluationValue... operands) {
            boolean hasNull = operands[0].isNullValue() || operands[1].isNullValue();
            return EvaluationValue.booleanValue(!hasNull && test.test(compare(operands[0], operands[1])));
        }
    }

    @InfixOperator(precedence = OperatorIfc.OPERATOR_PRECEDENCE_EQUALITY)
    static class Equality extends Comparison {
        Equality(IntPredicate test) {
            super(test);
        }
    }

    @FunctionParameter(name = "value")
    @FunctionParameter(name = "pattern")
    static class ToChar extends AbstractFunction {
        @Override
        public EvaluationValue evaluate(Expression expression, Token token, EvaluationValue... args) {
            if (args[0].isNullValue()) {
                return EvaluationValue.NULL_VALUE;
            }
            Date date = Date.from(args[0].getDateTimeValue());
            return EvaluationValue.stringValue(new SimpleDateFormat(args[1].getStringValue()).format(date));
        }
    }

    @FunctionParameter(name = "value")
    @FunctionParameter(name = "pattern")
    static class ToDate extends AbstractFunction {
        @Override
        public EvaluationValue evaluate(Expression expression, Token token, EvaluationValue... args)
                throws EvaluationException {
            if (args[0].isNullValue()) {
                return EvaluationValue.NULL_VALUE;
            }
            try {
                Date date = new SimpleDateFormat(args[1].getStringValue()).parse(args[0].getStringValue());
                return EvaluationValue.dateTimeValue(date.toInstant());
            } catch (ParseException e) {
                throw new EvaluationException(token, e.getMessage());
            }
        }
    }
}
