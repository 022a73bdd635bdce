/*
 * Registers a UTC clock and three stateless helpers as singleton beans, each built with a
 * no-argument constructor. UseCaseConfig and PersistenceConfig consume them: the clock reaches
 * ApplicationAccess, application creation and the schema repository, and the validator, analyzer
 * and renderer reach the lifecycle and describe services.
 */
package com.prilalix.infrastructure.config;

import com.prilalix.application.render.SchemaTextRenderer;
import com.prilalix.domain.service.CompatibilityAnalyzer;
import com.prilalix.domain.service.SchemaValidator;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the stateless domain services as Spring beans, keeping the domain
 * itself framework-free.
 */
@Configuration
public class DomainConfig {

    /** UTC clock. */
    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    @Bean
    public SchemaValidator schemaValidator() {
        return new SchemaValidator();
    }

    @Bean
    public CompatibilityAnalyzer compatibilityAnalyzer() {
        return new CompatibilityAnalyzer();
    }

    @Bean
    public SchemaTextRenderer schemaTextRenderer() {
        return new SchemaTextRenderer();
    }
}
