// Stand-in for the platform enum kd.bos.algo.JoinType.
package kd.bos.algo;

public enum JoinType {
    INNER
}
