package fr.syronex.pantheon.ariane.model.graph.element.etc;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;

/**
 * A Logical Expression: the condition of an If or a While item, computed on
 * the two variables <b>$0</b> and <b>$1</b>.
 * <p>
 * Supported, from the lowest to the highest precedence:
 * <ul>
 * <li><b>'|'</b> (or), <b>'&amp;'</b> (and), <b>'!'</b> (not);</li>
 * <li>comparisons <b>'&lt;'</b>, <b>'&gt;'</b>, <b>'&lt;='</b>, <b>'&gt;='</b>,
 * <b>'=='</b>, <b>'!='</b>;</li>
 * <li>arithmetic <b>'+'</b>, <b>'-'</b>, <b>'*'</b>, <b>'/'</b>, <b>'%'</b>,
 * <b>'^'</b>, numbers and parentheses.</li>
 * </ul>
 * A value is true when it is not zero, as in the scripts generated from the
 * same formula.
 * <p>
 * <strong>Example.</strong>
 * <pre>
 * &#124;final LogicalExpression expr = new LogicalExpression().compile("$0 &gt; 2*$1 | !($1 == 0)");
 * &#124;System.out.println(expr.evaluate(1, 0));
 * <p>
 * &#124;output: false
 * </pre>
 */
public final class LogicalExpression {
    /**
     * The compiled formula, null until {@link #compile(String)} succeeds on a
     * formula that is not blank.
     */
    private Node _root;
    /**
     * The formula text, read by next() and afterNext() while parsing and returned by toString.
     */
    private String _initialExpression;
    private int _pos;

    /**
     * Compiles a formula. A null or blank formula compiles to nothing, and the
     * caller has to check it is not empty before evaluating.
     * 
     * @param formula
     *            the logical formula.
     * @return this expression, compiled.
     * @throws ArianeArithmeticException
     *             if the formula is not well formed.
     */
    public LogicalExpression compile(String formula) {
        // _root is cleared before parsing, so a compile that throws leaves no compiled formula,
        // not the previous one.
        _initialExpression = formula;
        _root = null;
        if (formula == null || formula.trim().isEmpty())
            return this;
        _pos = 0;
        Node root = parseOr();
        skip();
        // Only whitespace may follow a complete formula, so "$0>1)" is rejected here.
        if (next() == ')')
            error(ArianeSettings.getString("arithmetic.error4"));
        if (next() != '\0')
            error(ArianeSettings.getString("arithmetic.error1"));
        _root = root;
        return this;
    }

    /**
     * Evaluates the compiled formula.
     * 
     * @param value0
     *            value of $0.
     * @param value1
     *            value of $1.
     * @return true when the formula value is not zero.
     */
    public boolean evaluate(double value0, double value1) {
        // With no compiled formula _root is null and this throws NullPointerException. NaN != 0
        // holds, so a NaN result such as 0/0 counts as true.
        return _root.value(value0, value1) != 0;
    }

    /**
     * The message ends with _pos, the character offset reached when parsing
     * stopped.
     */
    private void error(String message) {
        throw new ArianeArithmeticException(ArianeSettings.getString("arithmetic.error0.1") + " " + message + " "
                + ArianeSettings.getString("arithmetic.error0.2") + " " + _pos + ")");
    }

    /**
     * Provides the next character, '\0' at the end of the formula.
     */
    private char next() {
        return _pos >= _initialExpression.length() ? '\0' : _initialExpression.charAt(_pos);
    }

    /**
     * Provides the character after the next one, '\0' at the end of the
     * formula.
     */
    private char afterNext() {
        // One character of lookahead tells "!=" from "!", and "<=" from "<".
        return _pos + 1 >= _initialExpression.length() ? '\0' : _initialExpression.charAt(_pos + 1);
    }

    /**
     * Skips whitespaces.
     */
    private void skip() {
        while (Character.isWhitespace(next()))
            _pos++;
    }

    /**
     * or := and { '|' and }
     */
    private Node parseOr() {
        Node left = parseAnd();
        skip();
        while (next() == '|') {
            _pos++;
            final Node l = left;
            final Node r = parseAnd();
            // Both sides become 1 or 0, so "2 | 0" gives 1, not 2.
            left = (v0, v1) -> (l.value(v0, v1) != 0 || r.value(v0, v1) != 0) ? 1 : 0;
            skip();
        }
        return left;
    }

    /**
     * and := not { '&amp;' not }
     */
    private Node parseAnd() {
        Node left = parseNot();
        skip();
        while (next() == '&') {
            _pos++;
            final Node l = left;
            final Node r = parseNot();
            left = (v0, v1) -> (l.value(v0, v1) != 0 && r.value(v0, v1) != 0) ? 1 : 0;
            skip();
        }
        return left;
    }

    /**
     * not := '!' not | comparison
     */
    private Node parseNot() {
        skip();
        // "!=" is a comparison, so only a '!' not followed by '=' negates.
        if (next() == '!' && afterNext() != '=') {
            _pos++;
            final Node operand = parseNot();
            // "!!$0" gives 1 for any nonzero $0, turning a value into 1 or 0.
            return (v0, v1) -> operand.value(v0, v1) == 0 ? 1 : 0;
        }
        return parseComparison();
    }

    /**
     * comparison := sum [ ('&lt;' | '&gt;' | '&lt;=' | '&gt;=' | '==' | '!=') sum ]
     */
    private Node parseComparison() {
        final Node left = parseSum();
        skip();
        String operator;
        // A single '=' is no operator: in "$0=1" the '=' is left over and compile rejects it.
        // Comparisons do not chain either, so "1<2<3" fails the same way.
        if ((next() == '<' || next() == '>' || next() == '!' || next() == '=') && afterNext() == '=') {
            operator = "" + next() + afterNext();
            _pos += 2;
        } else if (next() == '<' || next() == '>') {
            operator = "" + next();
            _pos++;
        } else {
            return left;
        }
        final Node right = parseSum();
        switch (operator) {
        case "<":
            // Values compare exactly as doubles, so 0.1+0.2==0.3 is false. Every comparison with
            // NaN is false except !=.
            return (v0, v1) -> left.value(v0, v1) < right.value(v0, v1) ? 1 : 0;
        case ">":
            return (v0, v1) -> left.value(v0, v1) > right.value(v0, v1) ? 1 : 0;
        case "<=":
            return (v0, v1) -> left.value(v0, v1) <= right.value(v0, v1) ? 1 : 0;
        case ">=":
            return (v0, v1) -> left.value(v0, v1) >= right.value(v0, v1) ? 1 : 0;
        case "==":
            return (v0, v1) -> left.value(v0, v1) == right.value(v0, v1) ? 1 : 0;
        default:
            return (v0, v1) -> left.value(v0, v1) != right.value(v0, v1) ? 1 : 0;
        }
    }

    /**
     * sum := [ '+' | '-' ] term { ('+' | '-') term }
     */
    private Node parseSum() {
        skip();
        boolean negative = false;
        // Each side of a comparison is a sum, so "$0 > -1" is valid, while "2*-1" is rejected in
        // parsePrimary.
        if (next() == '+' || next() == '-') {
            negative = (next() == '-');
            _pos++;
        }
        Node left = parseTerm();
        if (negative) {
            final Node operand = left;
            left = (v0, v1) -> -operand.value(v0, v1);
        }
        skip();
        // Terms associate left: 8-3-2 gives 3.
        while (next() == '+' || next() == '-') {
            final char op = next();
            _pos++;
            final Node l = left;
            final Node r = parseTerm();
            if (op == '+')
                left = (v0, v1) -> l.value(v0, v1) + r.value(v0, v1);
            else
                left = (v0, v1) -> l.value(v0, v1) - r.value(v0, v1);
            skip();
        }
        return left;
    }

    /**
     * term := factor { ('*' | '/' | '%') factor }
     */
    private Node parseTerm() {
        Node left = parseFactor();
        skip();
        while (next() == '*' || next() == '/' || next() == '%') {
            final char op = next();
            _pos++;
            final Node l = left;
            final Node r = parseFactor();
            if (op == '*')
                left = (v0, v1) -> l.value(v0, v1) * r.value(v0, v1);
            else if (op == '/')
                left = (v0, v1) -> l.value(v0, v1) / r.value(v0, v1);
            else
                left = (v0, v1) -> l.value(v0, v1) % r.value(v0, v1);
            skip();
        }
        return left;
    }

    /**
     * factor := primary [ '^' factor ]
     */
    private Node parseFactor() {
        final Node base = parsePrimary();
        skip();
        if (next() == '^') {
            _pos++;
            // The exponent is parsed as a factor again, so ^ associates right: 2^3^2 is 512.
            final Node exponent = parseFactor();
            return (v0, v1) -> Math.pow(base.value(v0, v1), exponent.value(v0, v1));
        }
        return base;
    }

    /**
     * primary := number | '$0' | '$1' | '(' or ')' | '!' primary
     */
    private Node parsePrimary() {
        skip();
        final char ch = next();
        if (ch == '$') {
            _pos++;
            final char rank = next();
            if (rank != '0' && rank != '1')
                error(ArianeSettings.getString("arithmetic.error2") + " " + ch + rank);
            _pos++;
            if (rank == '0')
                return (v0, v1) -> v0;
            return (v0, v1) -> v1;
        } else if (Character.isDigit(ch) || ch == '.') {
            return parseNumber();
        } else if (ch == '(') {
            _pos++;
            final Node inner = parseOr();
            skip();
            if (next() != ')')
                error(ArianeSettings.getString("arithmetic.error3"));
            _pos++;
            return inner;
        } else if (ch == '!' && afterNext() != '=') {
            // Here '!' takes a whole not-expression, so in "2*!$0+1" it takes "$0+1", giving
            // 2*!($0+1).
            return parseNot();
        } else if (ch == ')') {
            error(ArianeSettings.getString("arithmetic.error4"));
        } else if (ch == '\0') {
            error(ArianeSettings.getString("arithmetic.error6"));
        } else if (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '^' || ch == '%' || ch == '&'
                || ch == '|' || ch == '<' || ch == '>' || ch == '=' || ch == '!') {
            error(ArianeSettings.getString("arithmetic.error5.1") + ch + ArianeSettings.getString("arithmetic.error5.2"));
        } else {
            error(ArianeSettings.getString("arithmetic.error7.1") + ch + ArianeSettings.getString("arithmetic.error7.2"));
        }
        // error always throws, so this null is never returned.
        return null;
    }

    /**
     * Parses a numerical value: digits, an optional fraction and an optional
     * exponent.
     */
    private Node parseNumber() {
        final StringBuilder numerical = new StringBuilder();
        while (Character.isDigit(next())) {
            numerical.append(next());
            _pos++;
        }
        if (next() == '.') {
            numerical.append(next());
            _pos++;
            while (Character.isDigit(next())) {
                numerical.append(next());
                _pos++;
            }
        }
        if (".".equals(numerical.toString()))
            error(ArianeSettings.getString("arithmetic.error14"));
        if (next() == 'E' || next() == 'e') {
            numerical.append(next());
            _pos++;
            if (next() == '+' || next() == '-') {
                numerical.append(next());
                _pos++;
            }
            if (!Character.isDigit(next()))
                error(ArianeSettings.getString("arithmetic.error15"));
            while (Character.isDigit(next())) {
                numerical.append(next());
                _pos++;
            }
        }
        final double value = Double.parseDouble(numerical.toString());
        // The number is parsed once, at compile time, and captured by the node.
        return (v0, v1) -> value;
    }

    @Override
    public String toString() {
        return _initialExpression;
    }

    /**
     * A compiled piece of the formula: its value for given $0 and $1, 1 or 0
     * for the logical parts.
     */
    private interface Node {
        double value(double value0, double value1);
    }
}
