/*
 * Compiles an arithmetic formula with variables $0, $1 and so on into compact postfix byte code
 * once, then evaluates it many times on a stack machine. The constructor drives a recursive
 * descent parser, and all its methods advance the shared cursor _pos and append to
 * _codedExpression. parseFormula handles signs, + and -; parseTerm handles *, / and %;
 * parsePrimary handles numbers, variables, functions, parentheses and right-associative ^. Numbers
 * go to a constant pool referenced by non-negative bytes, while operators, functions and variables
 * use negative codes. computeStackUsage sizes the stack, and evaluate returns NaN on a domain
 * error and throws on an infinite result.
 */
package fr.syronex.pantheon.ariane.model.graph.element.etc;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingFormulaException;

/**
 * An Arithmetic Expression : arithmetic computation with variables.
 */
public final class ArithmeticExpression {
    private final String _initialExpression;
    /**
     * In the postfix code, a byte of 0 or more indexes _constantStack. Codes -1 to -6 are binary
     * operators, -11 and -12 are min and max, -21 to -33 are unary functions, and -34 downward are
     * variables.
     */
    private byte[] _codedExpression;
    private double[] _stack;
    private double[] _constantStack;
    /**
     * evaluate treats every code from POWER (-6) up to -1 as a binary operator, so these values
     * must stay in that range.
     */
    private static final byte PLUS = -1;
    private static final byte MINUS = -2;
    private static final byte TIMES = -3;
    private static final byte DIVIDE = -4;
    private static final byte MODULO = -5;
    private static final byte POWER = -6;
    /**
     * parseFunction emits MIN - i, so min is -11 and max is -12, in the order of
     * _functionNamesBinary.
     */
    private static final byte MIN = -11;
    private static final byte MAX = -12;
    /**
     * parseFunction emits SIN - i, so these codes follow the order of _functionNamesUnary: sin is
     * -21 and sqrt is -32.
     */
    private static final byte SIN = -21;
    private static final byte COS = -22;
    private static final byte TAN = -23;
    private static final byte ASIN = -24;
    private static final byte ACOS = -25;
    private static final byte ATAN = -26;
    private static final byte EXP = -27;
    private static final byte LN = -28;
    private static final byte LOG10 = -29;
    private static final byte LOG2 = -30;
    private static final byte ABS = -31;
    private static final byte SQRT = -32;
    private static final byte UNARYMINUS = -33;
    /**
     * Variable i has code -34 - i, so $0 is -34 and $1 is -35.
     */
    private final byte[] _variables;
    private final int _nbParam;
    private final String[] _functionNamesUnary = { "sin", "cos", "tan", "asin", "acos", "atan", "exp", "ln", "log10", "log2", "abs", "sqrt" };
    private final String[] _functionNamesBinary = { "min", "max" };
    /**
     * Index of the next unread character of the formula; error reports it.
     */
    private int _pos;
    private int _constantStackIndex;
    private int _codeSize;

    /**
     * Build an arithmetic expression, based on a mathematical formula, and on
     * the number of variables used in this formula.
     * 
     * @param formula
     *            arithmetic formula
     * @param nbParam
     *                number of parameters
     */
    public ArithmeticExpression(String formula, int nbParam) {
        _nbParam = nbParam;
        _variables = new byte[_nbParam];
        _initialExpression = formula;
        // A null or blank formula leaves the code and the stack null, so evaluate throws
        // ArianeMissingFormulaException.
        if (_initialExpression == null || _initialExpression.trim().isEmpty()) return;
        // Each emitted byte consumes at least one character, so the formula length bounds both the
        // code size and the number of constants.
        _codedExpression = new byte[formula.length()];
        _constantStack = new double[formula.length()];
        for (int i=0; i<_nbParam; i++)
            _variables[i] = (byte) (-34 -i);

        // Parse
        _pos = 0;
        _constantStackIndex = 0;
        _codeSize = 0;
        parseFormula();
        skip();
        // Leftover input is an error, such as the ')' in "2)" or the 3 in "2 3".
        if (next() != '\0')
            error(ArianeSettings.getString("arithmetic.error1"));

        // Simulate to compute stack usage.
        int stackSize = computeStackUsage();
        _stack = new double[stackSize];
        byte[] code = new byte[_codeSize];
        System.arraycopy(_codedExpression, 0, code, 0, _codeSize);
        _codedExpression = code;
        double[] copy = new double[_constantStackIndex];
        System.arraycopy(_constantStack, 0, copy, 0, _constantStackIndex);
        _constantStack = copy;
    }

    /**
     * Evaluation
     * @param val actual variable values
     * @return the function value, or {@link Double#NaN NaN} when an error occurred.
     */
    public double evaluate(double[] val) {
        // _stack is instance state reused by every call, and the result is left in _stack[0].
        // A null or blank formula has no stack and nothing to evaluate.
        if (_stack == null) {
            throw new ArianeMissingFormulaException(ArianeSettings.getString("arithmetic.error0"));
        }
        // top is the next free slot; a well-formed program ends with exactly one value, at index
        // 0.
        int top = 0;
        for (int i=0; i<_codeSize; i++) {
            int var = 0;
            boolean flag = false;
            if (_codedExpression[i] >= 0) { // Number
                _stack[top++] = _constantStack[_codedExpression[i]];
            } else if (_codedExpression[i] >= POWER) { // Operator
                // The right operand is on top, so "7-2", pushed as constants 7 and 2 and then
                // MINUS, gives 7 - 2 = 5.
                double operande2 = _stack[--top];
                double operande1 = _stack[--top];
                double ans = Double.NaN;
                switch (_codedExpression[i]) {
                case POWER: ans = Math.pow(operande1, operande2); break;
                case MODULO: ans = operande1 % operande2; break;
                case DIVIDE: ans = operande1 / operande2; break;
                case TIMES: ans = operande1 * operande2; break;
                case MINUS: ans = operande1 - operande2; break;
                case PLUS: ans = operande1 + operande2; break;
                }
                // A NaN, such as from 0/0 or 0%0, stops evaluation at once and is returned; an
                // infinity such as 1/0 carries on.
                if (Double.isNaN(ans)) {
                    return ans;
                } else {
                    _stack[top++] = ans;
                }
            } else {
                // A code that matches a variable pushes val at that variable's number, so val must
                // hold at least _nbParam values; any other negative code is a function.
                for (;!flag && var<_nbParam; var++)
                    if (_codedExpression[i] == _variables[var]) { // Variable
                        flag = true;
                        _stack[top++] = val[var];
                    }
                if (!flag) { // Function
                    double operande1 = _stack[--top];
                    double ans = Double.NaN;
                    switch (_codedExpression[i]) {
                    case UNARYMINUS: ans = -operande1; break;
                    // Out-of-domain arguments leave ans as NaN, so sqrt(-4), ln(0) or acos(2) make
                    // evaluate return NaN.
                    case SQRT: if (operande1 >= 0) ans = Math.sqrt(operande1); break;
                    case ABS: ans = Math.abs(operande1); break;
                    // Uses a change of base: log2(8) is ln 8 / ln 2, about 3.
                    case LOG2: if (operande1 > 0) ans = Math.log(operande1) / Math.log(2.0); break;
                    case LOG10: if (operande1 > 0) ans = Math.log(operande1) / Math.log(10.0); break;
                    case LN: if (operande1 > 0) ans = Math.log(operande1); break;
                    case EXP: ans = Math.exp(operande1); break;
                    case ATAN: ans = Math.atan(operande1); break;
                    case ACOS: if (Math.abs(operande1)<=1) ans = Math.acos(operande1); break;
                    case ASIN: if (Math.abs(operande1)<=1) ans = Math.asin(operande1); break;
                    case TAN: ans = Math.tan(operande1); break;
                    case COS: ans = Math.cos(operande1); break;
                    case SIN: ans = Math.sin(operande1); break;
                    case MAX:
                        // The value on top is the second argument, and the value below it is the
                        // first.
                        double operande2 = _stack[--top];
                        ans = operande1 > operande2 ? operande1 : operande2;
                        break;
                    case MIN:
                        operande2 = _stack[--top];
                        ans = operande1 < operande2 ? operande1 : operande2;
                        break;
                    }
                    if (Double.isNaN(ans)) {
                        return ans;
                    } else {
                        _stack[top++] = ans;
                    }
                }
            }
        }
        // Only an infinite final result throws, as with "1/0". An intermediate infinity that ends
        // finite does not: 1/(1/0) returns 0.
        if (Double.isInfinite(_stack[0])) {
            throw new ArianeArithmeticException(ArianeSettings.getString("arithmetic.error17")); //$NON-NLS-1$
        }
        return _stack[0];
    }

    /**
     * Always throws, so callers go on as if it never returns; the message ends with the current
     * _pos.
     */
    private void error(String message) {
        throw new ArianeArithmeticException(ArianeSettings.getString("arithmetic.error0.1") + " "+message+" "+ArianeSettings.getString("arithmetic.error0.2")+" "+_pos+")"); //$NON-NLS-1$
    }

    /**
     * Simulates the stack depth. Each constant or variable adds one, and each binary operator (-6
     * to -1) removes one. Other codes, including min and max, count as leaving the depth
     * unchanged. For "1+2*3", coded 1 2 3 TIMES PLUS, the depths run 1, 2, 3, 2, 1, so the stack
     * gets 3 slots.
     */
    private int computeStackUsage() {
        int size = 0;
        int max = 0;
        for (int i=0; i<_codeSize; i++) {
            if (_codedExpression[i] < 0 && !isVariable(i)) { // It's an operator.
                if(_codedExpression[i] >= POWER) {
                    size--;
                }
            } else {
                if (++size > max) {
                    max = size;
                }
            }
        }
        return max;
    }

    /**
     * Tells if the i-th bytecode is a variable reference.
     */
    private boolean isVariable(int i) {
        // Variable codes run from -34 down to -34 - _nbParam + 1.
        if (_codedExpression[i] <= -34 && _codedExpression[i] > -34-_nbParam)
            return true;
        return false;
    }

    /**
     * Provides the next character.
     */
    private char next() {
        // '\0' marks the end of input; parsePrimary reports it as a missing operand.
        return _pos >= _initialExpression.length() ? '\0' : _initialExpression.charAt(_pos);
    }

    /**
     * Skips whitespaces.
     */
    private void skip() {
        while (Character.isWhitespace(next()))
            _pos++;
    }

    /**
     * Formulas construction
     */
    private void parseFormula() {
        // A single leading sign applies to the whole first term. So "-3*$0+7" codes 3 $0 TIMES
        // UNARYMINUS 7 PLUS, and "-2^2" is -4.
        boolean negative = false;
        skip();// expression au debut delimitee par des espaces
        // eval unary minus? || -(-3*x+7)*(2*x+5)
        if (next() == '+' || next() == '-') {
            negative = (next() == '-');
            _pos++;
            skip() ;
        }

        parseTerm();

        // unary
        if (negative) {
            _codedExpression[_codeSize++] = UNARYMINUS;
        }
        skip();

        // These operators associate left: "5-2-1" codes 5 2 MINUS 1 MINUS, giving 2.
        while (next() == '+' || next() == '-') {
            char op = next() ;
            _pos++;
            // The term after an operator can't start with a sign, so "2--3" and "2*-3" fail in
            // parsePrimary, while "2-(-3)" works.
            parseTerm();
            _codedExpression[_codeSize++] = (op == '+') ? PLUS : MINUS;
            skip();
        }
    }


    private void parseTerm() {
        parsePrimary();

        skip();

        // *, / and % share one precedence level and associate left; ^ binds tighter and to the
        // right (parsePrimary), so 2*3^2 is 18, 2^3^2 is 512 and -2^2 is -4.
        while (next() == '*' || next() == '/' || next() =='^' || next() == '%'){
            char op = next();
            _pos++;
            parsePrimary();
            if (op == '*') {
                _codedExpression[_codeSize++] = TIMES;
            } else if (op == '/') {
                _codedExpression[_codeSize++] = DIVIDE;
            } else if (op == '^') {
                _codedExpression[_codeSize++] = POWER;
            } else if (op == '%') {
                _codedExpression[_codeSize++] = MODULO;
            }
            skip();
        }
    }


    private void parsePrimary() {
        skip();

        char ch = next();

        // Only one digit may follow '$', from '0' (char code 48) up to the digit before _nbParam.
        // With _nbParam 2, $0 and $1 pass and $2 fails.
        if (ch == '$') { // variable
            _pos++;
            if (Integer.valueOf(next()) < 48+_nbParam && Integer.valueOf(next()) >= 48) {
                _codedExpression[_codeSize++] = _variables[Integer.valueOf(next())-48];
            } else {
                error(ArianeSettings.getString("arithmetic.error2") + " "+ch+next());
            }
            _pos++;
        } else if (Character.isLetter(ch)) { // function
            parseFunction();
        } else if (Character.isDigit(ch) || ch == '.') { // nombre
            parseNumber();
        } else if (ch == '(') {
            _pos++;
            parseFormula();
            skip();
            if (next() != ')')
                error(ArianeSettings.getString("arithmetic.error3"));
            _pos++;
        } else if (ch == ')') {
            error(ArianeSettings.getString("arithmetic.error4"));
        } else if (ch=='+' || ch=='-' || ch=='*' || ch=='/' || ch =='^') {
            error(ArianeSettings.getString("arithmetic.error5.1") + ch+ArianeSettings.getString("arithmetic.error5.2"));
        } else if (ch == 0) {
            error(ArianeSettings.getString("arithmetic.error6"));
        } else {
            error(ArianeSettings.getString("arithmetic.error7.1") + ch+ArianeSettings.getString("arithmetic.error7.2"));
        }
        // A power takes the next primary, which takes its own power first: 2^3^2 is 2^(3^2).
        skip();
        if (next() == '^') {
            _pos++;
            parsePrimary();
            _codedExpression[_codeSize++] = POWER;
        }
    }

    /**
     * Parse a function.
     */
    private void parseFunction() {
        String fonctionName = "";

        // Letters and digits both go into the name, so log10 and log2 are read whole. Lowercasing
        // lets SIN match sin.
        while (Character.isLetterOrDigit(next())) {
            fonctionName += next();
            _pos++;
        }
        fonctionName = fonctionName.toLowerCase();

        for (int i=0; i<_functionNamesUnary.length; i++) {
            if (fonctionName.equals(_functionNamesUnary[i])) {
                skip();
                if (next() != '(')
                    error(ArianeSettings.getString("arithmetic.error8.1`") + fonctionName+ArianeSettings.getString("arithmetic.error8.2"));
                _pos++;
                parseFormula();
                skip();
                if (next() != ')')
                    error(ArianeSettings.getString("arithmetic.error9") + fonctionName + "'.");
                _pos++;
                // sqrt, at index 11, gives -21 - 11 = -32, which is SQRT.
                _codedExpression[_codeSize++] = (byte) (SIN - i);
                return ;
            }
        }

        for (int i=0; i<_functionNamesBinary.length; i++) {
            if (fonctionName.equals(_functionNamesBinary[i])) {
                skip();
                if (next() != '(')
                    error(ArianeSettings.getString("arithmetic.error10.1") + fonctionName+ArianeSettings.getString("arithmetic.error10.2"));
                _pos++;
                parseFormula();
                skip();
                if (next() != ',')
                    error(ArianeSettings.getString("arithmetic.error11") + fonctionName + "'.");
                _pos++;
                parseFormula();
                skip();
                if (next() != ')')
                    error(ArianeSettings.getString("arithmetic.error12") + fonctionName + "'.");
                _pos++;
                _codedExpression[_codeSize++] = (byte) (MIN - i);
                return ;
            }
        }

        error(ArianeSettings.getString("arithmetic.error13") + fonctionName);

    }

    /**
     * Parse a numerical value.
     */
    private void parseNumber() {
        // A number is digits, then an optional '.' with digits, then an optional signed exponent.
        // ".5" and "5." are accepted, "." alone and "1e" are errors, and "2e3" is 2000.
        String numerical = "";

        // part entiere
        while(Character.isDigit(next())) {
            numerical += next();
            _pos++;
        }

        // part fractionnaire
        if(next()=='.') {
            numerical += next();
            _pos++;
            while(Character.isDigit(next())) {
                numerical += next();
                _pos++;
            }
        }
        if (".".equals(numerical))
            error(ArianeSettings.getString("arithmetic.error14"));

        // puissance
        if(next()=='E' || next()=='e') {
            numerical += next();
            _pos++;
            if(next()=='+' || next()=='-') {
                numerical += next();
                _pos++;
            }
            if(!Character.isDigit(next()))
                error(ArianeSettings.getString("arithmetic.error15"));
            while(Character.isDigit(next())) {
                numerical += next();
                _pos++;
            }
        }

        double value;
        try {
            value = Double.parseDouble(numerical);
        } catch (NumberFormatException e) {
            value = Double.NaN;
        }

        if(Double.isNaN(value)) {
            error(ArianeSettings.getString("arithmetic.error16.1") + numerical+ArianeSettings.getString("arithmetic.error16.2"));
        }
        // For "2+3" the code is 0 1 PLUS, with the pool [2, 3].
        _codedExpression[_codeSize++] = (byte) (_constantStackIndex);
        _constantStack[_constantStackIndex++] = value;
    }

    public String toString() {
        // Returns the formula as given, or null if it was null.
        return _initialExpression;
    }
}
