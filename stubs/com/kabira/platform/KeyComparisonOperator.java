// Stand-in for the host runtime: the comparison a key query makes on a field.
package com.kabira.platform;

public enum KeyComparisonOperator {
    EQ("="),
    LT("<"),
    LTE("<="),
    GT(">"),
    GTE(">=");

    private final String symbol;

    KeyComparisonOperator(String symbol) {
        this.symbol = symbol;
    }

    /**
     * @return the SQL comparison.
     */
    public String getSymbol() {
        return symbol;
    }
}
