/*
 * Applies a partial update to one field of an entity in an Application's Draft. The owning entity
 * comes from the command or is found from the field id. Name and description are kept when null,
 * type and enumId are checked together, and the six constraints are merged with the unset markers.
 * The active flag is applied last, before the Draft is saved with the field replaced in its
 * entity.
 */
package com.prilalix.application.usecase;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.Application;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.prilalix.application.command.UpdateFieldCommand;
import com.prilalix.application.port.in.UpdateFieldUseCase;
import com.prilalix.application.result.FieldResult;

import java.math.BigDecimal;
import java.util.Map;

/** Updates a field in the Draft and returns the updated field. */
public class UpdateFieldService implements UpdateFieldUseCase {

    private final ApplicationAccess access;

    public UpdateFieldService(ApplicationAccess access) {
        this.access = access;
    }

    @Override
    public FieldResult updateField(UpdateFieldCommand command) {
        Application application = access.require(command.ownerId(), command.applicationId());
        SchemaDefinition draft = access.draftOf(application.id());

        // Resolve the entity: by id when given, otherwise by finding whichever one owns the field.
        EntityDefinition entity = command.entityId() != null
                ? draft.requireEntity(command.entityId())
                : draft.findEntityOfField(command.fieldId())
                .orElseThrow(() -> DomainException.notFound(ErrorCode.FIELD_NOT_FOUND,
                        "Field", command.fieldId().value()));
        FieldDefinition field = entity.requireField(command.fieldId());

        if (command.name() != null) {
            field = field.rename(command.name());
        }
        if (command.description() != null) {
            field = field.describedAs(command.description());
        }

        // Retype as a whole: an ENUM field must reference an enum that exists in this application.
        if (command.type() != null || command.enumId() != null) {
            // A part that is not sent is taken from the current field, so sending only enumId
            // keeps the type and sending only type keeps the enumId. For example, a TEXT field
            // with no enumId that receives type ENUM but no enumId fails with
            // INVALID_VALIDATION_RULE.
            FieldType type = command.type() == null ? field.type() : command.type();
            EnumId enumId = command.enumId() == null ? field.enumId() : command.enumId();

            if (type == FieldType.ENUM) {
                if (enumId == null) {
                    throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE,
                            "a field of type ENUM requires an enumId");
                }
                // The enum is checked against the Draft, so an enum that exists only in the Draft
                // is accepted.
                if (draft.findEnum(enumId).isEmpty()) {
                    throw new DomainException(ErrorCode.ENUM_NOT_FOUND,
                            "Enum not found in this application: " + enumId.value(),
                            Map.of("enumId", enumId.value()));
                }
            }
            field = field.retyped(type, enumId);
        }

        // A constraint that was not sent keeps its current value; one marked to unset is cleared.
        field = field.withConstraints(
                command.required() == null ? field.required() : command.required(),
                command.unique() == null ? field.unique() : command.unique(),
                resolve(command.minLength(), field.minLength(), command.shouldUnset("minLength")),
                resolve(command.maxLength(), field.maxLength(), command.shouldUnset("maxLength")),
                resolve(command.min(), field.min(), command.shouldUnset("min")),
                resolve(command.max(), field.max(), command.shouldUnset("max")));

        if (command.active() != null) {
            field = command.active() ? field.activate() : field.deactivate();
        }

        access.saveDraft(application, draft.replaceEntity(entity.replaceField(field)));
        return new FieldResult(application.id(), entity.id(), field);
    }

    /** Explicit null keeps, an explicit clear removes, anything else replaces. */
    private Integer resolve(Integer incoming, Integer current, boolean unset) {
        // Unset wins over an incoming value: minLength 5 sent together with an unset marker yields
        // null. With no marker and nothing sent, a current value of 100 stays 100.
        if (unset) {
            return null;
        }
        return incoming == null ? current : incoming;
    }

    /**
     * Same precedence as the Integer overload, applied to the min and max bounds.
     */
    private BigDecimal resolve(BigDecimal incoming, BigDecimal current, boolean unset) {
        if (unset) {
            return null;
        }
        return incoming == null ? current : incoming;
    }
}
