// Stand-in for the graph engine's cron expression; the engine itself is not in this repository.
package com.veldemex.bloge.runtime.timer;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * A UNIX five-field cron expression, evaluated in UTC.
 */
public final class CronExpression {
    private static final CronParser PARSER =
            new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX));

    private final ExecutionTime executionTime;

    private CronExpression(ExecutionTime executionTime) {
        this.executionTime = executionTime;
    }

    /**
     * Bad text throws IllegalArgumentException.
     */
    public static CronExpression parse(String expression) {
        return new CronExpression(ExecutionTime.forCron(PARSER.parse(expression)));
    }

    /**
     * The next fire time strictly after {@code after}, or null when there is none.
     */
    public Instant nextFireTime(Instant after) {
        return executionTime.nextExecution(ZonedDateTime.ofInstant(after, ZoneOffset.UTC))
                .map(ZonedDateTime::toInstant)
                .orElse(null);
    }
}
