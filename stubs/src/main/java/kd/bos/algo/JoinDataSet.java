// Stand-in for the host platform: a join of two data sets being built.
package kd.bos.algo;

/**
 * 连接：on 指定左右关联字段，select 指定输出字段，finish 得到数据集。
 */
public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    DataSet finish();
}
