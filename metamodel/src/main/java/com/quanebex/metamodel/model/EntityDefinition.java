/*
 * Holds one entity's definition as an immutable record, so every change returns a new
 * EntityDefinition built through the validating constructor. Fields are looked up by FieldId or by
 * name ignoring case. Before building the new list, addField and replaceField reject any name that
 * another field already uses, ignoring case. Renames, description changes and the crudEnabled and
 * active flags reuse the same constructor, so each copy re-checks the name and normalizes the
 * description.
 */
package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.FieldId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Entity definition owning its fields. Invariant: field names are unique within the entity.
 */
public record EntityDefinition(
        EntityId id,
        String name,
        String description,
        boolean crudEnabled,
        boolean active,
        List<FieldDefinition> fields) {

    /**
     * The compact constructor also runs for every copy made by the update methods, so renaming to
     * an invalid identifier throws here.
     */
    public EntityDefinition {
        if (id == null) {
            throw DomainException.invalid("entity id is required");
        }
        name = Names.requireIdentifier(name, "entity name");
        description = Names.description(description);
        // A null list becomes empty. List.copyOf gives an unmodifiable copy, so callers cannot
        // change fields afterwards, and it rejects null elements.
        fields = List.copyOf(fields == null ? List.of() : fields);
    }

    /** Creates an entity with no fields (fields are added afterwards via {@link #addField}). */
    public static EntityDefinition create(EntityId id, String name, String description, boolean crudEnabled) {
        // New entities start active and have no fields.
        return new EntityDefinition(id, name, description, crudEnabled, true, List.of());
    }

    public Optional<FieldDefinition> findField(FieldId fieldId) {
        // Linear scan that returns the first field with an equal FieldId, or empty.
        return fields.stream().filter(f -> f.id().equals(fieldId)).findFirst();
    }

    public FieldDefinition requireField(FieldId fieldId) {
        return findField(fieldId)
                .orElseThrow(() -> DomainException.notFound(ErrorCode.FIELD_NOT_FOUND, "Field", fieldId.value()));
    }

    public Optional<FieldDefinition> findFieldByName(String fieldName) {
        // Compares names with Names.sameName, so 'Email' finds a field named 'email'. A null name
        // matches nothing.
        return fields.stream().filter(f -> Names.sameName(f.name(), fieldName)).findFirst();
    }

    public List<FieldDefinition> activeFields() {
        return fields.stream().filter(FieldDefinition::active).toList();
    }

    public EntityDefinition addField(FieldDefinition field) {
        // The check covers inactive fields too, so a deactivated field still reserves its name.
        findFieldByName(field.name()).ifPresent(existing -> {
            throw new DomainException(
                    ErrorCode.DUPLICATE_FIELD_NAME,
                    "entity '" + name + "' already has a field named '" + field.name() + "'",
                    Map.of("entity", name, "field", field.name(), "existingFieldId", existing.id().value()));
        });
        // The new field is appended at the end, and the constructor copies the list again into an
        // unmodifiable one.
        var updated = new ArrayList<>(fields);
        updated.add(field);
        return new EntityDefinition(id, name, description, crudEnabled, active, updated);
    }

    public EntityDefinition replaceField(FieldDefinition field) {
        // The clash check skips the field with the same id, so a field may keep its own name or
        // change only its case. This runs before the id lookup, so an unknown id whose name
        // clashes reports DUPLICATE_FIELD_NAME rather than FIELD_NOT_FOUND.
        fields.stream()
                .filter(f -> !f.id().equals(field.id()) && Names.sameName(f.name(), field.name()))
                .findFirst()
                .ifPresent(conflict -> {
                    throw new DomainException(
                            ErrorCode.DUPLICATE_FIELD_NAME,
                            "entity '" + name + "' already has a field named '" + field.name() + "'",
                            Map.of("entity", name, "field", field.name(),
                                    "existingFieldId", conflict.id().value()));
                });
        // The field is swapped in place, so order is kept. Example: replacing b with b' (same id)
        // in [a, b, c] gives [a, b', c].
        var updated = new ArrayList<FieldDefinition>(fields.size());
        boolean found = false;
        for (FieldDefinition current : fields) {
            if (current.id().equals(field.id())) {
                updated.add(field);
                found = true;
            } else {
                updated.add(current);
            }
        }
        // No field carried the given id, so the method throws instead of returning an unchanged
        // entity.
        if (!found) {
            throw DomainException.notFound(ErrorCode.FIELD_NOT_FOUND, "Field", field.id().value());
        }
        return new EntityDefinition(id, name, description, crudEnabled, active, updated);
    }

    public EntityDefinition rename(String newName) {
        // The new name goes through the constructor's identifier check. Uniqueness among entities
        // is not checked here.
        return new EntityDefinition(id, newName, description, crudEnabled, active, fields);
    }

    public EntityDefinition describedAs(String newDescription) {
        return new EntityDefinition(id, name, newDescription, crudEnabled, active, fields);
    }

    public EntityDefinition withCrudEnabled(boolean enabled) {
        return new EntityDefinition(id, name, description, enabled, active, fields);
    }

    /**
     * Deactivating leaves the fields untouched. activeFields still filters on each field's own
     * flag.
     */
    public EntityDefinition deactivate() {
        return new EntityDefinition(id, name, description, crudEnabled, false, fields);
    }

    public EntityDefinition activate() {
        return new EntityDefinition(id, name, description, crudEnabled, true, fields);
    }
}
