// Stand-in for the graph engine's control plan runtime; the engine itself is not in this repository.
package com.veldemex.bloge.execution.control.runtime;

import com.veldemex.bloge.core.control.ControlDiagnostic;
import com.veldemex.bloge.core.control.ControlReport;
import com.veldemex.bloge.core.control.InvocationCallSite;
import com.veldemex.bloge.execution.control.model.ControlPlan;
import com.veldemex.bloge.execution.control.model.ControlRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One run's view of a control plan: counts the rules it matches, and once finished reports every
 * rule's count and the rules below their minimum.
 */
public final class PlanExecutionControl {
    private final ControlPlan plan;
    private final Map<String, Long> counters = new LinkedHashMap<>();
    private ControlReport report;

    public PlanExecutionControl(ControlPlan plan) {
        this.plan = Objects.requireNonNull(plan, "plan");
        plan.rules().forEach(rule -> counters.put(rule.reference(), 0L));
    }

    /**
     * No matching rule means a real call; one is counted and returned; several throw.
     */
    public synchronized Optional<ControlRule> resolve(InvocationCallSite site) {
        List<ControlRule> matches = plan.rules().stream()
                .filter(rule -> rule.selector().matches(site))
                .toList();
        if (matches.size() > 1) {
            throw new ControlPlanException("CONTROL_RULE_AMBIGUOUS", "Call site " + site.nodeId()
                    + " matches several rules: " + matches.stream().map(ControlRule::reference).toList());
        }
        if (matches.isEmpty()) {
            return Optional.empty();
        }
        counters.merge(matches.getFirst().reference(), 1L, Long::sum);
        return Optional.of(matches.getFirst());
    }

    public synchronized void finish() {
        List<ControlDiagnostic> diagnostics = new ArrayList<>();
        for (ControlRule rule : plan.rules()) {
            long count = counters.get(rule.reference());
            if (count < rule.consumption().minimum()) {
                diagnostics.add(new ControlDiagnostic("CONTROL_CONSUMPTION_UNSATISFIED", rule.reference(),
                        "Rule matched " + count + " time(s), at least " + rule.consumption().minimum() + " required"));
            }
        }
        report = new ControlReport(plan.fingerprint(), counters, diagnostics);
    }

    /**
     * Empty until the run finishes.
     */
    public synchronized Optional<ControlReport> report() {
        return Optional.ofNullable(report);
    }
}
