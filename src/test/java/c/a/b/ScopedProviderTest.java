/*
 * Tests the providers that b_2 returns, using a counting provider and a provider that calls
 * itself.
 */
package c.a.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

public class ScopedProviderTest {

    @Test
    public void wrappedProviderIsCalledOnceAndItsValueCached() {
        AtomicInteger calls = new AtomicInteger();
        // Each call returns a new string with a rising count, so the values show how often the
        // provider ran.
        Provider<Object> counting = () -> "value " + calls.incrementAndGet();

        Provider<Object> scoped = b_2.b(counting);
        dagger.Lazy<Object> lazy = b_2.a(counting);

        assertEquals("value 1", scoped.get());
        assertSame(scoped.get(), scoped.get());
        // "value 2" is expected here, because the lazy wrapper calls counting on its own rather
        // than reusing the value cached by scoped.
        assertEquals("value 2", lazy.get());
        assertSame(lazy.get(), lazy.get());
        assertEquals(2, calls.get());
        // Already scoped or lazy providers are handed back, never wrapped twice.
        assertSame(scoped, b_2.b(scoped));
        assertSame(lazy, b_2.a((Provider<Object>) lazy));
    }

    @Test
    public void recursiveCallMustReturnTheSameValue() {
        Object shared = new Object();
        Provider<Object> same = recursive(() -> shared);
        assertSame(shared, same.get());

        Provider<Object> different = recursive(Object::new);
        // A nested get and an outer get that produce different objects are expected to end in
        // IllegalStateException.
        assertThrows(IllegalStateException.class, different::get);
    }

    /** A scoped provider whose first get() calls itself once before it returns. */
    private static Provider<Object> recursive(Provider<Object> values) {
        // A one-element array lets the lambda refer to the provider before it has been assigned.
        Provider<Object>[] self = new Provider[1];
        AtomicInteger depth = new AtomicInteger();
        self[0] = b_2.b(() -> {
            // The depth counter allows exactly one nested call; without it, get would recurse
            // without end.
            if (depth.incrementAndGet() == 1) {
                self[0].get();
            }
            return values.get();
        });
        return self[0];
    }
}
