/*
 * Builds the parenthesised id list for SQL IN clauses.
 */
package com.zennotec.analytics.common.store;

class DataUtils {
    /** "(1,2,3)" for an SQL in-clause. */
    static String buildIds(String[] ids) {
        // An empty array gives "()".
        return "(" + String.join(",", ids) + ")";
    }
}
