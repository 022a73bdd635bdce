/*
 * Pairs an enum definition with the id of the application that owns it.
 */
package com.prilalix.application.result;

import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.valueobject.ApplicationId;

public record EnumResult(ApplicationId applicationId, EnumDefinition enumDefinition) {

}
