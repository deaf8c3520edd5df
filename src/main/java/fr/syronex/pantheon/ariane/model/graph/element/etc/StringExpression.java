package fr.syronex.pantheon.ariane.model.graph.element.etc;

import fr.syronex.pantheon.ariane.ArianeSettings;
import fr.syronex.pantheon.ariane.model.exception.ArianeArithmeticException;
import fr.syronex.pantheon.ariane.model.exception.ArianeMissingFormulaException;

/**
 * Used to evaluate an expression where as terms and variables values 
 * Strings are allowed. 
 * <p>
 * Supported operators:
 * <ul>
 * <li><b>'+'</b> concatenates Strings.</li>
 * </ul>
 * <p>
 * Moreover, the function <b>quote</b> is supported; <b>concatenate</b>
 * and <b>substring</b> are recognized by the parser but not evaluated.
 * <p>
 *<strong>Example.</strong>
 * <pre>
 * &#124;final StringExpression expr = new StringExpression("\"3\"+\"a\"", 0);
 * &#124;final String value = expr.evaluate(new String[0]);
 * &#124;System.out.println(value);
 * <p>
 * &#124;output: 3a
 * </pre>
 * <p>
 * <strong>Notice.</strong> While parsing formula, <b>expr</b>
 * is modified in order to speed up later evaluations using the
 * latter formula. 
 * 
 * @see Expression
 */
public final class StringExpression
{
  /** Formula expression under String format*/
  private final String _initialExpression;
  
  /** Formula expression 'coded' in a stack */
  private byte[] _codedExpression;
  
  /** Stack used while evaluating the expression */
  private String[] _stack;
  
  /** Constant values used in expression */
  private String[] _constantStack;
  
  private static final byte PLUS = -1;
  private static final byte MINUS = -2;
  private static final byte POWER = -6;
  
  private static final byte MIN = -11;
  
  private static final byte QUOTE = -21;

  private final byte[] _variables;
  private final int _nbParam;
  
  private final String _functionNamesUnary[] = {
    "quote"
  };

  private final String _functionNamesBinary[] = {
    "concatenate", "substring"
  };

  private int _pos;
  private int _constantStackIndex;
  private int _codeSize;
  
  /** Constructs a new string expression evaluator.
   * @param formula the string expression to be evaluated
   * @param nbParam the number of variables involved in this
   * expression
   */
  public StringExpression(String formula, final int nbParam)
  {
    _nbParam = nbParam;
    _variables = new byte[_nbParam];
    
    _initialExpression = formula;
    // A null or blank formula returns here, so the coded expression, stack and constants stay
    // unset and _codeSize stays 0.
    if (_initialExpression == null ||
        _initialExpression.trim().isEmpty())
      return;
    
    // Variable $i is coded as -34 - i, below every operator and function code, so evaluate can
    // tell the kinds apart by value alone. For example, $1 is coded as -35.
    for (int i = 0; i < _nbParam; i++)
      _variables[i] = (byte) (-34 - i);
    
    // Each emitted code uses at least one source character, and each constant at least its two
    // quotes, so the formula length bounds both arrays. They are trimmed once parsing ends.
    _codedExpression = new byte[formula.length()];
    _constantStack = new String[formula.length()];
    
    _pos = 0;
    _constantStackIndex = 0;
    _codeSize = 0;
    
    parseFormula();
    
    // Anything left after the top-level formula, such as a stray ')' or a second term, is
    // rejected. next() gives '\0' only at the end of input.
    skip();
    if (next() != '\0')
      error(ArianeSettings.getString("arithmetic.error1")); 
    
    // The stack is sized to the deepest point the code reaches, so evaluate needs no bounds
    // growth.
    int stackSize = computeStackUsage();
    
    _stack = new String[stackSize];
    
    byte[] code = new byte[_codeSize];
    System.arraycopy(_codedExpression, 0, code, 0, _codeSize);
    _codedExpression = code;
    
    String[] tmp = new String[_constantStackIndex];
    System.arraycopy(_constantStack, 0, tmp, 0, _constantStackIndex);
    _constantStack = tmp;
  }
  
  /** Returns the value of the current string expression.
   * For instance, if expression is <b>"a"+"b"</b>, the method 
   * returns <b>ab</b>
   * @param val Vector with all values of variables
   */
  public String evaluate(String val[])
  {
    // Codes run in postfix order. Only PLUS and quote produce a value; every other operator or
    // function makes the whole result null.
    // A null or blank formula has no stack and nothing to evaluate.
    if (_stack == null)
      throw new ArianeMissingFormulaException(ArianeSettings.getString("arithmetic.error0"));
    int top = 0;
    
    boolean flag = false;
    int var = 0;
    
    for (int i = 0; i < _codeSize; i++)
    {
      var = 0;
      flag = false;
      // Non-negative codes are constant indices, and -1..-6 are binary operators. Everything lower
      // is a variable or a function.
      if (_codedExpression[i] >= 0)
        _stack[top++] = _constantStack[_codedExpression[i]];
      else if (_codedExpression[i] >= POWER)
      {
        // The right operand is on top, so it is popped first to keep concatenation order.
        final String op2 = _stack[--top];
        final String op1 = _stack[--top];
        String ans = null;
        switch (_codedExpression[i])
        {
          case PLUS:
            ans = op1 + op2;
            break;
          default:
            ans = null;
            
        }
        
        // An unsupported binary operator such as MINUS aborts the evaluation with null.
        if (ans != null)
          _stack[top++] = ans;
        else 
          return ans;
        
      }
      else 
      {
        while (!flag && var < _nbParam)
        {
          if (_codedExpression[i] == _variables[var])
          {
            flag = true;
            // val must hold an entry for every variable index the formula uses.
            _stack[top++] = val[var];
          }
          var ++;
        }
        // A code that is not a variable is a function. Binary function codes also land here and
        // hit the default, which returns null.
        if (!flag)
        {
          final String op1 = _stack[--top];
          String ans = null;
          switch(_codedExpression[i])
          {
            case QUOTE:
              // For example, quote("a") gives 'a'.
              ans = "'" + op1 + "'";
              break;
            default:
              return null;
              
          }
          _stack[top++] = ans;
        }
      }
    }
    // A well-formed postfix program leaves exactly one value, at the bottom of the stack.
    return _stack[0];
  }

  
  /** Throws an arithmetic exception describing an error.
   * @param msg details of the error
   */
  private void error(String msg)
  {
    throw new ArianeArithmeticException(ArianeSettings.getString("arithmetic.error0.1") 
                                        + " " + msg + " " 
                                        + ArianeSettings.getString("arithmetic.error0.2") + " " + _pos + ")" );
  }
  
  
  /** Returns the size of stack used by the current formula.
   * @return size of stack used while evaluating 
   */
  private int computeStackUsage()
  {
    int size = 0;
    int max = 0;
    
    for (int i = 0; i < _codeSize; i++)
    {
      // Constants and variables push one, binary operators pop two and push one, and unary
      // functions keep the depth. For example, "a"+"b" is coded as [0, 1, -1], giving depths 1, 2,
      // 1 and a maximum of 2.
      if (_codedExpression[i] < 0 && !isVariable(i))
        if (_codedExpression[i] >= POWER)
          size--;            /* operator changes stack */
        else
          ;
      else
        if (++size > max)
          max = size;
    }
    
    return max;
  }
  
  private boolean isVariable(int rank)
  {
    // Matches the codes handed out in the constructor, from -34 down to -34 - (_nbParam - 1).
    if (_codedExpression[rank] <= -34 && _codedExpression[rank] > -34 - _nbParam)
      return true;
    
    return false;
  }
  
  /** Retrieves the next character of the expression.
   * @return next character of the expression
   */
  private char next()
  {
    if (_pos >= _initialExpression.length())
      return '\0';
    else
      return(_initialExpression.charAt(_pos));
  }
  
  /** Skips all whitespaces up until the next actual character.*/
  private void skip()
  {
    while (Character.isWhitespace(next())) 
      _pos++;
  }
  
  /** Parses a component of the expression between '+' or '-'.*/ 
  private void parseFormula()
  {
    skip();
    parseTerm();
    skip();
    // '+' and '-' are left-associative: each operator is emitted after its right term, so
    // "a"+"b"+"c" codes as a b + c +.
    while (next() == '+' || next() == '-')
    {
      char op = next();
      _pos++;
      parseTerm();
      _codedExpression[_codeSize++] = (op == '+') ? PLUS : MINUS;
      skip();
    }
  }
  
  /** Parses a single term: a variable, a function call or a string. */
  private void parseTerm()
  {
    skip();
    char ch = next();
    if (ch == '$')
    {
      _pos++;
      // Only a single digit is read, and it must be in '0'..'0'+_nbParam-1, so at most ten
      // variables can be referenced.
      if (Integer.valueOf(next()) < '0' + _nbParam &&  Integer.valueOf(next()) >= '0')
        _codedExpression[_codeSize++] = _variables[-'0' + Integer.valueOf(next())];
      else
        error(ArianeSettings.getString("arithmetic.error2") + " " + ch + next());
      
      // Reached only on success, since error throws. This skips the digit.
      _pos++;
    }
    else if (Character.isLetter(ch)) 
    {
      parseFunction();
    }
    else if (ch == '\"')
    {
      parseString(); 
    }
    else if (ch == ')')
    {
      error(ArianeSettings.getString("arithmetic.error4"));
    }
    else
    {
      error(ArianeSettings.getString("arithmetic.error7.1") + ch +
          ArianeSettings.getString("arithmetic.error7.2"));
    }
  }
  
  /** Parses a function (unary or binary) and 
   * puts the associated code in code stack.*/
  private void parseFunction() 
  {
    String functionName = "";
    
    while (Character.isLetterOrDigit(next()))
    {
      functionName += next();
      _pos++;
    }
    
    // Function names are matched without regard to case.
    functionName = functionName.toLowerCase();
    
    for (int i = 0; i < _functionNamesUnary.length; i++)
    {

      if (functionName.equals(_functionNamesUnary[i]))
      {
        skip();
        if (next() != '(')
          error(ArianeSettings.getString("arithmetic.error8.1`")+ functionName +
              ArianeSettings.getString("arithmetic.error8.2"));
        
        _pos++;
        parseFormula();
        skip();
        if (next() != ')')
          error(ArianeSettings.getString("arithmetic.error9") + functionName + "'.");
        
        _pos++;
        // Unary functions are coded downward from QUOTE and binary ones downward from MIN, by
        // their index in the name tables.
        _codedExpression[_codeSize++] = (byte) (QUOTE - i);
        return;
      }
    }

    for (int i = 0; i < _functionNamesBinary.length; i++)
    {
      if (functionName.equals(_functionNamesBinary[i]))
      {
        skip();
        if (next() != '(')
          error(ArianeSettings.getString("arithmetic.error10.1") + functionName + 
              ArianeSettings.getString("arithmetic.error10.2"));
        _pos++;
        parseFormula();
        skip();
        if (next() != ',')
          error(ArianeSettings.getString("arithmetic.error11") + functionName + "'.");
        _pos++;
        parseFormula();
        skip();
        if (next() != ')')
          error(ArianeSettings.getString("arithmetic.error12") + functionName + "'.");
        _pos++;
        _codedExpression[_codeSize++] = (byte) (MIN - i);
        return;
      }
    }
    
    error(ArianeSettings.getString("arithmetic.error13") + functionName);
  }
  
  /**  Parses a string value and adds it to constant stack.*/
  private void parseString()
  {
    String value = "";
    // skips the opening quote
    _pos++;
    
    // No escape sequence is recognised; the constant ends at the next double quote. A missing
    // closing quote ends the formula too early.
    while (next() != '\"')
    {
      if (next() == '\0')
        error(ArianeSettings.getString("arithmetic.error6"));
      value += next();
      _pos++;
    }
   
    _pos++; // skips the closing quote
       
    // adds current string to constant stack
    _codedExpression[_codeSize++] = (byte) _constantStackIndex;
    // The code takes the index before it is incremented, so the code and the constant slot refer
    // to each other.
    _constantStack[_constantStackIndex++] = value;
    
  }
  
  /** Returns the initial expression.
   * @return the initial expression under String format*/
  @Override
  public String toString()
  {
    return _initialExpression;
  }
  
  
}
