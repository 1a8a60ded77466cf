// Stand-in for the platform class kd.bos.algo.Algo: the factory of in-memory data set builders.
package kd.bos.algo;

public final class Algo {

    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
