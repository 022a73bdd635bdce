/*
 * An immutable definition of a relation from a source entity to a target entity, with a type, a
 * required flag and an active flag. The constructor checks the name and rejects a missing id,
 * missing ends or a missing type. Each update returns a copy built through that constructor. No
 * method replaces the source or target, so both ends stay fixed for a given relation.
 */
package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.RelationId;
import com.quanebex.metamodel.valueobject.RelationType;

/**
 * A relation between a source and a target entity, identified by a stable {@link RelationId}.
 */
public record RelationDefinition(
        RelationId id,
        String name,
        EntityId sourceEntityId,
        EntityId targetEntityId,
        RelationType type,
        boolean required,
        boolean active) {

    /**
     * Only presence is checked here. The source and target may be the same entity, and whether
     * either entity exists is not checked.
     */
    public RelationDefinition {
        if (id == null) {
            throw DomainException.invalid("relation id is required");
        }
        name = Names.requireIdentifier(name, "relation name");
        if (sourceEntityId == null || targetEntityId == null) {
            throw new DomainException(ErrorCode.INVALID_RELATION,
                    "relation requires both sourceEntityId and targetEntityId");
        }
        if (type == null) {
            throw new DomainException(ErrorCode.INVALID_RELATION, "relation type is required");
        }
    }

    /** Creates an active relation. */
    public static RelationDefinition create(
            RelationId id,
            String name,
            EntityId sourceEntityId,
            EntityId targetEntityId,
            RelationType type,
            boolean required) {
        // create always sets active to true.
        return new RelationDefinition(id, name, sourceEntityId, targetEntityId, type, required, true);
    }

    public RelationDefinition rename(String newName) {
        // The new name is checked as an identifier by the constructor.
        return new RelationDefinition(id, newName, sourceEntityId, targetEntityId, type, required, active);
    }

    public RelationDefinition withRequired(boolean newRequired) {
        return new RelationDefinition(id, name, sourceEntityId, targetEntityId, type, newRequired, active);
    }

    public RelationDefinition withType(RelationType newType) {
        // A null newType throws INVALID_RELATION through the constructor.
        return new RelationDefinition(id, name, sourceEntityId, targetEntityId, newType, required, active);
    }

    public RelationDefinition deactivate() {
        return new RelationDefinition(id, name, sourceEntityId, targetEntityId, type, required, false);
    }

    public RelationDefinition activate() {
        return new RelationDefinition(id, name, sourceEntityId, targetEntityId, type, required, true);
    }
}
