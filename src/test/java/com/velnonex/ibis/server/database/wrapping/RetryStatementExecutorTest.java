/*
 * Drives RetryStatementExecutor.execute with a lambda that counts its calls. The tests pin down
 * which SQL errors are retried, how many attempts a retry count allows and which exception is
 * thrown in the end.
 */
package com.velnonex.ibis.server.database.wrapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryStatementExecutorTest {

    @Test
    void retriesTransientErrorsAndDeadlocksUntilSuccess() throws SQLException {
        AtomicInteger calls = new AtomicInteger();
        // The first failure is a rollback exception, the second a plain SQLException with SQLState
        // 40001 and vendor code 1205. Both are retried, and the third call succeeds within the
        // three retries.
        String result = RetryStatementExecutor.execute(() -> {
            int call = calls.incrementAndGet();
            if (call == 1) {
                throw new SQLTransactionRollbackException("victim");
            }
            if (call == 2) {
                throw new SQLException("deadlock", "40001", 1205);
            }
            return "done";
        }, 3, 1L);
        assertEquals("done", result);
        // Three calls: two failures and one success.
        assertEquals(3, calls.get());
    }

    @Test
    void givesUpAfterRetryCountAndThrowsLastError() {
        AtomicInteger calls = new AtomicInteger();
        SQLException last = new SQLTransactionRollbackException("again");
        // A retry count of 2 means one first attempt plus two retries, so three calls. The very
        // exception object of the last failure is rethrown, not wrapped.
        SQLException thrown = assertThrows(SQLException.class, () -> RetryStatementExecutor.execute(() -> {
            calls.incrementAndGet();
            throw last;
        }, 2, 1L));
        assertSame(last, thrown);
        assertEquals(3, calls.get());
    }

    @Test
    void otherErrorsAreNotRetried() {
        AtomicInteger calls = new AtomicInteger();
        // SQLState 42000 is not among the retried cases, so the single failure propagates at once
        // although five retries are allowed.
        assertThrows(SQLException.class, () -> RetryStatementExecutor.execute(() -> {
            calls.incrementAndGet();
            throw new SQLException("syntax error", "42000", 42);
        }, 5, 1L));
        assertEquals(1, calls.get());
    }
}
