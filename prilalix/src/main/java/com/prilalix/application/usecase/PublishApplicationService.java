/*
 * Turns an Application's Draft into its next Published revision. publishApplication loads the
 * Application, its Draft and the current Published definition, then runs three guards, and each of
 * them throws a DomainException on failure. Only after all three pass is the revision advanced.
 * The same revision-stamped schema is then written as both Published and Draft, together with the
 * updated Application, inside one UnitOfWork. Failures carry their issues or blocking changes as
 * ordered maps built by the describe overloads, and success returns a summary of the active
 * structure.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.SchemaRevision;
import com.prilalix.application.command.PublishApplicationCommand;
import com.prilalix.application.port.in.PublishApplicationUseCase;
import com.prilalix.application.port.out.RecordInspector;
import com.prilalix.application.port.out.UnitOfWork;
import com.prilalix.application.result.PublicationResult;
import com.prilalix.domain.service.CompatibilityAnalyzer;
import com.prilalix.domain.service.CompatibilityReport;
import com.prilalix.domain.service.SchemaChange;
import com.prilalix.domain.service.SchemaValidator;
import com.prilalix.domain.service.ValidationIssue;
import com.prilalix.domain.service.ValidationReport;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the Draft of an Application as its next schema revision.
 *
 * <p>Publication stops if there is nothing to publish, if the Draft is structurally invalid, or if
 * it is not compatible with the current Published definition, checked in that order.
 */
public class PublishApplicationService implements PublishApplicationUseCase {

    private static final Logger log = LoggerFactory.getLogger(PublishApplicationService.class);

    private final ApplicationAccess access;
    private final SchemaValidator validator;
    private final CompatibilityAnalyzer analyzer;
    private final RecordInspector records;
    private final UnitOfWork unitOfWork;

    public PublishApplicationService(ApplicationAccess access, SchemaValidator validator,
                                     CompatibilityAnalyzer analyzer, RecordInspector records,
                                     UnitOfWork unitOfWork) {
        this.access = access;
        this.validator = validator;
        this.analyzer = analyzer;
        this.records = records;
        this.unitOfWork = unitOfWork;
    }

    @Override
    public PublicationResult publishApplication(PublishApplicationCommand command) {
        Application application = access.require(command.ownerId(), command.applicationId());
        SchemaDefinition draft = access.draftOf(application.id());
        Optional<SchemaDefinition> published = access.schemas().loadPublished(application.id());

        // Because of this order, an unchanged Draft is reported as NOTHING_TO_PUBLISH even if it
        // would also fail validation, and the compatibility analysis only ever sees a structurally
        // valid Draft.
        assertSomethingToPublish(application, draft, published);
        assertStructurallyValid(application, draft);
        assertCompatible(application, draft, published);

        // The instant is taken once, so the Application's published time and the returned result
        // carry the same value.
        Instant now = access.clock().instant();
        SchemaRevision previous = application.schemaRevision();
        SchemaRevision next = previous.next();
        // The copy returned by withRevision is what gets both published and saved back as the
        // Draft, so the two start out from the same toPublish instance.
        SchemaDefinition toPublish = draft.withRevision(next);

        // One unit of work, so the published schema, the draft and the application
        // change together or not at all.
        Application updated = unitOfWork.execute(() -> {
            access.schemas().publish(application.id(), toPublish);
            access.schemas().saveDraft(toPublish);
            return access.applications().save(application.published(now));
        });

        // This is logged only after the unit of work returns, so nothing is logged if it throws.
        // These counts include inactive elements, unlike the summary in the result.
        log.info("published application={} revision={}->{} entities={} enums={} relations={}",
                application.id(), previous, next, toPublish.entities().size(),
                toPublish.enums().size(), toPublish.relations().size());

        return new PublicationResult(true, updated.id(), previous.value(), next.value(),
                now, summarise(toPublish));
    }

    private void assertSomethingToPublish(Application application, SchemaDefinition draft,
                                          Optional<SchemaDefinition> published) {
        // With no Published definition, any non-empty Draft counts as a change. Otherwise only a
        // difference in entities, enums, relations or rules counts, and the revision is not
        // compared.
        if (!DraftComparison.hasChanges(draft, published)) {
            log.info("publication skipped for application={}: draft matches published", application.id());
            throw new DomainException(ErrorCode.NOTHING_TO_PUBLISH,
                    "the Draft is identical to the Published definition; there is nothing to publish");
        }
    }

    private void assertStructurallyValid(Application application, SchemaDefinition draft) {
        ValidationReport report = validator.validate(draft);
        // Every structural error goes into the exception details under "errors", each as code,
        // path and message, so the caller sees all of them at once.
        if (!report.valid()) {
            log.warn("publication blocked for application={}: {} structural error(s)",
                    application.id(), report.errors().size());
            throw new DomainException(ErrorCode.SCHEMA_INVALID,
                    "the Draft has " + report.errors().size() + " structural error(s)",
                    Map.of("errors", report.errors().stream().map(this::describe).toList()));
        }
    }

    private void assertCompatible(Application application, SchemaDefinition draft,
                                  Optional<SchemaDefinition> published) {
        // When nothing has been published yet, null is passed as the Published side.
        CompatibilityReport report = analyzer.analyze(published.orElse(null), draft, records);
        if (report.compatible()) {
            return;
        }
        List<SchemaChange> blocking = report.blockingChanges();
        // Destructive changes take precedence. If any are present, the whole failure is
        // DESTRUCTIVE_CHANGE_NOT_ALLOWED even when other blocking changes are only incompatible,
        // and only the blocking changes are listed.
        ErrorCode code = report.hasDestructiveChanges()
                ? ErrorCode.DESTRUCTIVE_CHANGE_NOT_ALLOWED
                : ErrorCode.SCHEMA_INCOMPATIBLE;
        log.warn("publication blocked for application={}: {} blocking change(s), code={}",
                application.id(), blocking.size(), code);
        throw new DomainException(code,
                "the Draft cannot be published: " + blocking.size() + " blocking change(s)",
                Map.of("blockingChanges", blocking.stream().map(this::describe).toList()));
    }

    /**
     * A LinkedHashMap keeps the entries in insertion order: code, then path, then message.
     */
    private Map<String, Object> describe(ValidationIssue issue) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", issue.code());
        map.put("path", issue.path());
        map.put("message", issue.message());
        return map;
    }

    /**
     * Enum constants are reduced to their names. The "details" entry is added only when non-empty,
     * so it may be absent.
     */
    private Map<String, Object> describe(SchemaChange change) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("classification", change.classification().name());
        map.put("type", change.type().name());
        map.put("path", change.path());
        map.put("message", change.message());
        if (!change.details().isEmpty()) {
            map.put("details", change.details());
        }
        return map;
    }

    /**
     * Counts active elements only. Fields and crudEntities come from active entities, so a field
     * on an inactive entity is skipped; for example, active entities with 3 and 4 active fields
     * give fields = 7. Relations are filtered by their own active flag.
     */
    private PublicationResult.PublishedStructureSummary summarise(SchemaDefinition schema) {
        List<EntityDefinition> entities = schema.activeEntities();
        int fields = entities.stream().mapToInt(entity -> entity.activeFields().size()).sum();
        List<EnumDefinition> enums = schema.activeEnums();
        int enumValues = enums.stream().mapToInt(enumeration -> enumeration.activeValues().size()).sum();
        int relations = (int) schema.relations().stream().filter(RelationDefinition::active).count();
        int crudEntities = (int) entities.stream().filter(EntityDefinition::crudEnabled).count();
        return new PublicationResult.PublishedStructureSummary(
                entities.size(), fields, enums.size(), enumValues, relations, crudEntities);
    }
}
