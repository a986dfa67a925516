/*
 * Creates one object from a supplier and applies setters to it in the order the with calls are
 * made. build returns that same object.
 */
package kd.bos.permission.model.perm;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * 以链式调用创建并设值一个对象：PermBuilder.of(X::new).with(X::setA, a).build()。
 *
 * @param <T> 所建对象的类型
 */
public class PermBuilder<T> {

    private final T instance;

    private PermBuilder(T instance) {
        this.instance = instance;
    }

    /**
     * 用给定的构造方法创建对象
     */
    public static <T> PermBuilder<T> of(Supplier<T> constructor) {
        // The supplier is called only once, here. Every later with call and build work on that one
        // instance.
        return new PermBuilder<>(constructor.get());
    }

    /**
     * 以给定的设值方法为对象设值
     */
    public <V> PermBuilder<T> with(BiConsumer<? super T, V> setter, V value) {
        // Changes the held instance in place and returns this builder. An object already returned
        // by build therefore also receives changes from later with calls.
        setter.accept(instance, value);
        return this;
    }

    /**
     * 所建的对象
     */
    public T build() {
        return instance;
    }
}
