/*
 * Returns an enum value together with the ids of the application and the enum it belongs to.
 */
package com.prilalix.application.result;

import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EnumId;

public record EnumValueResult(
        ApplicationId applicationId,
        EnumId enumId,
        EnumValue value) {
}
