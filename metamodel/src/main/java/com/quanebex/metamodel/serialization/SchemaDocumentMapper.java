package com.quanebex.metamodel.serialization;

import com.quanebex.metamodel.model.ElementRef;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.RelationDefinition;
import com.quanebex.metamodel.model.RuleCondition;
import com.quanebex.metamodel.model.RuleDefinition;
import com.quanebex.metamodel.model.RulePredicate;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.ApplicationId;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.EnumId;
import com.quanebex.metamodel.valueobject.EnumValueId;
import com.quanebex.metamodel.valueobject.FieldId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.metamodel.valueobject.Quantifier;
import com.quanebex.metamodel.valueobject.RelationId;
import com.quanebex.metamodel.valueobject.RelationType;
import com.quanebex.metamodel.valueobject.RuleId;
import com.quanebex.metamodel.valueobject.SchemaRevision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Conversion between {@link SchemaDocument} and the domain model. */
public final class SchemaDocumentMapper {

  /**
   * Only static methods are offered; the private constructor prevents instances.
   */
  private SchemaDocumentMapper() {}

  // --- Domain to document -----------------------------------------------

  public static SchemaDocument toDocument(SchemaDefinition schema) {
    return new SchemaDocument(
        schema.revision().value(),
        schema.entities().stream().map(SchemaDocumentMapper::toDocument).toList(),
        schema.enums().stream().map(SchemaDocumentMapper::toDocument).toList(),
        schema.relations().stream().map(SchemaDocumentMapper::toDocument).toList(),
        schema.rules().stream().map(SchemaDocumentMapper::toDocument).toList());
  }

  public static SchemaDefinition toDomain(ApplicationId applicationId, SchemaDocument document) {
    // Each list that is missing from the document is read as empty rather than failing, so a
    // document with no rules gives a schema with an empty rule list.
    return new SchemaDefinition(
        applicationId,
        SchemaRevision.of(document.revision()),
        nullSafe(document.entities()).stream().map(SchemaDocumentMapper::toDomain).toList(),
        nullSafe(document.enums()).stream().map(SchemaDocumentMapper::toDomain).toList(),
        nullSafe(document.relations()).stream().map(SchemaDocumentMapper::toDomain).toList(),
        nullSafe(document.rules()).stream().map(SchemaDocumentMapper::toDomain).toList());
  }

  // --- Entities ---------------------------------------------------------

  private static SchemaDocument.EntityDoc toDocument(EntityDefinition entity) {
    return new SchemaDocument.EntityDoc(
        entity.id().value(),
        entity.name(),
        entity.description(),
        entity.crudEnabled(),
        entity.active(),
        entity.fields().stream().map(SchemaDocumentMapper::toDocument).toList());
  }

  private static EntityDefinition toDomain(SchemaDocument.EntityDoc doc) {
    return new EntityDefinition(
        EntityId.of(doc.id()),
        doc.name(),
        doc.description(),
        doc.crudEnabled(),
        doc.active(),
        nullSafe(doc.fields()).stream().map(SchemaDocumentMapper::toDomain).toList());
  }

  // --- Fields -----------------------------------------------------------

  private static SchemaDocument.FieldDoc toDocument(FieldDefinition field) {
    return new SchemaDocument.FieldDoc(
        field.id().value(),
        field.name(),
        field.description(),
        field.type().name(),
        field.required(),
        field.unique(),
        field.minLength(),
        field.maxLength(),
        field.min() == null ? null : field.min().toPlainString(),
        field.max() == null ? null : field.max().toPlainString(),
        field.enumId() == null ? null : field.enumId().value(),
        field.active());
  }

  private static FieldDefinition toDomain(SchemaDocument.FieldDoc doc) {
    return new FieldDefinition(
        FieldId.of(doc.id()),
        doc.name(),
        doc.description(),
        FieldType.from(doc.type()),
        doc.required(),
        doc.unique(),
        doc.minLength(),
        doc.maxLength(),
        doc.min() == null ? null : new BigDecimal(doc.min()),
        doc.max() == null ? null : new BigDecimal(doc.max()),
        doc.enumId() == null ? null : EnumId.of(doc.enumId()),
        doc.active());
  }

  // --- Enums ------------------------------------------------------------

  private static SchemaDocument.EnumDoc toDocument(EnumDefinition enumDefinition) {
    return new SchemaDocument.EnumDoc(
        enumDefinition.id().value(),
        enumDefinition.name(),
        enumDefinition.description(),
        enumDefinition.active(),
        enumDefinition.values().stream().map(SchemaDocumentMapper::toDocument).toList());
  }

  private static EnumDefinition toDomain(SchemaDocument.EnumDoc doc) {
    return new EnumDefinition(
        EnumId.of(doc.id()),
        doc.name(),
        doc.description(),
        doc.active(),
        nullSafe(doc.values()).stream().map(SchemaDocumentMapper::toDomain).toList());
  }

  private static SchemaDocument.EnumValueDoc toDocument(EnumValue value) {
    return new SchemaDocument.EnumValueDoc(
        value.id().value(), value.code(), value.label(), value.active(), value.position());
  }

  private static EnumValue toDomain(SchemaDocument.EnumValueDoc doc) {
    return new EnumValue(
        EnumValueId.of(doc.id()), doc.code(), doc.label(), doc.active(), doc.position());
  }

  // --- Relations --------------------------------------------------------

  private static SchemaDocument.RelationDoc toDocument(RelationDefinition relation) {
    return new SchemaDocument.RelationDoc(
        relation.id().value(),
        relation.name(),
        relation.sourceEntityId().value(),
        relation.targetEntityId().value(),
        relation.type().name(),
        relation.required(),
        relation.active());
  }

  private static RelationDefinition toDomain(SchemaDocument.RelationDoc doc) {
    return new RelationDefinition(
        RelationId.of(doc.id()),
        doc.name(),
        EntityId.of(doc.sourceEntityId()),
        EntityId.of(doc.targetEntityId()),
        RelationType.from(doc.type()),
        doc.required(),
        doc.active());
  }

  // --- Rules ------------------------------------------------------------

  private static SchemaDocument.RuleDoc toDocument(RuleDefinition rule) {
    RuleCondition condition = rule.condition();
    return new SchemaDocument.RuleDoc(
        rule.id().value(),
        rule.name(),
        rule.entityId().value(),
        rule.quantifier().name(),
        rule.targetEntityId().value(),
        rule.predicates().stream().map(SchemaDocumentMapper::toDocument).toList(),
        condition == null ? null : condition.elementId(),
        condition == null ? null : condition.operator().name(),
        condition == null ? null : condition.value(),
        rule.message(),
        rule.active(),
        // Legacy fields are left blank: they are never written.
        null, null, null, null, null);
  }

  private static SchemaDocument.PredicateDoc toDocument(RulePredicate predicate) {
    // A missing end reference is written as null in both its relation slot and its element slot.
    return new SchemaDocument.PredicateDoc(
        predicate.kind().name(),
        predicate.candidate().relationId(),
        predicate.candidate().elementId(),
        predicate.candidateEnd() == null ? null : predicate.candidateEnd().relationId(),
        predicate.candidateEnd() == null ? null : predicate.candidateEnd().elementId(),
        predicate.target().relationId(),
        predicate.target().elementId(),
        predicate.targetEnd() == null ? null : predicate.targetEnd().relationId(),
        predicate.targetEnd() == null ? null : predicate.targetEnd().elementId());
  }

  private static RuleDefinition toDomain(SchemaDocument.RuleDoc doc) {
    // Only the element id decides whether a condition exists. When it is null, the operator and
    // value are ignored. When it is set, the stored operator string goes to Operator.from as it
    // stands.
    RuleCondition condition =
        doc.conditionElementId() == null
            ? null
            : new RuleCondition(
                doc.conditionElementId(),
                RuleCondition.Operator.from(doc.conditionOperator()),
                doc.conditionValue());

    // Any non-null type takes the legacy path, even when a predicates list is also present; that
    // list is then ignored.
    List<RulePredicate> predicates =
        doc.type() != null
            // A rule in the legacy form becomes its equivalent predicates.
            ? fromLegacy(doc)
            : nullSafe(doc.predicates()).stream().map(SchemaDocumentMapper::toDomain).toList();

    // A missing target entity id is read as a null target instead of failing in EntityId.of.
    return new RuleDefinition(
        RuleId.of(doc.id()),
        doc.name(),
        EntityId.of(doc.entityId()),
        Quantifier.from(doc.quantifier()),
        doc.targetEntityId() == null ? null : EntityId.of(doc.targetEntityId()),
        predicates,
        condition,
        doc.message(),
        doc.active());
  }

  private static RulePredicate toDomain(SchemaDocument.PredicateDoc doc) {
    // An end reference is rebuilt only when its element id is present, so a relation id stored
    // without an element id is dropped.
    return new RulePredicate(
        RulePredicate.Kind.from(doc.kind()),
        new ElementRef(doc.candidateRelationId(), doc.candidateElementId()),
        doc.candidateEndElementId() == null
            ? null
            : new ElementRef(doc.candidateEndRelationId(), doc.candidateEndElementId()),
        new ElementRef(doc.targetRelationId(), doc.targetElementId()),
        doc.targetEndElementId() == null
            ? null
            : new ElementRef(doc.targetEndRelationId(), doc.targetEndElementId()));
  }

  /** Reads a rule in the legacy form as its equivalent predicates. */
  private static List<RulePredicate> fromLegacy(SchemaDocument.RuleDoc doc) {
    List<RulePredicate> predicates = new ArrayList<>();
    for (String elementId : nullSafe(doc.elements())) {
      // Each legacy element is matched with itself between the candidate and the target. For
      // elements a and b this gives equal(a, a), then equal(b, b), in the stored order.
      predicates.add(RulePredicate.equal(ElementRef.of(elementId), ElementRef.of(elementId)));
    }
    // Only the type NO_OVERLAP adds an interval predicate. Any other non-null type gives the
    // equality predicates alone, or none at all when there are no elements.
    if ("NO_OVERLAP".equals(doc.type())) {
      // The duration depends on durationFieldId alone. When it is null, no duration reference is
      // built, even if durationRelationId is set.
      ElementRef duration =
          doc.durationFieldId() == null
              ? null
              : new ElementRef(doc.durationRelationId(), doc.durationFieldId());
      ElementRef start = ElementRef.of(doc.startFieldId());
      // Both sides use the same start and duration. For start s with no duration and elements [a],
      // the result is equal(a, a) followed by intervalsIntersect(s, null, s, null).
      predicates.add(RulePredicate.intervalsIntersect(start, duration, start, duration));
    }
    return predicates;
  }

  /**
   * Returns the list unchanged when it is present and an empty immutable list when it is null.
   */
  private static <T> List<T> nullSafe(List<T> values) {
    return values == null ? List.of() : values;
  }
}
