/*
 * Wraps a provider so that its get runs at most once, using double-checked locking on value and
 * caching whatever comes back, null included. Factory a returns a provider that is already a Lazy
 * unchanged and wraps anything else. Factory b returns an existing b_2 unchanged and wraps
 * everything else, so wrapping twice adds no extra layer. Once value is stored, get reads only the
 * cached field.
 */
package c.a.b;

/**
 * 作用域提供者：被包装的 provider 最多只调用一次 get 方法，并缓存结果。
 */
public final class b_2<T> implements javax.inject.Provider<T>, dagger.Lazy<T> {

    /**
     * Private sentinel that no provider can return, so a real null result is still cached and
     * never re-fetched.
     */
    private static final Object UNINITIALIZED = new Object();

    //只需要知道：调用get()时，value就初始化完毕了,与缓存一样
    private volatile Object value = UNINITIALIZED;

    /**
     * Read only while value still holds the sentinel, and only under the lock.
     */
    private volatile javax.inject.Provider<T> provider;


    private b_2(javax.inject.Provider<T> provider) {
        this.provider = provider;
    }


    /**
     * The instanceof test also matches an existing b_2. A null argument fails instanceof and then
     * throws at checkNotNull.
     */
    public static <P extends javax.inject.Provider<T>, T> dagger.Lazy<T> a(P provider) {
        if (provider instanceof dagger.Lazy) {
            return (dagger.Lazy<T>) provider;
        }
        dagger.internal.Preconditions.checkNotNull(provider);
        return new b_2<>(provider);
    }


    /**
     * Unlike a, a Lazy that is not a b_2 still gets wrapped here.
     */
    public static <P extends javax.inject.Provider<T>, T> javax.inject.Provider<T> b(P provider) {
        dagger.internal.Preconditions.checkNotNull(provider);
        if (provider instanceof b_2) {
            return provider;
        }
        return new b_2<>(provider);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        //判断是否初始化
        Object result = value;
        //初始化操作
        if (result == UNINITIALIZED) {
            synchronized (this) {
                // Reads value a second time under the lock, because another thread may have stored
                // it after the unsynchronized first read.
                if ((result = value) == UNINITIALIZED) {
                    result = provider.get();
                    //检查 get() 是否被递归调用并返回了不同的值
                    Object currentValue = value;
                    // provider.get() may call back into this get() and store a value first; the same
                    // object is accepted, a different one throws.
                    if (currentValue != UNINITIALIZED && currentValue != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning "
                                + "different results: " + currentValue + " & " + result + ". This is likely "
                                + "due to a circular dependency.");
                    }
                    // 缓存起来
                    value = result;
                    // 帮助GC进行回收
                    provider = null;
                }
            }
        }

        return (T) result;
    }
}
