/*
 * Builds JUnit 5 dynamic tests from a JSON fixture chosen by the execution profile, runs each case
 * through an adapter-supplied Evaluator, and checks either the returned value or the numeric
 * diagnostic it throws. The tests method checks the fixture header, keeps only cases meant for the
 * given evaluator id, and wraps each case in a DynamicTest whose body builds the inputs, calls the
 * evaluator and asserts the result. Problems with the fixture's shape surface as
 * IllegalArgumentException naming the fixture path, apart from assertion failures.
 * findRepositoryRoot finds the directory that the fixture path is resolved against.
 */
package com.veldemex.bloge.test.conformance;

import com.veldemex.bloge.core.spi.JsonCodec;
import com.veldemex.bloge.core.value.ExecutionSemanticsProfile;
import com.veldemex.bloge.core.value.NumericEvaluationException;
import com.veldemex.bloge.core.value.NumericLiteralKind;
import com.veldemex.bloge.core.value.NumericSemantics;
import com.veldemex.bloge.core.value.NumericSemanticsRegistry;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;

/**
 * Reusable JUnit 5 factory for numeric conformance tests.
 *
 * <p>Adapter modules provide only an {@link Evaluator}; fixture parsing, input materialization, value
 * assertions, and diagnostic-code checks are shared.
 */
public final class NumericSemanticsConformance {
  /**
   * The fixture's "format" field must equal this exactly, so a fixture in any other format is
   * rejected before any case is built.
   */
  private static final String FIXTURE_FORMAT = "bloge-numeric-conformance/v2";
  /**
   * Relative path, resolved against a candidate directory both while searching upward and when
   * picking the fixture file.
   */
  private static final Path FIXTURE_DIRECTORY =
      Path.of("bloge-conformance", "numeric-semantics");

  private NumericSemanticsConformance() {}

  /** Finds the repository root by walking upward from {@code start} until the fixture directory exists. */
  public static Path findRepositoryRoot(Path start) {
    // Making the path absolute and normalized lets getParent climb real ancestors; a bare relative
    // "." has no parent at all. The loop ends when getParent returns null at the filesystem root.
    Path candidate = Objects.requireNonNull(start, "start").toAbsolutePath().normalize();
    while (candidate != null) {
      if (Files.isDirectory(candidate.resolve(FIXTURE_DIRECTORY))) {
        return candidate;
      }
      candidate = candidate.getParent();
    }
    throw new IllegalStateException("Cannot locate " + FIXTURE_DIRECTORY + " from " + start);
  }

  /** Creates dynamic conformance tests for the given profile and evaluator id. */
  public static Stream<DynamicTest> tests(
      Path repositoryRoot, String evaluatorId, ExecutionSemanticsProfile profile, Evaluator evaluator) {
    Objects.requireNonNull(repositoryRoot, "repositoryRoot");
    Objects.requireNonNull(evaluatorId, "evaluatorId");
    Objects.requireNonNull(profile, "profile");
    Objects.requireNonNull(evaluator, "evaluator");
    // Only EXACT_V2 reads exact-v2-cases.json; every other profile reads the legacy file.
    Path fixture = repositoryRoot.resolve(FIXTURE_DIRECTORY).resolve(
        profile.equals(ExecutionSemanticsProfile.EXACT_V2) ? "exact-v2-cases.json" : "legacy-v1-cases.json");
    Map<String, Object> document = readObject(fixture);
    requireEquals(FIXTURE_FORMAT, document.get("format"), fixture, "format");
    // The fixture must declare the same numeric semantics name as the caller's profile, so the
    // wrong file for a profile fails here.
    requireEquals(profile.numeric().name(), document.get("profile"), fixture, "profile");
    Object casesValue = document.get("cases");
    if (!(casesValue instanceof List<?> cases)) {
      throw invalid(fixture, "cases must be an array");
    }
    AdapterContext context = new AdapterContext(evaluatorId, profile, evaluator, fixture);
    // The stream is lazy, so the per-case object check and the evaluator filter run as JUnit
    // consumes it, not when tests returns. Cases with no "evaluators" array run for every adapter.
    return cases.stream()
        .map(value -> requireObject(value, fixture, "case"))
        .filter(testCase -> appliesTo(testCase, evaluatorId, fixture))
        .map(testCase -> dynamicTest(testCase, context));
  }

  /**
   * id, source and expected are checked when the test is created, so a malformed case fails during
   * discovery; inputs and outcome are read only when the test body runs. The display name joins
   * the numeric profile name, evaluator id and case id with slashes.
   */
  private static DynamicTest dynamicTest(Map<String, Object> testCase, AdapterContext context) {
    String id = requireString(testCase.get("id"), context.fixture(), "case.id");
    String source = requireString(testCase.get("source"), context.fixture(), id + ".source");
    Map<String, Object> expected = requireObject(testCase.get("expected"), context.fixture(), id + ".expected");
    return DynamicTest.dynamicTest(
        context.profile().numeric().name() + "/" + context.evaluatorId() + "/" + id,
        () -> executeCase(source, testCase, expected, id, context));
  }

  /**
   * Evaluation and value assertions share one try, so the catch sees evaluator exceptions and
   * assertion errors alike; for any outcome other than "diagnostic" it rethrows them unchanged. An
   * unknown outcome string is reported only after the evaluator has run.
   */
  private static void executeCase(
      String source, Map<String, Object> testCase, Map<String, Object> expected, String id, AdapterContext context)
      throws Throwable {
    // Inputs are built before the try, so a bad input descriptor throws straight out, even for a
    // diagnostic case.
    Map<String, Object> inputs = materializeInputs(testCase.get("inputs"), context.profile(), context.fixture(), id);
    String outcome = requireString(expected.get("outcome"), context.fixture(), id + ".expected.outcome");
    try {
      Object actual = context.evaluator().evaluate(source, inputs);
      if ("diagnostic".equals(outcome)) {
        // This failure is thrown inside the try, so for a diagnostic case it lands in the catch
        // below and is reported by the assertNotNull there, with this error in its message.
        Assertions.fail(id + " expected diagnostic " + expected.get("diagnosticCode") + " but returned " + actual);
      }
      if (!"value".equals(outcome)) {
        throw invalid(context.fixture(), id + ".expected.outcome must be value or diagnostic");
      }
      assertValue(actual, inputs, expected, context, id);
    } catch (Throwable failure) {
      if (!"diagnostic".equals(outcome)) {
        throw failure;
      }
      // Walks the cause chain, so an adapter may wrap the numeric exception in its own.
      NumericEvaluationException diagnostic = findNumericDiagnostic(failure);
      Assertions.assertNotNull(diagnostic, id + " must fail with NumericEvaluationException, got " + failure);
      Assertions.assertEquals(
          requireString(expected.get("diagnosticCode"), context.fixture(), id + ".expected.diagnosticCode"),
          diagnostic.code(), id + " diagnostic code");
    }
  }

  /**
   * Checks run in a fixed order: object identity if requested, then the host class name, then the
   * profile's semantic type name, then the canonical text if given. The first mismatch stops the
   * rest.
   */
  private static void assertValue(
      Object actual, Map<String, Object> inputs, Map<String, Object> expected, AdapterContext context,
      String id) {
    String identityInput = optionalString(expected.get("identityInput"), context.fixture(), id + ".expected.identityInput");
    if (identityInput != null) {
      // If identityInput names no input, inputs.get gives null and only a null result passes.
      Assertions.assertSame(inputs.get(identityInput), actual, id + " must preserve input object identity");
    }
    String expectedHostKind = requireString(expected.get("hostKind"), context.fixture(), id + ".expected.hostKind");
    Assertions.assertEquals(expectedHostKind, hostKind(actual), id + " host kind");
    String expectedSemanticType = requireString(expected.get("semanticType"), context.fixture(),
        id + ".expected.semanticType");
    Assertions.assertEquals(expectedSemanticType, semanticType(actual, context.profile()), id + " semantic type");
    String expectedLexeme = optionalString(expected.get("canonicalLexeme"), context.fixture(),
        id + ".expected.canonicalLexeme");
    if (expectedLexeme != null) {
      // BigDecimal is compared as plain text, so a result of 1E+3 must be written "1000"; other
      // values use String.valueOf, so a Double 1.0 must be "1.0" and null must be "null".
      Assertions.assertEquals(expectedLexeme, canonicalLexeme(actual), id + " canonical value");
    }
  }

  /**
   * A missing inputs field yields an empty map; otherwise the LinkedHashMap keeps the descriptors'
   * order.
   */
  private static Map<String, Object> materializeInputs(
      Object inputsValue, ExecutionSemanticsProfile profile, Path fixture, String id) {
    if (inputsValue == null) {
      return new LinkedHashMap<>();
    }
    Map<String, Object> descriptors = requireObject(inputsValue, fixture, id + ".inputs");
    Map<String, Object> inputs = new LinkedHashMap<>();
    descriptors.forEach((name, value) -> inputs.put(
        name, materializeInput(requireObject(value, fixture, id + ".inputs." + name), profile, fixture, id)));
    return inputs;
  }

  /**
   * An explicit hostKind wins and builds the plain Java object directly, skipping the registry,
   * though semanticType must still be present. Parse errors such as an out-of-range Integer escape
   * as NumberFormatException, not as a fixture error; Boolean.valueOf yields false for any lexeme
   * but "true" in any case.
   */
  private static Object materializeInput(
      Map<String, Object> descriptor, ExecutionSemanticsProfile profile, Path fixture, String id) {
    String semanticType = requireString(descriptor.get("semanticType"), fixture, id + ".input.semanticType");
    String lexeme = requireString(descriptor.get("lexeme"), fixture, id + ".input.lexeme");
    String hostKind = optionalString(descriptor.get("hostKind"), fixture, id + ".input.hostKind");
    if (hostKind != null) {
      return switch (hostKind) {
        case "Integer" -> Integer.valueOf(lexeme);
        case "Long" -> Long.valueOf(lexeme);
        case "BigInteger" -> new BigInteger(lexeme);
        case "BigDecimal" -> new BigDecimal(lexeme);
        case "Double" -> Double.valueOf(lexeme);
        case "Boolean" -> Boolean.valueOf(lexeme);
        case "String" -> lexeme;
        default -> throw invalid(fixture, id + " has unsupported input hostKind " + hostKind);
      };
    }
    return switch (semanticType) {
      // "Integer" and "Number" both go through the registry as integer literals, so the profile
      // decides which host class comes back.
      case "Integer", "Number" -> NumericSemanticsRegistry.forProfile(profile)
          .materialize(NumericLiteralKind.INTEGER, lexeme, 1, 1);
      case "Decimal" -> NumericSemanticsRegistry.forProfile(profile)
          .materialize(NumericLiteralKind.DECIMAL, lexeme, 1, 1);
      case "Boolean" -> Boolean.valueOf(lexeme);
      case "String" -> lexeme;
      default -> throw invalid(fixture, id + " has unsupported input semanticType " + semanticType);
    };
  }

  /**
   * With no evaluators field the case applies to every evaluator; entries are matched with equals,
   * so a non-string entry never matches.
   */
  private static boolean appliesTo(Map<String, Object> testCase, String evaluatorId, Path fixture) {
    Object evaluatorsValue = testCase.get("evaluators");
    if (evaluatorsValue == null) {
      return true;
    }
    if (!(evaluatorsValue instanceof List<?> evaluators)) {
      throw invalid(fixture, testCase.get("id") + ".evaluators must be an array");
    }
    return evaluators.stream().anyMatch(evaluatorId::equals);
  }

  /**
   * Numbers are named by the profile's semantics rather than by Java class; other non-null values
   * fall back to their simple class name, so Boolean gives "Boolean".
   */
  private static String semanticType(Object value, ExecutionSemanticsProfile profile) {
    if (value == null) {
      return "Null";
    }
    if (value instanceof Number) {
      NumericSemantics semantics = NumericSemanticsRegistry.forProfile(profile);
      return semantics.semanticTypeName(value);
    }
    if (value instanceof Boolean) {
      return "Boolean";
    }
    if (value instanceof String) {
      return "String";
    }
    return value.getClass().getSimpleName();
  }

  private static String hostKind(Object value) {
    // The plain Java class name, e.g. "Long" or "BigDecimal", with "Null" for null.
    return value == null ? "Null" : value.getClass().getSimpleName();
  }

  private static String canonicalLexeme(Object value) {
    return value instanceof BigDecimal decimal ? decimal.toPlainString() : String.valueOf(value);
  }

  /**
   * Returns the first match starting from the outermost throwable, or null if the chain has none.
   */
  private static NumericEvaluationException findNumericDiagnostic(Throwable failure) {
    for (Throwable current = failure; current != null; current = current.getCause()) {
      if (current instanceof NumericEvaluationException diagnostic) {
        return diagnostic;
      }
    }
    return null;
  }

  /**
   * Only IOException is wrapped here; anything the codec throws for malformed JSON passes through
   * as thrown.
   */
  private static Map<String, Object> readObject(Path fixture) {
    try {
      return requireObject(JsonCodec.DEFAULT.deserialize(Files.readString(fixture)), fixture, "document");
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read numeric conformance fixture " + fixture, e);
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> requireObject(Object value, Path fixture, String field) {
    if (!(value instanceof Map<?, ?> map)) {
      throw invalid(fixture, field + " must be an object");
    }
    for (Object key : map.keySet()) {
      if (!(key instanceof String)) {
        throw invalid(fixture, field + " contains a non-string key");
      }
    }
    return (Map<String, Object>) map;
  }

  private static String requireString(Object value, Path fixture, String field) {
    // Rejects null, non-strings, empty text and whitespace-only text.
    if (!(value instanceof String text) || text.isBlank()) {
      throw invalid(fixture, field + " must be a non-blank string");
    }
    return text;
  }

  private static String optionalString(Object value, Path fixture, String field) {
    // Only null means absent; a present value that is blank or not a string is still rejected.
    return value == null ? null : requireString(value, fixture, field);
  }

  /**
   * Objects.equals means a missing field (null) fails against any non-null expected value.
   */
  private static void requireEquals(Object expected, Object actual, Path fixture, String field) {
    if (!Objects.equals(expected, actual)) {
      throw invalid(fixture, field + " must be " + expected + " but was " + actual);
    }
  }

  private static IllegalArgumentException invalid(Path fixture, String detail) {
    return new IllegalArgumentException("Invalid numeric conformance fixture " + fixture + ": " + detail);
  }

  /** Adapter-owned evaluation entry point. */
  @FunctionalInterface
  public interface Evaluator {
    /**
     * May throw any Throwable; a NumericEvaluationException anywhere in its cause chain counts as
     * a diagnostic.
     */
    Object evaluate(String source, Map<String, Object> inputs) throws Throwable;
  }

  /**
   * Holds the per-call values shared by every test built by one tests call.
   */
  private record AdapterContext(
      String evaluatorId, ExecutionSemanticsProfile profile, Evaluator evaluator, Path fixture) {}
}
