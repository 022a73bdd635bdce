package com.prilalix;

import com.quanebex.metamodel.model.ElementRef;
import com.quanebex.metamodel.model.EntityDefinition;
import com.quanebex.metamodel.model.EnumDefinition;
import com.quanebex.metamodel.model.EnumValue;
import com.quanebex.metamodel.model.FieldDefinition;
import com.quanebex.metamodel.model.RelationDefinition;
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

import java.util.List;

/** Short builders of domain schemas for the rule tests; ids double as names' anchors. */
public final class Model {

    private Model() {
    }

    public static FieldDefinition field(String id, FieldType type) {
        return FieldDefinition.create(FieldId.of(id), id.substring(id.indexOf('_') + 1), null, type,
                false, false, null, null, null, null, null);
    }

    public static FieldDefinition enumField(String id, String enumId) {
        return FieldDefinition.create(FieldId.of(id), id.substring(id.indexOf('_') + 1), null, FieldType.ENUM,
                false, false, null, null, null, null, EnumId.of(enumId));
    }

    public static EntityDefinition entity(String id, FieldDefinition... fields) {
        return new EntityDefinition(EntityId.of(id), id.substring(id.indexOf('_') + 1), null, true, true,
                List.of(fields));
    }

    public static EnumValue value(String id, String code) {
        return EnumValue.create(EnumValueId.of(id), code, null, 0);
    }

    public static EnumDefinition enumeration(String id, EnumValue... values) {
        return new EnumDefinition(EnumId.of(id), id.substring(id.indexOf('_') + 1), null, true, List.of(values));
    }

    public static RelationDefinition relation(String id, String source, String target, RelationType type) {
        return RelationDefinition.create(RelationId.of(id), id.substring(id.indexOf('_') + 1),
                EntityId.of(source), EntityId.of(target), type, false);
    }

    public static RuleDefinition rule(String id, String entity, RulePredicate... predicates) {
        return RuleDefinition.of(RuleId.of(id), id.substring(id.indexOf('_') + 1), EntityId.of(entity),
                Quantifier.NONE, null, List.of(predicates), null, null);
    }

    public static RulePredicate equal(String candidate, String target) {
        return RulePredicate.equal(ref(candidate), ref(target));
    }

    /** {@code "fld_x"} or {@code "rel_y.fld_x"}. */
    public static ElementRef ref(String raw) {
        int dot = raw.indexOf('.');
        return dot < 0 ? ElementRef.of(raw) : ElementRef.through(raw.substring(0, dot), raw.substring(dot + 1));
    }

    public static SchemaDefinition schema(List<EntityDefinition> entities, List<EnumDefinition> enums,
                                          List<RelationDefinition> relations, List<RuleDefinition> rules) {
        return new SchemaDefinition(ApplicationId.of("app_test"), null, entities, enums, relations, rules);
    }
}
