// Stand-in for the platform interface kd.bos.algo.DataSet: in-memory rows read once; copy() and isEmpty() do not consume.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet copy();

    DataSet distinct();

    DataSet filter(String expr);

    DataSet addField(String expr, String alias);

    DataSet updateField(String field, String expr);

    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    DataSet union(DataSet... others);

    boolean isEmpty();

    boolean hasNext();

    Row next();

    @Override
    void close();
}
