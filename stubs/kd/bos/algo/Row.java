// Stand-in for the platform interface kd.bos.algo.Row: one data set row; the typed getters convert the stored value.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Boolean getBoolean(String field);

    String getString(String field);
}
