/*
 * Exposes three MCP tools for declarative rules and turns their loosely typed JSON arguments into
 * domain objects before calling the rule use cases. create_rule is the only handler that reads
 * predicates: predicatesOf walks the predicates array and uses reference to parse each element
 * reference. conditionOf builds the optional appliesWhen condition and is shared with update_rule.
 * Problems this class finds in predicate input are raised as DomainException with
 * INVALID_VALIDATION_RULE. Every handler resolves the owner id at invocation time and reads the
 * application id through one shared ApplicationIdArgument.
 */
package com.prilalix.adapter.in.mcp.tools;

import com.quanebex.metamodel.error.DomainException;
import com.quanebex.metamodel.error.ErrorCode;
import com.quanebex.metamodel.model.ElementRef;
import com.quanebex.metamodel.model.RuleCondition;
import com.quanebex.metamodel.model.RulePredicate;
import com.quanebex.metamodel.valueobject.EntityId;
import com.quanebex.metamodel.valueobject.Quantifier;
import com.quanebex.metamodel.valueobject.RuleId;
import com.quanebex.transport.McpTool;
import com.quanebex.transport.Schemas;
import com.quanebex.transport.SimpleTool;
import com.quanebex.transport.ToolArguments;
import com.quanebex.transport.ToolResult;
import com.prilalix.adapter.in.mcp.Payloads;
import com.prilalix.application.command.CreateRuleCommand;
import com.prilalix.application.command.DeactivateRuleCommand;
import com.prilalix.application.command.UpdateRuleCommand;
import com.prilalix.application.port.in.CreateRuleUseCase;
import com.prilalix.application.port.in.DeactivateRuleUseCase;
import com.prilalix.application.port.in.ListApplicationsUseCase;
import com.prilalix.application.port.in.UpdateRuleUseCase;
import com.prilalix.application.result.RuleResult;
import com.prilalix.infrastructure.security.CallerResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The one declarative form of rule: {@code NONE} or {@code AT_LEAST_ONE} over rows that
 * satisfy every predicate.
 */
public class RuleTools implements ToolProvider {

    private final CreateRuleUseCase createRule;
    private final UpdateRuleUseCase updateRule;
    private final DeactivateRuleUseCase deactivateRule;
    private final CallerResolver callers;
    /**
     * Built once in the constructor and used by all three handlers to read the application id,
     * where RelationTools calls requireId directly.
     */
    private final ApplicationIdArgument applicationId;

    // Keys a predicate object may carry.
    private static final Set<String> PREDICATE_KEYS = Set.of(
        "kind", "candidate", "candidateDuration", "target", "targetEnd");

    public RuleTools(CreateRuleUseCase createRule,
                     UpdateRuleUseCase updateRule,
                     DeactivateRuleUseCase deactivateRule,
                     ListApplicationsUseCase listApplications,
                     CallerResolver callers) {
        this.createRule = createRule;
        this.updateRule = updateRule;
        this.deactivateRule = deactivateRule;
        this.callers = callers;
        // listApplications is not kept as a field; its only use is building this argument reader.
        this.applicationId = new ApplicationIdArgument(listApplications, callers);
    }

    @Override
    public List<McpTool> tools() {
        return List.of(createTool(), updateTool(), deactivateTool());
    }

    /** A reference is an element id, or {@code rel_x.fld_y} to follow one relation. */
    private ElementRef reference(String raw, String what) {
        // Null or blank input is rejected before parsing, and the argument name leads the message,
        // e.g. "candidate precisa apontar para um elemento".
        if (raw == null || raw.isBlank()) {
            throw new DomainException(
                ErrorCode.INVALID_VALIDATION_RULE,
                what + " precisa apontar para um elemento");
        }
        String trimmed = raw.trim();
        // Only the first dot splits the text, after trimming. 'fld_data' becomes
        // ElementRef.of('fld_data'), ' rel_servico.fld_duracao ' becomes through('rel_servico',
        // 'fld_duracao'), and 'a.b.c' becomes through('a', 'b.c').
        int dot = trimmed.indexOf('.');
        return dot < 0
            ? ElementRef.of(trimmed)
            : ElementRef.through(
                trimmed.substring(0, dot), trimmed.substring(dot + 1));
    }

    private ElementRef optionalReference(Map<String, Object> predicate, String key) {
        // An absent key yields null, which is how candidateDuration and targetEnd stay optional. A
        // present value is stringified, so the number 30 becomes the reference '30', while an
        // empty string still fails in reference.
        Object raw = predicate.get(key);
        return raw == null ? null : reference(String.valueOf(raw), key);
    }

    private List<RulePredicate> predicatesOf(ToolArguments arguments) {
        // The allowed key set is handed to objectList along with the array name. The empty check
        // below guarantees that every rule reaches the use case with at least one predicate.
        List<Map<String, Object>> raw = arguments.objectList("predicates", PREDICATE_KEYS);
        if (raw.isEmpty()) {
            throw new DomainException(
                ErrorCode.INVALID_VALIDATION_RULE,
                "a regra precisa de ao menos um predicado");
        }
        List<RulePredicate> predicates = new ArrayList<>();
        for (Map<String, Object> item : raw) {
            RulePredicate.Kind kind;
            try {
                // A missing kind reaches Kind.from as the text 'null' through String.valueOf, not
                // as a null reference.
                kind = RulePredicate.Kind.from(String.valueOf(item.get("kind")));
            } catch (IllegalArgumentException unknown) {
                // An IllegalArgumentException from Kind.from becomes a DomainException that echoes
                // the rejected value and lists the accepted kinds. That list repeats the
                // enumeration in predicateSchema, so adding a kind means updating both.
                throw new DomainException(
                    ErrorCode.INVALID_VALIDATION_RULE,
                    "'" + item.get("kind") + "' não é um tipo de comparação",
                    Map.of("accepted", List.of(
                        "EQUAL", "INTERVALS_INTERSECT", "INTERVAL_WITHIN", "DAY_OF_WEEK_EQUAL")));
            }
            // Objects.toString with a null default keeps a missing candidate or target as null, so
            // reference rejects it by name instead of parsing the text 'null'. Within one item,
            // the candidate is checked before the target.
            predicates.add(new RulePredicate(
                kind,
                reference(Objects.toString(item.get("candidate"), null), "candidate"),
                optionalReference(item, "candidateDuration"),
                reference(Objects.toString(item.get("target"), null), "target"),
                optionalReference(item, "targetEnd")));
        }
        // The predicates keep the order of the input array.
        return predicates;
    }

    private RuleCondition conditionOf(ToolArguments arguments) {
        // The element id alone decides whether a condition exists. Without it, null is returned
        // and any operator or value that was sent is ignored. With it, operator and value are read
        // even when they were omitted.
        String elementId = arguments.optionalString("appliesWhenElementId");
        if (elementId == null) {
            return null;
        }
        return new RuleCondition(
            elementId,
            RuleCondition.Operator.from(arguments.optionalString("appliesWhenOperator")),
            arguments.optionalString("appliesWhenValue"));
    }

    private Map<String, Object> predicateSchema() {
        // Only kind, candidate and target are required, matching the keys that predicatesOf passes
        // to reference. The two duration or end keys stay optional, matching optionalReference.
        return Schemas.object(Schemas.properties(
            "kind", Schemas.enumeration("A comparação",
                "EQUAL", "INTERVALS_INTERSECT", "INTERVAL_WITHIN", "DAY_OF_WEEK_EQUAL"),
            "candidate", Schemas.string(
                "No registro sendo gravado: 'fld_x', ou 'rel_y.fld_x' para seguir uma relação"),
            "candidateDuration", Schemas.string(
                "Duração do candidato em minutos, para os predicados de intervalo"),
            "target", Schemas.string("No registro comparado: elemento, início do intervalo, "
                + "início da janela ou campo do dia da semana"),
            "targetEnd", Schemas.string(
                "Duração do alvo (INTERVALS_INTERSECT) ou fim da janela (INTERVAL_WITHIN)")),
            "kind", "candidate", "target");
    }

    private McpTool createTool() {
        // The schema requires applicationId, entityId, name and predicates. quantifier,
        // targetEntityId, the three appliesWhen properties and message may be omitted.
        return new SimpleTool("create_rule", "Criar regra",
            "Declara uma regra que o MCP Run verifica em toda gravação.\n\n"
                + "A forma é sempre a mesma: NONE (nenhum registro pode casar) ou AT_LEAST_ONE "
                + "(ao menos um precisa casar), procurando em targetEntityId — a própria "
                + "entidade, por padrão — os registros que satisfaçam todos os predicados.\n\n"
                + "Comparações:\n"
                + "• EQUAL — os dois lados têm o mesmo valor. É o vínculo, e sozinho já é unicidade.\n"
                + "• INTERVALS_INTERSECT — os dois intervalos se cruzam. Meio aberto: encostar não é "
                + "  sobrepor. Precisa de candidateDuration e targetEnd em minutos.\n"
                + "• INTERVAL_WITHIN — o intervalo do candidato cabe na janela do alvo, com target e "
                + "  targetEnd em campos TIME.\n"
                + "• DAY_OF_WEEK_EQUAL — o dia da data do candidato bate com o do alvo, que pode ser "
                + "  INTEGER (1 = segunda) ou ENUM com códigos como SEG ou MONDAY.\n\n"
                + "Referências são 'fld_x' ou 'rel_y.fld_x', seguindo no máximo uma relação "
                + "MANY_TO_ONE.\n\n"
                + "Exemplos:\n"
                + "• um barbeiro por horário — NONE em Agendamento, EQUAL(barbeiro, barbeiro) e "
                + "  INTERVALS_INTERSECT(dataHora + servico.duracao contra o mesmo)\n"
                + "• respeitar bloqueios — NONE em BloqueioAgenda, EQUAL(barbeiro, barbeiro) e "
                + "  INTERVALS_INTERSECT(dataHora + servico.duracao contra inicio + duracaoMinutos)\n"
                + "• só no expediente — AT_LEAST_ONE em Disponibilidade, EQUAL(barbeiro, barbeiro), "
                + "  DAY_OF_WEEK_EQUAL(dataHora, diaSemana) e INTERVAL_WITHIN(dataHora + "
                + "  servico.duracao entre horaInicio e horaFim)\n\n"
                + "Use appliesWhen* para limitar quando a regra vale: sem isso, um agendamento "
                + "cancelado continua ocupando o horário. A regra passa a valer na publicação e "
                + "não verifica o que já está gravado; use check_rules no MCP Run para isso.",
            Schemas.object(Schemas.properties(
                    "applicationId", Schemas.string("Id da aplicação"),
                    "entityId", Schemas.string("Entidade cujas gravações serão verificadas"),
                    "name", Schemas.string("Nome da regra, ex.: 'um_barbeiro_por_horario'", 1, 64),
                    "quantifier", Schemas.enumeration(
                        "NONE proíbe que algum registro case; AT_LEAST_ONE exige que algum case",
                        "NONE", "AT_LEAST_ONE"),
                    "targetEntityId", Schemas.string(
                        "Onde procurar os registros; a própria entidade, se omitido"),
                    "predicates", Schemas.objectArray("As comparações, todas precisam valer", predicateSchema()),
                    "appliesWhenElementId", Schemas.string("Elemento da condição"),
                    "appliesWhenOperator", Schemas.enumeration("Operador da condição", "EQUALS", "NOT_EQUALS"),
                    "appliesWhenValue", Schemas.string("Valor da condição; para ENUM, o código"),
                    "message", Schemas.string("Mensagem a mostrar quando a regra for violada")),
                "applicationId", "entityId", "name", "predicates"),
            arguments -> {
                // Arguments are evaluated left to right, so the ids, name and quantifier are read
                // before predicatesOf and conditionOf parse the nested input. A failure in any of
                // them means createRule never runs.
                RuleResult result = createRule.createRule(new CreateRuleCommand(
                    callers.currentCaller().ownerId(), applicationId.require(arguments),
                    arguments.requireId("entityId", EntityId::of),
                    arguments.requireString("name"),
                    arguments.optionalEnum("quantifier", Quantifier::from),
                    arguments.optionalId("targetEntityId", EntityId::of),
                    predicatesOf(arguments), conditionOf(arguments),
                    arguments.optionalString("message")));
                // The payload is built from the returned rule, not from the arguments.
                return ToolResult.of(Payloads.rule(result.applicationId().value(), result.rule()));
            });
    }

    private McpTool updateTool() {
        // The schema has no predicates property and the handler never calls predicatesOf, so
        // comparisons cannot change through this tool.
        return new SimpleTool("update_rule", "Atualizar regra",
            "Altera nome, condição, mensagem ou estado de uma regra. As comparações são fixas: "
                + "para mudá-las, desative esta e crie outra, assim fica claro no histórico o que "
                + "passou a valer e quando.",
            Schemas.object(Schemas.properties(
                    "applicationId", Schemas.string("Id da aplicação"),
                    "ruleId", Schemas.string("Id da regra"),
                    "name", Schemas.string("Novo nome", 1, 64),
                    "appliesWhenElementId", Schemas.string("Elemento da condição"),
                    "appliesWhenOperator", Schemas.enumeration("Operador da condição", "EQUALS", "NOT_EQUALS"),
                    "appliesWhenValue", Schemas.string("Valor da condição"),
                    "clearCondition", Schemas.bool("Remove a condição, fazendo a regra valer sempre"),
                    "message", Schemas.string("Nova mensagem"),
                    "active", Schemas.bool("Reativar (true) ou desativar (false)")),
                "applicationId", "ruleId"),
            arguments -> {
                // conditionOf returns null whenever no condition element is sent, so a null
                // condition by itself cannot ask for removal. clearCondition travels as a separate
                // nullable flag to carry that request.
                RuleResult result = updateRule.updateRule(new UpdateRuleCommand(
                    callers.currentCaller().ownerId(), applicationId.require(arguments),
                    arguments.requireId("ruleId", RuleId::of),
                    arguments.optionalString("name"), conditionOf(arguments),
                    arguments.nullableBoolean("clearCondition"), arguments.optionalString("message"),
                    arguments.nullableBoolean("active")));
                return ToolResult.of(Payloads.rule(result.applicationId().value(), result.rule()));
            });
    }

    private McpTool deactivateTool() {
        return new SimpleTool("deactivate_rule", "Desativar regra",
            "Para de verificar a regra. Os registros gravados enquanto ela valia continuam como "
                + "estão — desativar nunca mexe em dado.",
            Schemas.object(Schemas.properties(
                    "applicationId", Schemas.string("Id da aplicação"),
                    "ruleId", Schemas.string("Id da regra")),
                "applicationId", "ruleId"),
            arguments -> {
                // Needs only the application and rule ids, and it resolves the owner per call like
                // the other handlers.
                RuleResult result = deactivateRule.deactivateRule(new DeactivateRuleCommand(
                    callers.currentCaller().ownerId(), applicationId.require(arguments),
                    arguments.requireId("ruleId", RuleId::of)));
                return ToolResult.of(Payloads.rule(result.applicationId().value(), result.rule()));
            });
    }
}
