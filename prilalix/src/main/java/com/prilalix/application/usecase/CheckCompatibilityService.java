/*
 * Compares an owned application's draft schema with its published schema, without saving anything.
 * The draft comes through ApplicationAccess and the published schema straight from the schema
 * repository. Both go to CompatibilityAnalyzer together with the RecordInspector, so the analysis
 * can take stored records into account.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.CheckCompatibilityQuery;
import com.prilalix.application.port.in.CheckCompatibilityUseCase;
import com.prilalix.application.port.out.RecordInspector;
import com.prilalix.application.result.CompatibilityResult;
import com.prilalix.domain.service.CompatibilityAnalyzer;

import java.util.Optional;

/**
 * Analyzes the draft against the published schema, and reports whether nothing has been published
 * yet.
 */
public class CheckCompatibilityService implements CheckCompatibilityUseCase {

  private final ApplicationAccess access;
  private final CompatibilityAnalyzer analyzer;
  private final RecordInspector records;

  public CheckCompatibilityService(
      ApplicationAccess access, CompatibilityAnalyzer analyzer, RecordInspector records) {
    this.access = access;
    this.analyzer = analyzer;
    this.records = records;
  }

  @Override
  public CompatibilityResult checkCompatibility(CheckCompatibilityQuery query) {
    Application application = access.require(query.ownerId(), query.applicationId());
    SchemaDefinition draft = access.draftOf(application.id());
    // This is empty when nothing has been published yet. It is read before the analysis so the
    // result can flag that case.
    Optional<SchemaDefinition> published = access.schemas().loadPublished(application.id());

    // With no published schema, the analyzer gets null in its place, and the second result
    // argument is true exactly in that case.
    return new CompatibilityResult(
        application.id(),
        published.isEmpty(),
        analyzer.analyze(published.orElse(null), draft, records));
  }
}
