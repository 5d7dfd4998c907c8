/*
 * Runs one graph under a ControlPlan on a freshly built GraphEngine and packages what a test needs
 * into a GraphTestRun. Each call creates its own authority, engine, execution control and
 * thread-safe lists for the node log and invocation provenance, so separate runs share no state.
 * After execution it takes the control's report, or a placeholder when a suspended run has none
 * yet. It then hands result, log, invocations and report to GraphTestEvidenceProjector.
 */
package com.veldemex.bloge.test;

import com.veldemex.bloge.core.context.GraphContext;
import com.veldemex.bloge.core.control.ControlDiagnostic;
import com.veldemex.bloge.core.control.ControlReport;
import com.veldemex.bloge.core.control.ExecutionControlAuthority;
import com.veldemex.bloge.core.control.ExecutionOptions;
import com.veldemex.bloge.core.control.ExecutionProfile;
import com.veldemex.bloge.core.control.InvocationProvenance;
import com.veldemex.bloge.core.engine.GraphEngine;
import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.core.spi.ExecutionListener;
import com.veldemex.bloge.core.spi.OperatorRegistry;
import com.veldemex.bloge.core.spi.event.NodeEvent;
import com.veldemex.bloge.execution.control.model.ControlPlan;
import com.veldemex.bloge.execution.control.runtime.PlanExecutionControl;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

final class GraphTestExecutionKernel {
  /**
   * Suspended state is kept in memory for only one millisecond, so suspensions do not outlive the
   * test.
   */
  private static final Duration TEST_SUSPEND_RETENTION = Duration.ofMillis(1);

  GraphTestRun execute(
      OperatorRegistry registry,
      Graph graph,
      GraphContext context,
      Map<String, Object> operatorBindings,
      ControlPlan controlPlan) {
    Objects.requireNonNull(registry, "registry");
    Objects.requireNonNull(graph, "graph");
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(operatorBindings, "operatorBindings");
    Objects.requireNonNull(controlPlan, "controlPlan");

    // Thread-safe lists, because the listener and the invocation observer append to them while the
    // engine runs.
    List<String> executionLog = new CopyOnWriteArrayList<>();
    List<InvocationProvenance> invocations = new CopyOnWriteArrayList<>();
    ExecutionListener logger = logger(executionLog);
    // The same authority instance configures the engine and later issues the permit below.
    ExecutionControlAuthority authority = ExecutionControlAuthority.create();
    GraphEngine engine =
        GraphEngine.builder()
            .registry(registry)
            .interceptors(List.of())
            .listeners(List.of(logger))
            .executionControlAuthority(authority)
            .inMemorySuspendTtl(TEST_SUSPEND_RETENTION)
            .build();
    // Each run gets a fresh control from the plan; it is the source of the report read after
    // execution.
    PlanExecutionControl control = controlPlan.newExecutionControl();
    ExecutionOptions options =
        ExecutionOptions.builder()
            .profile(ExecutionProfile.CONTROLLED_CERTIFICATION)
            .control(control)
            .permit(engine.issueExecutionControlPermit(authority, Duration.ofMinutes(5)))
            .observer(invocations::add)
            .build();
    // An empty binding map takes the plain execute path; otherwise the bindings are passed along
    // with the options.
    GraphResult result =
        operatorBindings.isEmpty()
            ? engine.execute(graph, context, options)
            : engine.executeWithOperators(graph, context, operatorBindings, options);
    // The control may not have a report yet; the fallback only accepts suspended results.
    ControlReport report =
        control.report().orElseGet(() -> pendingReport(controlPlan, result));
    GraphTestEvidence evidence =
        GraphTestEvidenceProjector.project(
            graph.name(), result, executionLog, invocations, report);
    return new GraphTestRun(result, executionLog, invocations, report, evidence);
  }

  /**
   * A result that is not suspended but has no report is treated as an error. A suspended one gets
   * a report with the plan's fingerprint, no counters and a single CONTROL_REPORT_PENDING
   * diagnostic. The projector turns that diagnostic into a completeness gap.
   */
  private static ControlReport pendingReport(
      ControlPlan plan, GraphResult result) {
    if (!result.isSuspended()) {
      throw new IllegalStateException(
          "Terminal controlled test execution has no control report");
    }
    return new ControlReport(
        plan.fingerprint(),
        Map.of(),
        List.of(
            new ControlDiagnostic(
                "CONTROL_REPORT_PENDING",
                null,
                "Suspended execution has not reached terminal consumption accounting")));
  }

  /**
   * Log entries take the form START:n1, COMPLETE:n1, FAILED:n1 or SKIPPED:n1.
   * GraphTestRunner.assertExecutionOrder depends on the COMPLETE: prefix.
   */
  private static ExecutionListener logger(List<String> executionLog) {
    return new ExecutionListener() {
      @Override
      public void onNodeStart(NodeEvent.NodeStartEvent event) {
        executionLog.add("START:" + event.nodeId());
      }

      @Override
      public void onNodeComplete(NodeEvent.NodeCompleteEvent event) {
        executionLog.add("COMPLETE:" + event.nodeId());
      }

      @Override
      public void onNodeFailed(NodeEvent.NodeFailedEvent event) {
        executionLog.add("FAILED:" + event.nodeId());
      }

      @Override
      public void onNodeSkipped(NodeEvent.NodeSkippedEvent event) {
        executionLog.add("SKIPPED:" + event.nodeId());
      }
    };
  }
}
