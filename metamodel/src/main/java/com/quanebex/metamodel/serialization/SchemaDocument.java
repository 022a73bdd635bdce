/*
 * Plain immutable records give the serialized shape of a schema: a revision number and four lists
 * of entities, enums, relations and rules, with fields nested under entities, values under enums
 * and predicates under rules. References between parts are plain id strings, and enumerated kinds
 * are stored by name.
 */
package com.quanebex.metamodel.serialization;

import java.util.List;

/**
 * The serializable document of a schema. It carries the data of the definition
 * itself, without the owner or the application identity.
 */
public record SchemaDocument(
    int revision,
    List<EntityDoc> entities,
    List<EnumDoc> enums,
    List<RelationDoc> relations,
    List<RuleDoc> rules) {

  public record EntityDoc(
      String id,
      String name,
      String description,
      boolean crudEnabled,
      boolean active,
      List<FieldDoc> fields) {}

  /**
   * min and max hold decimals as text. The mapper writes them with toPlainString and parses them
   * back with new BigDecimal, so no binary floating point touches them.
   */
  public record FieldDoc(
      String id,
      String name,
      String description,
      String type,
      boolean required,
      boolean unique,
      Integer minLength,
      Integer maxLength,
      String min,
      String max,
      String enumId,
      boolean active) {}

  public record EnumDoc(
      String id,
      String name,
      String description,
      boolean active,
      List<EnumValueDoc> values) {}

  public record EnumValueDoc(
      String id,
      String code,
      String label,
      boolean active,
      int position) {}

  public record RelationDoc(
      String id,
      String name,
      String sourceEntityId,
      String targetEntityId,
      String type,
      boolean required,
      boolean active) {}

  /**
   * Any non-null type makes the mapper ignore predicates and rebuild them from the legacy fields.
   * A null conditionElementId means no condition, whatever the operator and value hold.
   */
  public record RuleDoc(
      String id,
      String name,
      String entityId,
      String quantifier,
      String targetEntityId,
      List<PredicateDoc> predicates,
      String conditionElementId,
      String conditionOperator,
      String conditionValue,
      String message,
      boolean active,
      // Legacy fields. They are read as predicates and never written again.
      String type,
      List<String> elements,
      String startFieldId,
      String durationRelationId,
      String durationFieldId) {}

  /**
   * An end pair is optional: its relation id is read back only when the matching end element id is
   * non-null.
   */
  public record PredicateDoc(
      String kind,
      String candidateRelationId,
      String candidateElementId,
      String candidateEndRelationId,
      String candidateEndElementId,
      String targetRelationId,
      String targetElementId,
      String targetEndRelationId,
      String targetEndElementId) {}
}
