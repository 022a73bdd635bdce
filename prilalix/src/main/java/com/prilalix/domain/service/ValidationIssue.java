package com.prilalix.domain.service;

/**
 * One problem found by {@link SchemaValidator}: a stable code, where it is (e.g.
 * {@code Venda.valor}) and a readable message.
 */
public record ValidationIssue(String code, String path, String message) {

    public static ValidationIssue of(String code, String path, String message) {
        return new ValidationIssue(code, path, message);
    }
}
