package com.quanebex.metamodel.model;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.Quantifier;
import com.quanebex.metamodel.valueobject.RuleId;

import java.util.ArrayList;
import java.util.List;

/**
 * A validation rule of one entity: records of {@link #entityId} are compared
 * against records of {@link #targetEntityId} through {@link #predicates}, with
 * {@link #quantifier} telling how many matches are allowed and {@link #message}
 * as the optional error text.
 *
 * <p>The {@link #condition} is optional and refers to one element of the rule's
 * entity.
 */
public record RuleDefinition(
        RuleId id,
        String name,
        EntityId entityId,
        Quantifier quantifier,
        EntityId targetEntityId,
        List<RulePredicate> predicates,
        RuleCondition condition,
        String message,
        boolean active) {

    /**
     * Normalizes before validating. A null quantifier, target or predicate list and a blank
     * message get defaults, so the emptiness check below also catches a null predicate list.
     */
    public RuleDefinition {
        if (id == null) {
            throw DomainException.invalid("rule id is required");
        }
        name = Names.requireIdentifier(name, "rule name");
        if (entityId == null) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE, "a regra precisa de uma entidade");
        }
        quantifier = quantifier == null ? Quantifier.NONE : quantifier;
        // A missing target makes the rule compare its entity with itself, which is what
        // looksAtItsOwnEntity then reports.
        targetEntityId = targetEntityId == null ? entityId : targetEntityId;
        // The copy detaches the rule from the caller's list; List.copyOf throws on a null element.
        predicates = List.copyOf(predicates == null ? List.of() : predicates);
        // Blank text is stored as null, so withMessage("  ") clears the message.
        message = (message == null || message.isBlank()) ? null : message.trim();
        if (predicates.isEmpty()) {
            throw new DomainException(ErrorCode.INVALID_VALIDATION_RULE, "a regra precisa de ao menos um predicado");
        }
    }

    public static RuleDefinition of(
            RuleId id,
            String name,
            EntityId entityId,
            Quantifier quantifier,
            EntityId targetEntityId,
            List<RulePredicate> predicates,
            RuleCondition condition,
            String message) {
        // Rules built here always start active.
        return new RuleDefinition(id, name, entityId, quantifier, targetEntityId, predicates, condition, message, true);
    }

    /** Whether the rule compares records of its own entity. */
    public boolean looksAtItsOwnEntity() {
        return targetEntityId.equals(entityId);
    }

    /** Every element this rule points at on the entity under validation. */
    public List<ElementRef> candidateReferences() {
        List<ElementRef> refs = new ArrayList<>();
        // Duplicates are kept. The order is each predicate's candidate, then its end if present,
        // then the condition.
        for (RulePredicate predicate : predicates) {
            refs.add(predicate.candidate());
            if (predicate.candidateEnd() != null) {
                refs.add(predicate.candidateEnd());
            }
        }
        if (condition != null) {
            refs.add(ElementRef.of(condition.elementId()));
        }
        return refs;
    }

    /** Every element this rule points at on the compared entity. */
    public List<ElementRef> targetReferences() {
        List<ElementRef> refs = new ArrayList<>();
        for (RulePredicate predicate : predicates) {
            refs.add(predicate.target());
            if (predicate.targetEnd() != null) {
                refs.add(predicate.targetEnd());
            }
        }
        // The condition names an element of the rule's own entity, so it belongs on the target
        // side only when both sides are that entity.
        if (condition != null && looksAtItsOwnEntity()) {
            refs.add(ElementRef.of(condition.elementId()));
        }
        return refs;
    }

    public RuleDefinition rename(String newName) {
        // This goes through the constructor, so the new name is checked again.
        return new RuleDefinition(id, newName, entityId, quantifier, targetEntityId, predicates, condition, message, active);
    }

    public RuleDefinition withCondition(RuleCondition newCondition) {
        return new RuleDefinition(
                id, name, entityId, quantifier, targetEntityId, predicates, newCondition, message, active);
    }

    public RuleDefinition withMessage(String newMessage) {
        return new RuleDefinition(id, name, entityId, quantifier, targetEntityId, predicates, condition, newMessage, active);
    }

    public RuleDefinition deactivate() {
        return new RuleDefinition(
                id, name, entityId, quantifier, targetEntityId, predicates, condition, message, false);
    }

    public RuleDefinition activate() {
        return new RuleDefinition(id, name, entityId, quantifier, targetEntityId, predicates, condition, message, true);
    }
}
