package com.prilalix.application.port.out;

import java.util.function.Supplier;

/**
 * Runs a piece of work as one atomic unit.
 */
public interface UnitOfWork {

    <T> T execute(Supplier<T> work);

    /**
     * Runs the work for its side effects only. The null result from execute is thrown away.
     */
    default void run(Runnable work) {
        execute(() -> {
            work.run();
            return null;
        });
    }
}
