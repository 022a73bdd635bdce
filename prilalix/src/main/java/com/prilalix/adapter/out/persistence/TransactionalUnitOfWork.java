package com.prilalix.adapter.out.persistence;

import com.prilalix.application.port.out.UnitOfWork;

import java.util.function.Supplier;

import org.springframework.transaction.support.TransactionTemplate;

/**
 * {@link UnitOfWork} that runs the work in one database transaction: it commits when the work
 * returns and rolls back when it throws.
 */
public class TransactionalUnitOfWork implements UnitOfWork {

    private final TransactionTemplate transactionTemplate;

    public TransactionalUnitOfWork(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public <T> T execute(Supplier<T> work) {
        return transactionTemplate.execute(status -> work.get());
    }
}
