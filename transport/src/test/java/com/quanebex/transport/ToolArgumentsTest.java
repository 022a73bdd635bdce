/*
 * Checks how ToolArguments reads a JSON argument object against a set of allowed names. It covers
 * rejecting unknown names, trimming strings, converting typed values and lists of objects, and
 * reporting bad input as DomainException. The args helper parses the JSON and builds the instance.
 * failure runs a call and returns the exception it throws, failing the test when nothing is
 * thrown.
 */
package com.quanebex.transport;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.valueobject.FieldType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ToolArgumentsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static ToolArguments args(String json, String... allowed) {
        try {
            // A null text gives a null node, so the case of no arguments at all can be tested.
            JsonNode node = json == null ? null : JSON.readTree(json);
            return new ToolArguments(node, Set.of(allowed));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DomainException failure(Runnable call) {
        try {
            call.run();
        } catch (DomainException e) {
            return e;
        }
        // Reached only when the call returned normally; other exception types propagate and fail
        // the test on their own.
        throw new AssertionError("expected a DomainException");
    }

    @Test
    void unknownNamesAreRejectedTogetherAndAnEmptySetAcceptsAnything() {
        // Both x and y are expected in input order, so every unknown name is collected before the
        // exception is thrown.
        DomainException e = failure(() -> args("{\"a\":1,\"x\":2,\"y\":3}", "a", "b"));
        assertThat(e.code()).isEqualTo(ErrorCode.INVALID_ARGUMENT);
        assertThat(e.details().get("unknownArguments")).isEqualTo(List.of("x", "y"));

        // With no allowed names there is no restriction at all.
        assertThat(args("{\"anything\":1}").has("anything")).isTrue();
        assertThat(args(null, "a").optionalString("a")).isNull();
    }

    @Test
    void stringsAreTrimmedAndBlankOrNullCountsAsMissing() {
        // Expected: a trims to x, blank b reads as absent, JSON null c is hidden from has but seen
        // by hasKey, and number d is a type error rather than converted.
        ToolArguments arguments = args("{\"a\":\"  x \",\"b\":\"   \",\"c\":null,\"d\":5}", "a", "b", "c", "d");
        assertThat(arguments.requireString("a")).isEqualTo("x");
        assertThat(arguments.optionalString("b")).isNull();
        assertThat(arguments.has("c")).isFalse();
        assertThat(arguments.hasKey("c")).isTrue();
        assertThat(failure(() -> arguments.requireString("b")).getMessage()).contains("'b' is required");
        assertThat(failure(() -> arguments.optionalString("d")).getMessage()).contains("must be a string");
    }

    @Test
    void typedValuesRejectTheWrongJsonType() {
        // 3000000000 exceeds the int maximum of 2147483647, so it is rejected like the quoted 5.
        // dec is a string, yet it is accepted as a decimal after trimming.
        ToolArguments arguments = args(
                "{\"flag\":\"true\",\"n\":\"5\",\"big\":3000000000,\"dec\":\" 12.50 \",\"bad\":\"x\",\"ok\":7}");
        assertThat(failure(() -> arguments.nullableBoolean("flag")).getMessage()).contains("true or false");
        assertThat(failure(() -> arguments.nullableInteger("n")).getMessage()).contains("integer");
        assertThat(failure(() -> arguments.nullableInteger("big")).getMessage()).contains("integer");
        assertThat(arguments.nullableInteger("ok")).isEqualTo(7);
        assertThat(arguments.nullableDecimal("dec")).isEqualByComparingTo(new BigDecimal("12.50"));
        assertThat(failure(() -> arguments.nullableDecimal("bad")).getMessage()).contains("number");
        assertThat(arguments.booleanOr("missing", true)).isTrue();
    }

    @Test
    void enumsAndIdsReportTheArgumentThatFailed() {
        ToolArguments arguments = args("{\"type\":\"string\",\"other\":\"colour\",\"id\":\"x\"}");
        assertThat(arguments.requireEnum("type", FieldType::from)).isEqualTo(FieldType.STRING);
        // When the parser rejects colour, the message quotes the raw value and the details name
        // only the argument.
        DomainException e = failure(() -> arguments.requireEnum("other", FieldType::from));
        assertThat(e.getMessage()).contains("'colour'");
        assertThat(e.details()).isEqualTo(Map.of("argument", "other"));
        // Any IllegalArgumentException from the id parser surfaces as a DomainException.
        assertThat(failure(() -> arguments.requireId("id", raw -> {
            throw new IllegalArgumentException("bad");
        })).getMessage()).contains("not a valid identifier");
    }

    @Test
    void nestedObjectsKeepOnlyAllowedKeysAndRejectOthers() {
        ToolArguments arguments = args("{\"items\":[{\"k\":\"a\",\"n\":12}],\"bad\":[{\"z\":1}],\"flat\":\"no\"}");
        // Allowed keys missing from an item are left out, and the number 12 comes back as the
        // string 12.
        assertThat(arguments.objectList("items", Set.of("k", "n", "absent")))
                .containsExactly(Map.of("k", "a", "n", "12"));
        // A key outside the allowed set is named in the message, a non-array fails with an array
        // message, and a missing list reads as empty.
        assertThat(failure(() -> arguments.objectList("bad", Set.of("k"))).getMessage()).contains("z");
        assertThat(failure(() -> arguments.objectList("flat", Set.of("k"))).getMessage()).contains("array");
        assertThat(arguments.stringList("missing")).isEmpty();
    }
}
