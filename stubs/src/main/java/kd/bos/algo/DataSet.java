// Stand-in for the host platform: rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;

/**
 * 数据集：按顺序读取一次的行。
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /**
     * 同样行的新数据集，从头读取。
     */
    DataSet copy();

    /**
     * 与另一数据集内连接。
     */
    JoinDataSet join(DataSet other);

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
