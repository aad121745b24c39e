/*
 * Small functional helpers for lists, collections and nullable values, built on the nested
 * single-method interfaces so callers can pass lambdas. Most methods loop once over their input in
 * iteration order and call the supplied function per element. The helpers themselves never add to
 * or remove from the input. Null handling differs by method: some return or skip on null input,
 * while others dereference the list directly.
 */
package com.brabetia.spamhound.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CommonUtils {

    public interface Function<T, R> {
        public R apply(T input);
    }

    public interface BiFunction<T1, T2, R> {
        public R apply(T1 first, T2 second);
    }

    public interface Callable<T> {
        public T call();
    }

    public interface Consumer<T> {
        public void consume(T value);
    }

    public interface Lazy<T> {
        public T get();
    }

    /**
     * Keeps, in order, the elements whose predicate yields true, collecting them into a new
     * ArrayList presized to the source. For example, [1,2,3,4] with an is-even test gives [2,4].
     */
    public static <T> List<T> filter( @NonNull List<T> source, final Function<T, Boolean> function ) {

        List<T> result = new ArrayList<>(source.size());

        for (T element : source) {
            if (function.apply(element)) {
                result.add(element);
            }
        }

        return result;
    }
    
    /**
     * The result has exactly source.size() entries in source order, including any nulls the
     * function returns.
     */
    public static <T, R> List<R> map(final @NonNull List<T> source, final Function<T, R> function) {
        final List<R> result = new ArrayList<>(source.size());
        for (T elem : source) {
            result.add(function.apply(elem));
        }
        return result;
    }

    /**
     * The checker runs only for non-null input, so a failed check and a null input both yield
     * null.
     */
    @Nullable
    public static <T> T checkOrNull( @Nullable T input, Function<T, Boolean> checker ) {

        if (input != null && checker.apply(input)) {
            return input;
        }

        return null;
    }

    public static <T> void runIfNotNull( @Nullable T input, @NonNull Runnable whenNotNull ) {

        if (input != null) {
            whenNotNull.run();
        }
    }

    public static <T> void runIfNotNull( @Nullable T input, @NonNull Consumer<T> whenNotNull ) {

        if (input != null) {
            whenNotNull.consume(input);
        }
    }
    
    /**
     * A null reference is skipped, and a cleared referent reaches runIfNotNull as null and is
     * skipped too.
     */
    public static <T> void runIfNotNullRef( @Nullable Reference<T> input, @NonNull Consumer<T> whenNotNull ) {

        if (input != null) {
        	// The target is read once, so a reference cleared meanwhile never passes null on.
        	runIfNotNull(input.get(), whenNotNull);
        }
    }

    /**
     * Null input runs otherwise if it is given; if otherwise is also null, nothing happens.
     */
    public static <T> void runIfNotNull( @Nullable T input, @NonNull Consumer<T> whenNotNull, Runnable otherwise ) {

        if (input != null) {
            whenNotNull.consume(input);
        } else if (otherwise != null) {
            otherwise.run();
        }
    }

    /**
     * whenNull is evaluated only when arg is null, so a costly default is built lazily.
     */
    public static <T> T elvis( @Nullable T arg, Lazy<T> whenNull ) {

        return arg == null ? whenNull.get() : arg;
    }

    /**
     * Copies the arguments into a new mutable ArrayList, unlike Arrays.asList, which is fixed-size
     * and backed by the array.
     */
    @SafeVarargs
    public static <T> List<T> listOf( final T... args ) {
        List<T> result = new ArrayList<>(args.length);
        result.addAll(Arrays.asList(args));

        return result;
    }

    public static <T> void forEach( @Nullable Collection<T> args, @NonNull Consumer<T> consumer ) {

        if (args == null) {
            return;
        }

        for (T arg : args) {
            consumer.consume(arg);
        }
    }

    /**
     * A null array returns without calling the consumer; otherwise elements are consumed in
     * argument order.
     */
    public static <T> void forEach( @NonNull final Consumer<T> consumer, @Nullable final T... args ) {

        if (args == null) {
            return;
        }

        for (T arg : args) {
            consumer.consume(arg);
        }
    }
    
    /**
     * Returns the first match in list order, or null when none matches, which looks the same as a
     * matching null element.
     */
    @Nullable
    public static <T> T find( List<T> source, Function<T, Boolean> function ) {
        for ( T e : source ) {
            if ( function.apply(e) ) {
                return e;
            }
        }
        return null;
    }
    
    /**
     * Scans by index up to the size read at entry. For example, [a,b,c] searched for b returns 1,
     * and no match returns -1.
     */
    public static <T> int findIndex( List<T> source, Function<T, Boolean> function ) {
        int size = source.size();
        for ( int i = 0; i < size; i++ ) {
            if ( function.apply(source.get(i)) ) {
                return i;
            }
        }
        return -1;
    }
    
    public static <T> T find( List<T> source, Function<T, Boolean> function, @NonNull T defaultValue ) {
        for ( T e : source ) {
            if ( function.apply(e) ) {
                return e;
            }
        }
        return defaultValue;
    }

    /**
     * Two nulls count as equal and a single null as unequal. Size differences return false before
     * equalsTest is called. Otherwise pairs are compared by position, stopping at the first
     * mismatch.
     */
    public static <T1, T2> boolean listEquals( List<T1> l1, List<T2> l2, final BiFunction<T1, T2, Boolean> equalsTest ) {
        if (l1 == null && l2 == null) {
            return true;
        } else if (l1 == null || l2 == null || l1.size() != l2.size()) {
            return false;
        }

        int size = l1.size();

        for (int i = 0; i < size; i++) {
            if (!equalsTest.apply(l1.get(i), l2.get(i))) {
                return false;
            }
        }

        return true;
    }

    public static void ifThen(final boolean cond, @Nullable Runnable whenTrue) {
        if (cond && whenTrue != null) {
            whenTrue.run();
        }
    }

    /**
     * whenTrue is checked first, so cond.call is skipped when there is nothing to run.
     */
    public static void ifThen(final @NonNull Callable<Boolean> cond, @Nullable Runnable whenTrue) {
        if (whenTrue != null && cond.call()) {
            whenTrue.run();
        }
    }
    
    /**
     * Any Exception from the call becomes a null result, which looks the same as a legitimate
     * null; Errors still propagate.
     */
    @Nullable
    public static <T> T runSafe( Callable<T> function ) {
        try {
            return function.call();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns the same instance it initialized, so setup can be written inline in an expression.
     */
    public static <T> T with( @NonNull T value, Consumer<T> initializer ) {
        initializer.consume( value );
        return value;
    }
    
    public static <T> int count( Collection<T> collection, Function<T, Boolean> test ) {
        int count = 0;
        for ( T item : collection ) {
            if ( test.apply( item ) ) {
                count++;
            }
        }
        return count;
    }
}
