// Stand-in for the platform class kd.bos.db.DB: id generation and raw SQL on the in-memory H2 database whose
// tables come from the data file's $tables.
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class DB {

    /** Unique, positive and increasing within the run, above every id of the loaded data. */
    public static long genGlobalLongId() {
        return MemoryStore.IDS.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    /**
     * The route is ignored and the algo key is only passed to Algo.create; every statement runs on
     * the one in-memory H2 connection, whereas the platform chooses the database by route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        String s = sql.trim();
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }
        try (Statement st = MemoryStore.h2().createStatement(); ResultSet rs = st.executeQuery(s)) {
            ResultSetMetaData md = rs.getMetaData();
            List<Field> fields = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                fields.add(new Field(md.getColumnLabel(i).toLowerCase(), type(md.getColumnType(i))));
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
            while (rs.next()) {
                Object[] row = new Object[fields.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                builder.append(row);
            }
            return builder.build();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static DataType type(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT: return DataType.LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return DataType.IntegerType;
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: return DataType.BigDecimalType;
            case Types.BOOLEAN: return DataType.BooleanType;
            case Types.TIMESTAMP: case Types.DATE: return DataType.TimestampType;
            case Types.VARCHAR: case Types.CHAR: return DataType.StringType;
            default: return DataType.AnyType;
        }
    }
}
