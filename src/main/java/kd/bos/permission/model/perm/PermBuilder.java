package kd.bos.permission.model.perm;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * 对象构造器：PermBuilder.of(X::new).with(X::setA, a).with(X::setB, b).build()
 *
 * @param <T> 构造的对象类型
 */
public class PermBuilder<T> {

    private final T instance;

    private PermBuilder(T instance) {
        this.instance = instance;
    }

    /**
     * 以新建的对象开始
     *
     * @param supplier 对象的构造方法
     */
    public static <T> PermBuilder<T> of(Supplier<T> supplier) {
        return new PermBuilder<>(supplier.get());
    }

    /**
     * 给对象设一个值
     *
     * @param setter 设值方法（可为父类的方法）
     * @param value 值
     */
    public <V> PermBuilder<T> with(BiConsumer<? super T, V> setter, V value) {
        setter.accept(instance, value);
        return this;
    }

    /**
     * 设好值的对象
     */
    public T build() {
        return instance;
    }
}
