/*
 * Carries an update to one entity field, located by four identifiers, with nullable replacement
 * attributes and a list of attribute names to unset.
 */
package com.prilalix.application.command;

import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.FieldId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.metamodel.valueobject.OwnerId;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public record UpdateFieldCommand(
        OwnerId ownerId,
        ApplicationId applicationId,
        EntityId entityId,
        FieldId fieldId,
        String name,
        String description,
        FieldType type,
        EnumId enumId,
        Boolean required,
        Boolean unique,
        Integer minLength,
        Integer maxLength,
        BigDecimal min,
        BigDecimal max,
        Boolean active,
        List<String> unset) {

    public UpdateFieldCommand {
        // A null list becomes empty, and the copy is unmodifiable and rejects null elements.
        unset = List.copyOf(unset == null ? List.of() : unset);
    }

    public boolean shouldUnset(String attribute) {
        // Each entry is trimmed and lower-cased but the argument is only lower-cased, so entry "
        // MinLength" matches "minLength" while argument " min" matches nothing; on an empty list
        // the lambda never runs.
        return unset.stream().anyMatch(a -> a.trim().toLowerCase(Locale.ROOT).equals(attribute.toLowerCase(Locale.ROOT)));
    }
}
