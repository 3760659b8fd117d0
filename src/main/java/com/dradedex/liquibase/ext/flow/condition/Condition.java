/*
 * Builds and evaluates boolean conditions for flow files. fromString expands ${...} variables,
 * rewrites calls to FlowStringUtil and FlowFileUtil methods into class-qualified form, and keeps
 * two expansions. The one made with QUOTE_REPLACEMENT set is what evaluate compiles with MVEL.
 * When MVEL cannot compile the text, evaluate reparses the other expansion through createCondition
 * into a left operand, a ConditionOperator and a right operand. Names that MVEL does not find in
 * the variables map are looked up as current Liquibase configuration values. The helper method
 * lists and the operator factory are static and are filled once, when the class loads.
 */
package com.dradedex.liquibase.ext.flow.condition;

import com.dradedex.liquibase.ext.flow.condition.operator.ConditionOperator;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.configuration.ConfigurationValueObfuscator;
import liquibase.configuration.LiquibaseConfiguration;

import lombok.Getter;

import org.mvel2.CompileException;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.SimpleValueResolver;
import org.mvel2.integration.impl.SimpleVariableResolverFactory;

public class Condition {
    /**
     * These simple class names are the prefix inserted into conditions, and through the parser
     * imports they are also the names MVEL resolves.
     */
    public static final String FLOW_STRING_UTIL = FlowStringUtil.class.getSimpleName();
    public static final String FLOW_FILE_UTIL = FlowFileUtil.class.getSimpleName();
    /**
     * Scope key under which the condition's variables are visible while shell commands in the
     * condition are expanded.
     */
    public static final String CONDITION_VARIABLES = "conditionVariables";
    @Getter
    private final String leftOperand;
    @Getter
    private final ConditionOperator operator;
    @Getter
    private final String rightOperand;
    @Getter
    private final String rawConditionText;
    @Getter
    private final String originalConditionText;
    /**
     * Expansion made outside the QUOTE_REPLACEMENT scope; evaluate reparses it when MVEL
     * compilation fails, and it is null for conditions built from an operator.
     */
    @Getter
    private final String expandedConditionWithoutQuotes;
    /**
     * Expanded variables in insertion order; evaluate hands this same map to MVEL both as the
     * context and to the resolver factory.
     */
    @Getter
    private final Map<String,Object> variables = new LinkedHashMap<>();

    /**
     * Only the MVEL-form constructor adds the helper class imports; the operator-form context has
     * none.
     */
    @Getter
    private final ParserContext parserContext;

    private static final List<Method> stringUtilMethods = new ArrayList<>();

    private static final List<Method> flowUtilMethods = new ArrayList<>();

    /**
     * Looked up once at class load from the scope current at that time, then reused by every
     * createCondition call.
     */
    private static final OperatorFactory operatorFactory = Scope.getCurrentScope().getSingleton(OperatorFactory.class);

    static {
        // getMethods lists public methods; those declared by Object are skipped, and
        // editMethodCalls rewrites every listed name in conditions.
        stringUtilMethods.addAll(Arrays.stream(FlowStringUtil.class.getMethods()).filter(m -> m.getDeclaringClass() != Object.class).collect(Collectors.toList()));
        flowUtilMethods.addAll(Arrays.stream(FlowFileUtil.class.getMethods()).filter(m -> m.getDeclaringClass() != Object.class).collect(Collectors.toList()));
    }

    /**
     * Operator form, built by createCondition; the raw and original text are the same
     * already-expanded string.
     */
    public Condition(String leftOperand, ConditionOperator operator, String rightOperand, String rawConditionText) {
        this.leftOperand = leftOperand;
        this.operator = operator;
        this.rightOperand = rightOperand;
        this.rawConditionText = rawConditionText;
        this.originalConditionText = rawConditionText;
        this.expandedConditionWithoutQuotes = null;
        parserContext = new ParserContext();
    }

    /**
     * MVEL form, built by fromString; equals relies on the null operands to recognise this form,
     * and the imports let rewritten calls such as FlowStringUtil.isEmpty( compile.
     */
    public Condition(String rawConditionText, String originalConditionText, Map<String,Object> variables, String expandedConditionWithoutQuotes) {
        this.leftOperand = null;
        this.operator = null;
        this.rightOperand = null;
        this.rawConditionText = rawConditionText;
        this.originalConditionText = originalConditionText;
        this.expandedConditionWithoutQuotes = expandedConditionWithoutQuotes;
        this.variables.putAll(variables);

        parserContext = new ParserContext();
        parserContext.addImport(FlowStringUtil.class);
        parserContext.addImport(FlowFileUtil.class);
    }

    /**
     * A condition that FlowStringUtil.isEmpty reports as empty yields null rather than a
     * Condition, and a null variables map is treated as empty.
     */
    public static Condition fromString(String condition, Map<String, Object> variables) {
        if (FlowStringUtil.isEmpty(condition)) {
            return null;
        }
        if (variables == null) {
            variables= Collections.emptyMap();
        } else {
            // Variables may refer to one another, so they are expanded against themselves before
            // use.
            variables = FlowVariableExpander.expandVariables(variables, variables);
        }

        Map<String, Object> finalVariables = variables;

        // A value equal to the string null becomes a real null, so {env: "null"} turns into {env:
        // null}; with a null input map there is nothing to visit.
        variables.forEach((key, value) -> {
            if (value != null && value.equals("null")) {
                finalVariables.put(key, null);
            }
        });

        // The holders let the lambdas below read and replace values; method-call rewriting happens
        // once, before either expansion.
        AtomicReference<String> editedCondition = new AtomicReference<>(condition);
        handleMethodCalls(editedCondition);
        AtomicReference<String> reference = new AtomicReference<>();
        AtomicReference<Map<String,Object>> referenceMap = new AtomicReference<>(variables);
        try {
          // This first expansion, run with QUOTE_REPLACEMENT true in a child scope, becomes the
          // text MVEL compiles; any ${ and } still present afterwards counts as an unresolved
          // variable.
          Scope.child("QUOTE_REPLACEMENT",true, () -> {
            Map<String, Object> expandedCondition = expandVariables(editedCondition, referenceMap);
            String string = expandedCondition.get("if").toString();
            if (string != null && (string.contains("${") && string.contains("}"))) {
              throw new RuntimeException(String.format("There are unresolved variables."));
            }
            reference.set(string);
          });
        } catch (Exception e) {
          String message = String.format("Unable to create condition for expression '%s': %s", condition, e.getMessage());
          Scope.getCurrentScope().getLog(Condition.class).warning(message);
            throw new RuntimeException(message, e);
        }

        // Second expansion of the same rewritten text outside that scope, so variable and
        // shell-command expansion both run twice.
        Map<String, Object> expandedConditionWithoutQuoteReplacement = expandVariables(editedCondition, referenceMap);

        return new Condition(reference.get(), condition, referenceMap.get(), expandedConditionWithoutQuoteReplacement.get("if").toString());
    }

    private static void handleMethodCalls(AtomicReference<String> editedCondition) {
        editMethodCalls(stringUtilMethods, editedCondition, FLOW_STRING_UTIL);
        editMethodCalls(flowUtilMethods, editedCondition, FLOW_FILE_UTIL);
    }

    /**
     * Works one method at a time on the shared text, first for FlowStringUtil and then for
     * FlowFileUtil, so each later pattern sees the earlier rewrites.
     */
    private static void editMethodCalls(List<Method> methods, AtomicReference<String> editedCondition, String simpleClassName) {
        methods.forEach(method -> {
            String name = method.getName();
            String text = editedCondition.get();
            // Matches a call not already prefixed with the class name, ignoring case and allowing
            // spaces before the parenthesis. For example, "ISEMPTY (" becomes
            // "FlowStringUtil.isEmpty(". Only the matched occurrences are replaced.
            String patternString = "(?<!" + simpleClassName + "\\.)(" + name + "[ ]*\\()";
            Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                text = matcher.replaceAll(simpleClassName + "." + name + "(");
                editedCondition.set(text);
            }
            // The second pass puts qualified calls into the declared spelling:
            // "FlowStringUtil.ISEMPTY (" captures ISEMPTY, and every ISEMPTY in the text becomes
            // isEmpty. The greedy .* makes each find stop at the last such call on a line, and the
            // plain replace also covers earlier calls with the same spelling.
            text = editedCondition.get();
            String methodPatternString = ".*\\.(" + name + ")[ ]*\\(";
            Pattern methodPattern = Pattern.compile(methodPatternString, Pattern.CASE_INSENSITIVE);
            Matcher methodMatcher = methodPattern.matcher(text);
            while (methodMatcher.find()) {
                text = text.replace(methodMatcher.group(1), name);
                editedCondition.set(text);
            }
        });
    }

    /**
     * Picks the masking for configuration lookups: "Password" and "liquibase.licenseKey" get
     * Liquibase's standard masking, but "dbPassword" gets none because password must match the
     * whole name.
     */
    private static ConfigurationValueObfuscator<?> createObfuscator(String name) {
        if (name != null && (name.equalsIgnoreCase("password") || (name.toLowerCase().contains("licensekey")))) {
            return ConfigurationValueObfuscator.STANDARD;
        } else {
            return null;
        }
    }

    /**
     * Puts the condition under the key "if" and expands ${...} from the variables. It then expands
     * shell commands in a child scope that holds the variables under CONDITION_VARIABLES, wrapping
     * checked exceptions in RuntimeException. Callers read the "if" entry of the result.
     */
    private static Map<String, Object> expandVariables(AtomicReference<String> editedCondition, AtomicReference<Map<String, Object>> referenceMap) {
        Map<String, Object> expandedCondition = FlowVariableExpander.expandVariables(Collections.<String, Object>singletonMap("if", editedCondition.get()), referenceMap.get());
        AtomicReference<Map<String, Object>> refExpandedCondition = new AtomicReference<>();
        refExpandedCondition.set(expandedCondition);
        try {
            Scope.child(CONDITION_VARIABLES, referenceMap.get(), () -> {
              refExpandedCondition.set(FlowVariableExpander.execShellCommandsToExpand(expandedCondition));
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return refExpandedCondition.get();
    }

    /**
     * Parses the provided String and creates a {@link Condition} out of it. Variables in the
     * expression are expanded first; then all supported {@link ConditionOperator} objects are
     * searched to find which one matches in the expression.
     *
     * @param condition The String containing the condition definition to be parsed.
     * @param variables An associative array of variable names and values, that are considered current
     *                  for the execution of the given expression.
     * @return A Condition instance corresponding to the given String expression.
     */
    public static Condition createCondition(String condition, Map<String, Object> variables) {
        // Unlike fromString, this path expands variables only: it does no method-call rewriting
        // and has no shell-command step.
        List<ConditionOperator> operators = Scope.getCurrentScope().getServiceLocator().findInstances(ConditionOperator.class);
        if (operators.isEmpty()) {
            throw new RuntimeException("No condition operators found.");
        }

        if (variables == null) {
            variables = Collections.emptyMap();
        }

        Map<String, Object> expandedCondition = FlowVariableExpander.expandVariables(Collections.<String, Object>singletonMap("if", condition), variables);
        condition = expandedCondition.get("if").toString();

        //noinspection RegExpRedundantEscape
        String regex = String.format("(?<leftOperand>.+)\\s*(?<operator>%s)\\s*(?<rightOperand>.+)",
            operators.stream().map(ConditionOperator::getTextualRepresentation)
                .collect(Collectors.joining("|")));
        // Operator texts are joined as unquoted regex alternatives, and the greedy left group
        // makes the rightmost operator win: with == as the only registered operator, "a == b == c"
        // gives left "a == b", operator == and right "c".
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(condition.trim());
        if (matcher.matches()) {
            String operatorText = matcher.group("operator");
            // create returns a new instance whose text equals the match exactly. A missing
            // operator is an IllegalArgumentException, just like an unparseable condition, and
            // that exception is what evaluate's fallback catches.
            ConditionOperator operator = operatorFactory.create(operatorText);
            if (operator == null) {
                throw new IllegalArgumentException("Operator '" + operatorText + "' not recognized.");
            }
            return new Condition(matcher.group("leftOperand").trim(),
                operator,
                matcher.group("rightOperand").trim(),
                condition);
        } else {
            throw new IllegalArgumentException("Condition '" + condition + "' cannot be parsed.");
        }
    }

    /**
     * Cuts an MVEL message at its first semicolon and drops the access-error prefix, so "[Error:
     * could not access: foo; in class: X]" yields foo; a message without a semicolon is kept
     * whole.
     */
    public static String handleCompileException(CompileException e) {
        String message = e.getMessage();
        if (message != null) {
            String[] parts = message.split(";");

            if (parts.length > 1) {
              message = parts[0].replace("[Error: could not access: ", "");
            }
        }

        message = String.format("%nUnable to resolve MVEL property '%s'.  Evaluating with Liquibase implementation", message);
        Scope.getCurrentScope().getLog(Condition.class).fine(message);

        return message;
    }

    /**
     * Fails fast on null text or leftover ${...} and compiles afresh on each call; a non-Boolean
     * result fails the cast, and a null result fails unboxing.
     */
    public boolean evaluate() {
        String conditionText = this.getRawConditionText();
        if (conditionText == null) {
          throw new RuntimeException("No condition available to evaluate");
        }

        if (conditionText.contains("${") && conditionText.contains("}")) {
            throw new RuntimeException(String.format("%nUnable to evaluate condition '%s'.  There are unresolved variables.", conditionText));
        }

        try {
            VariableResolverFactory resolverFactory = new FlowVariableResolverFactory(variables);
            final Serializable compiled = MVEL.compileExpression(conditionText, parserContext);
            return (Boolean) MVEL.executeExpression(compiled, variables, resolverFactory);
        } catch (CompileException e) {
            // When MVEL cannot compile, the unquoted expansion is reparsed into operand, operator
            // and operand, and the variables are expanded again during that parse.
            String message = handleCompileException(e);
            Condition condition;
            try {
              condition = createCondition(this.getExpandedConditionWithoutQuotes(), variables);
            } catch (IllegalArgumentException iae) {
              // Throw with the CompileException message, keeping the parse failure as cause.
              throw new RuntimeException(message, iae);
            }
            // Fall back to evaluating with the parsed Liquibase operator.
            return condition.getOperator().evaluate(condition.getLeftOperand(), condition.getRightOperand());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Condition condition = (Condition) o;
        // if operands are null, the condition is an MVEL expression; the expression
        // text and variables are compared.
        if (leftOperand == null && rightOperand == null) {
          return condition.leftOperand == null && condition.rightOperand == null &&
              Objects.equals(rawConditionText, condition.rawConditionText) &&
              variables.equals(condition.variables);
        } else if (leftOperand != null && rightOperand != null) {
          // Operator-form conditions compare the operator class rather than the instance, because
          // create returns a new instance for every parse.
          return leftOperand.equals(condition.leftOperand) &&
              operator.getClass().equals(condition.operator.getClass()) &&
              rightOperand.equals(condition.rightOperand);
        } else {
          // A condition with exactly one null operand equals only itself, through the reference
          // check above.
          return false;
        }
    }

    @Override
    public int hashCode() {
        // Equal MVEL-form conditions share a hash, because all three fields are null in that form.
        return Objects.hash(leftOperand, operator, rightOperand);
    }

    /**
     * Lets MVEL resolve names missing from the variables map as current Liquibase configuration
     * values; a name that still contains ${ and } is rejected.
     */
    private static class FlowVariableResolverFactory extends SimpleVariableResolverFactory {

        public FlowVariableResolverFactory(Map<String, Object> variables) {
            super(variables);
        }

        @Override
        public boolean isResolveable(String name) {
            if (name != null && (name.contains("${") && name.contains("}"))) {
                throw new RuntimeException(String.format("%nUnable to evaluate condition '%s'.  There are unresolved variables.", name));
            }

            boolean resolvable = super.isResolveable(name);
            if (!resolvable) {
                ConfigurationValueObfuscator<Object> obfuscator = (ConfigurationValueObfuscator<Object>) Condition.createObfuscator(name);
                resolvable = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getCurrentConfiguredValue(null, obfuscator, name).getValue() != null;
            }
            return resolvable;
        }

        @Override
        public VariableResolver getVariableResolver(String name) {
            // Only names absent from the map get the configuration-backed resolver; map entries
            // keep MVEL's simple resolver.
            if (!super.isResolveable(name)) {
                return new FlowVariableResolver(name);
            } else {
                return super.getVariableResolver(name);
            }
        }

    }

    /**
     * Stores only the name; getValue re-reads the current configured value on every call instead
     * of keeping one.
     */
    private static class FlowVariableResolver extends SimpleValueResolver {

        private final String name;

        public FlowVariableResolver(String name) {
            super((Object)null);
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object getValue() {
            ConfigurationValueObfuscator<Object> obfuscator = (ConfigurationValueObfuscator<Object>) Condition.createObfuscator(getName());

            return Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getCurrentConfiguredValue(null, obfuscator, getName()).getValue();
        }
    }
}
