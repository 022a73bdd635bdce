/*
 * Returns an owned application, the schema for the requested stage, and a text rendering of that
 * schema. The draft stage reads the editable draft. The published stage reads the published
 * schema, or an empty schema when nothing has been published. Nothing is written, not even the
 * application's touched time.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.DescribeApplicationQuery;
import com.prilalix.application.command.SchemaStage;
import com.prilalix.application.port.in.DescribeApplicationUseCase;
import com.prilalix.application.render.SchemaTextRenderer;
import com.prilalix.application.result.DescribeApplicationResult;

/** Reads an application and its schema, from either the draft or the published version. */
public class DescribeApplicationService implements DescribeApplicationUseCase {

  private final ApplicationAccess access;
  private final SchemaTextRenderer renderer;

  public DescribeApplicationService(ApplicationAccess access, SchemaTextRenderer renderer) {
    this.access = access;
    this.renderer = renderer;
  }

  @Override
  public DescribeApplicationResult describeApplication(DescribeApplicationQuery query) {
    // Ownership is checked before either schema is read.
    Application application = access.require(query.ownerId(), query.applicationId());

    // Without a published schema, the published stage is described as an empty schema.
    SchemaDefinition schema =
        query.stage() == SchemaStage.PUBLISHED
            ? access
                .schemas()
                .loadPublished(application.id())
                .orElseGet(() -> SchemaDefinition.empty(application.id()))
            : access.draftOf(application.id());

    // The stage's enum constant name is passed to the renderer as a label, along with the caller's
    // choice of whether to include inactive elements.
    String text =
        renderer.render(application, schema, query.stage().name(), query.includeInactive());

    // The result carries both the schema object and its rendered text, so callers can use either
    // one.
    return new DescribeApplicationResult(application, query.stage(), schema, text);
  }
}
