// One short example of the test kit: builds a three-node graph, runs it through GraphTestRunner with
// MockOperator bindings, checks a few assertions and prints what happened.

import com.veldemex.bloge.core.control.InvocationDisposition;
import com.veldemex.bloge.core.control.InvocationProvenance;
import com.veldemex.bloge.core.dsl.GraphBuilder;
import com.veldemex.bloge.core.engine.GraphResult;
import com.veldemex.bloge.core.model.Graph;
import com.veldemex.bloge.test.GraphTestRunner;
import com.veldemex.bloge.test.MockOperator;

import java.util.List;
import java.util.Map;

public class GraphKitExample {
    public static void main(String[] args) {
        // The real operators of cart and discount would call other services; the test binds mocks.
        Graph graph = new GraphBuilder("checkout")
                .node("cart", (input, ctx) -> { throw new IllegalStateException("cart service is offline"); })
                .node("discount", (input, ctx) -> { throw new IllegalStateException("pricing service is offline"); })
                .node("total", (input, ctx) -> {
                    // The cast assumes the upstream outputs arrive as a map keyed by node id; no
                    // input function is set on total, so the lambda relies on getting its input in
                    // that shape.
                    Map<?, ?> upstream = (Map<?, ?>) input;
                    // Each list element is unboxed as Integer, so an item of any other type throws
                    // ClassCastException; with the mock's 12 and 30 the sum is 42.
                    int sum = ((List<?>) upstream.get("cart")).stream().mapToInt(item -> (Integer) item).sum();
                    // A missing discount entry fails here with a NullPointerException on unboxing;
                    // with the mocked 5, the output of total is 42 - 5 = 37.
                    return sum - (Integer) upstream.get("discount");
                })
                .dependsOn("cart", "discount")
                .build();
        MockOperator<Object, List<Integer>> cart = MockOperator.returning(List.of(12, 30));
        MockOperator<Object, Integer> discount = MockOperator.returning(5);
        // The map keys must equal the node ids in the graph; total has no entry, and it is later
        // asserted as REAL while cart is asserted as REPLACED.
        GraphTestRunner runner = new GraphTestRunner(Map.of("cart", cart, "discount", discount));

        GraphResult result = runner.execute(graph);

        runner.assertNodeExecuted("total");
        // The expected order is the order in which the three nodes are declared, with total after
        // both of its dependencies.
        runner.assertExecutionOrder("cart", "discount", "total");
        runner.assertInvocation("cart", 1, InvocationDisposition.REPLACED);
        runner.assertInvocation("total", 1, InvocationDisposition.REAL);
        runner.assertControlSatisfied();

        System.out.println("Node statuses of graph '" + graph.name() + "':");
        result.statusMap().forEach((nodeId, status) -> System.out.println(
                "  " + nodeId + ": " + status + ", output " + result.results().getResults().get(nodeId)));
        System.out.println("Recorded invocations:");
        for (InvocationProvenance invocation : runner.invocations()) {
            System.out.println("  " + invocation.key().callSite().nodeId() + " attempt " + invocation.key().attempt()
                    + ": " + invocation.disposition() + " " + invocation.ruleReferences() + ", " + invocation.outcome());
        }
        System.out.println("Mock calls: cart " + cart.callCount() + ", discount " + discount.callCount());
    }
}
