/*
 * Bundles an application, the schema stage described, that schema and its rendered text.
 */
package com.prilalix.application.result;

import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.prilalix.application.command.SchemaStage;

public record DescribeApplicationResult(
        Application application,
        SchemaStage stage,
        SchemaDefinition schema,
        String text) {
}
