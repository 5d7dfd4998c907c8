// Stand-in for the graph engine's control plan model; the engine itself is not in this repository.
package com.veldemex.bloge.execution.control.model;

import com.veldemex.bloge.execution.control.codec.CanonicalValues;
import com.veldemex.bloge.execution.control.runtime.PlanExecutionControl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ordered set of control rules with unique references.
 */
public record ControlPlan(List<ControlRule> rules) {
    public ControlPlan {
        rules = List.copyOf(rules);
        Set<String> references = new HashSet<>();
        for (ControlRule rule : rules) {
            if (!references.add(rule.reference())) {
                throw new IllegalArgumentException("Duplicate control rule reference: " + rule.reference());
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fresh counters for each run.
     */
    public PlanExecutionControl newExecutionControl() {
        return new PlanExecutionControl(this);
    }

    /**
     * "sha256:" of the canonical form of references, selectors, behaviour fingerprints and kinds,
     * and minimums.
     */
    public String fingerprint() {
        List<Object> canonical = new ArrayList<>();
        for (ControlRule rule : rules) {
            Map<String, Object> form = new LinkedHashMap<>();
            form.put("reference", rule.reference());
            form.put("node", rule.selector().nodeId());
            form.put("kind", rule.selector().kind() == null ? null : rule.selector().kind().name());
            form.put("implementation", rule.behavior().implementationFingerprint());
            form.put("bindingKind", rule.behavior().binding().kind().name());
            form.put("minimum", rule.consumption().minimum());
            canonical.add(form);
        }
        return CanonicalValues.sha256(CanonicalValues.encode(canonical));
    }

    public static final class Builder {
        private final List<ControlRule> rules = new ArrayList<>();

        private Builder() {
        }

        public Builder rule(ControlRule rule) {
            rules.add(rule);
            return this;
        }

        public ControlPlan build() {
            return new ControlPlan(rules);
        }
    }
}
