/*
 * Turns the outbound persistence ports and the domain helpers into the inbound use-case beans that
 * McpConfig hands to the tool groups. Most services receive only the shared ApplicationAccess,
 * which is itself built from both repositories and the UTC clock, so they reach stored
 * applications through that one object. The others take extra collaborators. Application creation
 * and listing use the repositories directly, and description adds the text renderer. Enum-value
 * deactivation, compatibility checking and publishing add the RecordInspector. Creation and
 * publishing take the UnitOfWork.
 */
package com.prilalix.infrastructure.config;

import com.prilalix.application.port.in.AddEnumValueUseCase;
import com.prilalix.application.port.in.CheckCompatibilityUseCase;
import com.prilalix.application.port.in.CreateApplicationUseCase;
import com.prilalix.application.port.in.CreateEntityUseCase;
import com.prilalix.application.port.in.CreateEnumUseCase;
import com.prilalix.application.port.in.CreateFieldUseCase;
import com.prilalix.application.port.in.CreateRelationUseCase;
import com.prilalix.application.port.in.CreateRuleUseCase;
import com.prilalix.application.port.in.DeactivateEntityUseCase;
import com.prilalix.application.port.in.DeactivateEnumUseCase;
import com.prilalix.application.port.in.DeactivateEnumValueUseCase;
import com.prilalix.application.port.in.DeactivateFieldUseCase;
import com.prilalix.application.port.in.DeactivateRelationUseCase;
import com.prilalix.application.port.in.DeactivateRuleUseCase;
import com.prilalix.application.port.in.DescribeApplicationUseCase;
import com.prilalix.application.port.in.GetApplicationUseCase;
import com.prilalix.application.port.in.ListApplicationsUseCase;
import com.prilalix.application.port.in.PublishApplicationUseCase;
import com.prilalix.application.port.in.UpdateEntityUseCase;
import com.prilalix.application.port.in.UpdateEnumUseCase;
import com.prilalix.application.port.in.UpdateEnumValueUseCase;
import com.prilalix.application.port.in.UpdateFieldUseCase;
import com.prilalix.application.port.in.UpdateRelationUseCase;
import com.prilalix.application.port.in.UpdateRuleUseCase;
import com.prilalix.application.port.in.ValidateApplicationUseCase;
import com.prilalix.application.port.out.ApplicationRepository;
import com.prilalix.application.port.out.RecordInspector;
import com.prilalix.application.port.out.SchemaRepository;
import com.prilalix.application.port.out.UnitOfWork;
import com.prilalix.application.render.SchemaTextRenderer;
import com.prilalix.application.usecase.AddEnumValueService;
import com.prilalix.application.usecase.ApplicationAccess;
import com.prilalix.application.usecase.CheckCompatibilityService;
import com.prilalix.application.usecase.CreateApplicationService;
import com.prilalix.application.usecase.CreateEntityService;
import com.prilalix.application.usecase.CreateEnumService;
import com.prilalix.application.usecase.CreateFieldService;
import com.prilalix.application.usecase.CreateRelationService;
import com.prilalix.application.usecase.CreateRuleService;
import com.prilalix.application.usecase.DeactivateEntityService;
import com.prilalix.application.usecase.DeactivateEnumService;
import com.prilalix.application.usecase.DeactivateEnumValueService;
import com.prilalix.application.usecase.DeactivateFieldService;
import com.prilalix.application.usecase.DeactivateRelationService;
import com.prilalix.application.usecase.DeactivateRuleService;
import com.prilalix.application.usecase.DescribeApplicationService;
import com.prilalix.application.usecase.GetApplicationService;
import com.prilalix.application.usecase.ListApplicationsService;
import com.prilalix.application.usecase.PublishApplicationService;
import com.prilalix.application.usecase.UpdateEntityService;
import com.prilalix.application.usecase.UpdateEnumService;
import com.prilalix.application.usecase.UpdateEnumValueService;
import com.prilalix.application.usecase.UpdateFieldService;
import com.prilalix.application.usecase.UpdateRelationService;
import com.prilalix.application.usecase.UpdateRuleService;
import com.prilalix.application.usecase.ValidateApplicationService;
import com.prilalix.domain.service.CompatibilityAnalyzer;
import com.prilalix.domain.service.SchemaValidator;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the application use cases from the persistence ports — the place
 * where concrete services and adapters meet.
 */
@Configuration
public class UseCaseConfig {

    /**
     * As a singleton bean, this one instance is injected into every service below that takes
     * ApplicationAccess, so any state it holds is shared across all of them.
     */
    @Bean
    public ApplicationAccess applicationAccess(ApplicationRepository applications, SchemaRepository schemas, Clock clock) {
        return new ApplicationAccess(applications, schemas, clock);
    }

    // --- Application
    @Bean
    public CreateApplicationUseCase createApplicationUseCase(ApplicationRepository applications, SchemaRepository schemas, UnitOfWork unitOfWork, Clock clock) {
        // Bypasses ApplicationAccess: it receives both repositories and the clock directly.
        // Besides publishing, it is the only service here given the UnitOfWork.
        return new CreateApplicationService(applications, schemas, unitOfWork, clock);
    }

    @Bean
    public GetApplicationUseCase getApplicationUseCase(ApplicationAccess access) {
        return new GetApplicationService(access);
    }

    @Bean
    public ListApplicationsUseCase listApplicationsUseCase(ApplicationRepository applications) {
        // Listing needs only the application repository. This bean is injected into three tool
        // groups: application, rule and lifecycle.
        return new ListApplicationsService(applications);
    }

    @Bean
    public DescribeApplicationUseCase describeApplicationUseCase(ApplicationAccess access, SchemaTextRenderer renderer) {
        // The renderer comes from DomainConfig, and this is the only use of SchemaTextRenderer
        // among these beans.
        return new DescribeApplicationService(access, renderer);
    }

    // --- Entity
    @Bean
    public CreateEntityUseCase createEntityUseCase(ApplicationAccess access) {
        // The create, update and deactivate services for entities, fields, relations and rules all
        // take ApplicationAccess as their single dependency. Any difference in their behaviour
        // therefore lies inside the service classes.
        return new CreateEntityService(access);
    }

    @Bean
    public UpdateEntityUseCase updateEntityUseCase(ApplicationAccess access) {
        return new UpdateEntityService(access);
    }

    @Bean
    public DeactivateEntityUseCase deactivateEntityUseCase(ApplicationAccess access) {
        return new DeactivateEntityService(access);
    }

    // --- Field
    @Bean
    public CreateFieldUseCase createFieldUseCase(ApplicationAccess access) {
        return new CreateFieldService(access);
    }

    @Bean
    public UpdateFieldUseCase updateFieldUseCase(ApplicationAccess access) {
        return new UpdateFieldService(access);
    }

    @Bean
    public DeactivateFieldUseCase deactivateFieldUseCase(ApplicationAccess access) {
        return new DeactivateFieldService(access);
    }

    // --- Enum
    @Bean
    public CreateEnumUseCase createEnumUseCase(ApplicationAccess access) {
        return new CreateEnumService(access);
    }

    @Bean
    public UpdateEnumUseCase updateEnumUseCase(ApplicationAccess access) {
        return new UpdateEnumService(access);
    }

    @Bean
    public DeactivateEnumUseCase deactivateEnumUseCase(ApplicationAccess access) {
        return new DeactivateEnumService(access);
    }

    @Bean
    public AddEnumValueUseCase addEnumValueUseCase(ApplicationAccess access) {
        // Enum values have their own add, update and deactivate beans, apart from the enum-level
        // services. Of these six, only value deactivation differs in its dependencies.
        return new AddEnumValueService(access);
    }

    @Bean
    public UpdateEnumValueUseCase updateEnumValueUseCase(ApplicationAccess access) {
        return new UpdateEnumValueService(access);
    }

    @Bean
    public DeactivateEnumValueUseCase deactivateEnumValueUseCase(ApplicationAccess access, RecordInspector records) {
        // Deactivating a value also gets the RecordInspector, the same SQLite-backed inspector
        // that the compatibility check and publishing use.
        return new DeactivateEnumValueService(access, records);
    }

    // --- Relation
    @Bean
    public CreateRelationUseCase createRelationUseCase(ApplicationAccess access) {
        return new CreateRelationService(access);
    }

    @Bean
    public UpdateRelationUseCase updateRelationUseCase(ApplicationAccess access) {
        return new UpdateRelationService(access);
    }

    @Bean
    public DeactivateRelationUseCase deactivateRelationUseCase(ApplicationAccess access) {
        return new DeactivateRelationService(access);
    }

    // --- Rule
    @Bean
    public CreateRuleUseCase createRuleUseCase(ApplicationAccess access) {
        return new CreateRuleService(access);
    }

    @Bean
    public UpdateRuleUseCase updateRuleUseCase(ApplicationAccess access) {
        return new UpdateRuleService(access);
    }

    @Bean
    public DeactivateRuleUseCase deactivateRuleUseCase(ApplicationAccess access) {
        return new DeactivateRuleService(access);
    }

    // --- Lifecycle
    @Bean
    public ValidateApplicationUseCase validateApplicationUseCase(ApplicationAccess access, SchemaValidator validator) {
        // Validation uses the stateless SchemaValidator bean, which publishing shares.
        return new ValidateApplicationService(access, validator);
    }

    @Bean
    public CheckCompatibilityUseCase checkCompatibilityUseCase(ApplicationAccess access, CompatibilityAnalyzer analyzer, RecordInspector records) {
        // Compatibility checking pairs the CompatibilityAnalyzer with the RecordInspector;
        // publishing below receives the same two plus the validator.
        return new CheckCompatibilityService(access, analyzer, records);
    }

    @Bean
    public PublishApplicationUseCase publishApplicationUseCase(ApplicationAccess access, SchemaValidator validator, CompatibilityAnalyzer analyzer, RecordInspector records, UnitOfWork unitOfWork) {
        // Publishing takes the widest set: validator, analyzer, record inspector and the unit of
        // work. The unit of work wraps a TransactionTemplate over the single SQLite connection.
        return new PublishApplicationService(access, validator, analyzer, records, unitOfWork);
    }
}
