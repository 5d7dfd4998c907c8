// Stand-in for the graph engine's execution control model; the engine itself is not in this repository.
package com.veldemex.bloge.core.control;

import java.time.Instant;

public record ExecutionControlPermit(ExecutionControlAuthority authority, Instant expiresAt) {
}
