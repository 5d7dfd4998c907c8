package com.veldemex.bloge.test;

import com.veldemex.bloge.execution.control.model.ControlPlan;

/**
 * Adapts a downstream fixture representation to a constructor-validated control plan. The adapter
 * keeps Bloge independent from downstream fixture models while making conversion deterministic and
 * mockable in tests.
 *
 * @param <F> downstream fixture representation
 */
@FunctionalInterface
public interface FixtureBundleAdapter<F> {

    /**
     * Builds a control plan for the requested execution target. Implementations must not resolve
     * external artifacts during conversion.
     *
     * @param fixture downstream fixture representation
     * @param target execution target
     * @return validated control plan
     */
    ControlPlan toControlPlan(F fixture, FixtureTarget target);
}
