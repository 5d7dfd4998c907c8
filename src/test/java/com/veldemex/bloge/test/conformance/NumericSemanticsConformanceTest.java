/*
 * Runs the shared numeric conformance fixtures for the EXACT_V2 and LEGACY_V1 profiles against a
 * tiny in-test evaluator, each fixture case becoming one dynamic test. It also checks three
 * things: only cases for the "interpreter" evaluator are kept, an evaluator with a wrong outcome
 * makes its case fail, and a fixture file carrying a format tag other than the expected one is
 * refused.
 */
package com.veldemex.bloge.test.conformance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldemex.bloge.core.value.ExecutionSemanticsProfile;
import com.veldemex.bloge.core.value.NumericEvaluationException;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.io.TempDir;

class NumericSemanticsConformanceTest {
    /**
     * Resolved once from the working directory and shared by every factory and by runCase.
     */
    private static final Path ROOT = NumericSemanticsConformance.findRepositoryRoot(Path.of(""));
    private static final String EVALUATOR_ID = "interpreter";

    /** A small adapter evaluator: "a", "a + b" or "a / b" over the host types each profile makes. */
    static Object evaluate(String source, Map<String, Object> inputs) {
        // Splitting on single spaces turns "a + b" into three tokens. A one-token source is the
        // identity case, and any operator other than "+" is treated as division.
        String[] tokens = source.split(" ");
        if (tokens.length == 1) {
            // The input object is returned as is, so its host type and BigDecimal scale (for
            // example 1.50) survive, which the identity case depends on.
            return inputs.get(tokens[0]);
        }
        boolean add = tokens[1].equals("+");
        Number left = (Number) inputs.get(tokens[0]);
        Number right = (Number) inputs.get(tokens[2]);
        // The zero check goes through doubleValue, so it covers all four host types;
        // BigDecimal("0.00") gives 0.0. It throws the coded exception before dividing, so Integer
        // or Long division never reaches its own ArithmeticException.
        if (!add && right.doubleValue() == 0) {
            throw new NumericEvaluationException("DIVISION_BY_ZERO", "Division by zero in " + source);
        }
        // The left operand's runtime type picks the arithmetic, and the right operand is converted
        // to that type; for BigDecimal it is cast, so a right operand of another type gives
        // ClassCastException.
        return switch (left) {
            case Integer value -> add ? value + right.intValue() : value / right.intValue();
            // Math.addExact throws ArithmeticException on overflow, for example Long.MAX_VALUE +
            // 1, instead of wrapping.
            case Long value -> add ? Math.addExact(value, right.longValue()) : value / right.longValue();
            // BigDecimal.add keeps the larger scale (1.50 + 0.5 = 2.00). divide without a
            // MathContext throws ArithmeticException when the quotient does not terminate, for
            // example 1 / 3.
            case BigDecimal value -> add ? value.add((BigDecimal) right) : value.divide((BigDecimal) right);
            case Double value -> add ? value + right.doubleValue() : value / right.doubleValue();
            default -> throw new IllegalArgumentException("Unsupported operand " + left);
        };
    }

    private static Stream<DynamicTest> tests(ExecutionSemanticsProfile profile, NumericSemanticsConformance.Evaluator evaluator) {
        return NumericSemanticsConformance.tests(ROOT, EVALUATOR_ID, profile, evaluator);
    }

    /**
     * Finds the EXACT_V2 test whose display name ends in "/" plus the case id and runs it
     * directly. An unknown id throws NoSuchElementException from orElseThrow.
     */
    private static void runCase(String id, NumericSemanticsConformance.Evaluator evaluator) throws Throwable {
        tests(ExecutionSemanticsProfile.EXACT_V2, evaluator)
                .filter(test -> test.getDisplayName().endsWith("/" + id))
                .findFirst().orElseThrow().getExecutable().execute();
    }

    @TestFactory
    Stream<DynamicTest> exactV2() {
        return tests(ExecutionSemanticsProfile.EXACT_V2, NumericSemanticsConformanceTest::evaluate);
    }

    @TestFactory
    Stream<DynamicTest> legacyV1() {
        return tests(ExecutionSemanticsProfile.LEGACY_V1, NumericSemanticsConformanceTest::evaluate);
    }

    @Test
    void casesForOtherEvaluatorsAreLeftOut() {
        // Display names follow profile/evaluator/case id, and only interpreter cases appear, in
        // exactly this order.
        assertEquals(List.of("EXACT_V2/interpreter/integer-addition", "EXACT_V2/interpreter/decimal-addition-keeps-scale",
                        "EXACT_V2/interpreter/identity-keeps-the-input", "EXACT_V2/interpreter/division-by-zero"),
                exactV2().map(DynamicTest::getDisplayName).toList());
    }

    @Test
    void wrongOutcomesFailTheirCase() {
        // Each evaluator gives its case a wrong outcome (a different error code, a value where an
        // error is expected, a wrong sum, a replaced input), and running the case must raise
        // AssertionError.
        assertThrows(AssertionError.class, () -> runCase("division-by-zero", (source, inputs) -> {
            throw new NumericEvaluationException("NUMERIC_OVERFLOW", source);
        }));
        assertThrows(AssertionError.class, () -> runCase("division-by-zero", (source, inputs) -> 0L));
        assertThrows(AssertionError.class, () -> runCase("integer-addition", (source, inputs) -> 42));
        assertThrows(AssertionError.class,
                () -> runCase("identity-keeps-the-input", (source, inputs) -> new BigDecimal("1.50")));
    }

    @Test
    void fixtureWithAnotherFormatIsRefused(@TempDir Path root) throws Exception {
        // Builds the fixture layout under a temporary root; the first assertion shows that
        // findRepositoryRoot, started from the fixture directory, returns that root.
        Path directory = Files.createDirectories(root.resolve("bloge-conformance/numeric-semantics"));
        Files.writeString(directory.resolve("exact-v2-cases.json"),
                "{\"format\": \"bloge-numeric-conformance/v1\", \"profile\": \"EXACT_V2\", \"cases\": []}");

        assertEquals(root.toAbsolutePath(), NumericSemanticsConformance.findRepositoryRoot(directory));
        assertThrows(IllegalArgumentException.class, () -> NumericSemanticsConformance.tests(
                root, EVALUATOR_ID, ExecutionSemanticsProfile.EXACT_V2, NumericSemanticsConformanceTest::evaluate));
    }
}
