package com.prilalix.application.usecase;

import static com.prilalix.Model.entity;
import static com.prilalix.Model.enumField;
import static com.prilalix.Model.enumeration;
import static com.prilalix.Model.equal;
import static com.prilalix.Model.field;
import static com.prilalix.Model.rule;
import static com.prilalix.Model.schema;
import static com.prilalix.Model.value;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.RuleCondition;
import com.quanebex.metamodel.model.SchemaDefinition;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.FieldType;
import com.quanebex.metamodel.valueobject.SchemaRevision;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** DraftComparison and RuleConditions, the two rules the draft services share. */
class DraftRulesTest {

    private static final EntityId BOOKING = EntityId.of("ent_booking");

    private static final SchemaDefinition SCHEMA = schema(
            List.of(entity("ent_booking", enumField("fld_status", "enum_st"), field("fld_note", FieldType.STRING),
                    enumField("fld_old", "enum_st").deactivate(), enumField("fld_lost", "enum_gone"))),
            List.of(enumeration("enum_st", value("enumval_on", "ATIVO"), value("enumval_off", "CANCELADO"),
                    value("enumval_past", "ANTIGO").deactivate())),
            List.of(), List.of());

    private static RuleCondition on(String element, String value) {
        return RuleConditions.resolve(SCHEMA, BOOKING, new RuleCondition(element, RuleCondition.Operator.NOT_EQUALS, value));
    }

    @Test
    void onlyContentCountsAsAChangeToPublish() {
        SchemaDefinition empty = schema(List.of(), List.of(), List.of(), List.of());
        assertThat(DraftComparison.hasChanges(empty, Optional.empty())).isFalse();
        assertThat(DraftComparison.hasChanges(SCHEMA, Optional.empty())).isTrue();
        assertThat(DraftComparison.hasChanges(SCHEMA.withRevision(SchemaRevision.of(4)), Optional.of(SCHEMA))).isFalse();

        SchemaDefinition withRule = SCHEMA.addRule(rule("rule_r", "ent_booking", equal("fld_note", "fld_note")));
        assertThat(DraftComparison.hasChanges(withRule, Optional.of(SCHEMA))).isTrue();
        assertThat(DraftComparison.hasChanges(withRule, Optional.of(withRule.replaceRule(
                withRule.rules().getFirst().withMessage("outra"))))).isTrue();
    }

    @Test
    void anEnumConditionIsStoredAsTheValueId() {
        assertThat(on("fld_status", "cancelado"))
                .isEqualTo(new RuleCondition("fld_status", RuleCondition.Operator.NOT_EQUALS, "enumval_off"));
        assertThat(on("fld_status", "enumval_on").value()).isEqualTo("enumval_on");
        assertThat(on("fld_status", "antigo").value()).isEqualTo("enumval_past");
        assertThat(on("fld_note", "cancelado").value()).isEqualTo("cancelado");
        assertThat(on("fld_old", "cancelado").value()).isEqualTo("cancelado");
        assertThat(RuleConditions.resolve(SCHEMA, BOOKING, null)).isNull();

        assertThatThrownBy(() -> on("fld_status", "PAGO")).isInstanceOfSatisfying(DomainException.class, e -> {
            assertThat(e.code()).isEqualTo(ErrorCode.INVALID_VALIDATION_RULE);
            assertThat(e.details()).isEqualTo(Map.of("accepted", List.of("ATIVO", "CANCELADO")));
        });
        assertThatThrownBy(() -> on("fld_lost", "x")).isInstanceOfSatisfying(DomainException.class,
                e -> assertThat(e.code()).isEqualTo(ErrorCode.ENUM_NOT_FOUND));
    }
}
