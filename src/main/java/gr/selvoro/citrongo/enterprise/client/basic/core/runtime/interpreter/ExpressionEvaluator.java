/*
 * Evaluates a condition written as "if <condition>" or "else if <condition>" and returns its truth
 * value, with ${...} and @{...} placeholders resolved through VariableResolver using a map of item
 * values. A Lexer built on StreamTokenizer turns the text into token codes. parse reads them one
 * at a time while a shunting-yard pass moves operands and operators into postfix order on one
 * stack. buildExpression then pops that stack into a tree of operand and operator objects, and
 * evaluate on the root gives the result. Any syntax or evaluation error makes parse return false.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

import timber.log.Timber;

/**
 * Parse state lives in instance fields that parse and every helper share, so calls on one instance
 * must not overlap. Each parse call rebuilds the lexer and clears both stacks before it starts.
 */
public class ExpressionEvaluator {

    /**
     * Code of the token under the cursor. Every currentTokenIs check reads it, and nextToken and
     * match advance it.
     */
    private int _token;
    private Lexer _lexer;

    /**
     * Shunting-yard output in postfix order. Operators are stored here too because Operator
     * extends Operand, and buildExpression consumes the stack from its top.
     */
    Stack<Operand> _operandStack = new Stack<Operand>();
    /**
     * Holds pending operators and left-bracket markers during the shunting-yard pass. It is empty
     * again once prepareExpressionTree returns without throwing.
     */
    Stack<Operator> _operatorStack = new Stack<Operator>();


    /**
     * Returns false, not an exception, for every failure: bad syntax, a null expression (no
     * tokenizer is built, so the first token read throws), or an empty condition. itemsValues is
     * passed on unchanged to VariableResolver for each placeholder.
     */
    public boolean parse(String expression, HashMap<String, String> itemsValues) {

        if (_lexer != null) {
            _lexer = null;
        }

        _lexer = new Lexer(expression);
        // Clearing first matters because a call that threw skipped the clears after evaluation and
        // left both stacks filled.
        _operandStack.clear();
        _operatorStack.clear();
        try {
            // Primes _token. All later checks look at this current token.
            nextToken();
            // A leading "else" is dropped, so "else if x" evaluates exactly like "if x".
            if (currentTokenIs(Token.Else)) {
                nextToken();
                // spaces are tokens of their own (see Lexer), so the ones before "if" go too
                while (currentTokenIs(' ')) {
                    nextToken();
                }
            }

            // Any other first token throws here, and parse then returns false. That includes a
            // space before "if", because spaces are tokens.
            match(Token.If);
            Operand expressionValue = expression(itemsValues);

            // null means the operand stack was empty, for example for the text "if " with nothing
            // after it.
            if (expressionValue == null) {
                return false;
            }

            boolean value = false;

            value = expressionValue.evaluate();

            // Operands that the tree did not use, as in "if a b", are dropped here.
            _operandStack.clear();
            _operatorStack.clear();

            if (CompilationConfiguration.isConditionEvaluationLoggingEnabled()) Timber.d("expression [" + expression + "] with params " + itemsValues.toString() + " evaluated to " + String.valueOf(value));

            return value;

        } catch (IOException e) {
            e.printStackTrace();
            if (CompilationConfiguration.isConditionEvaluationLoggingEnabled()) Timber.d("expression [" + expression + "] with params " + itemsValues.toString() + " throwed " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            if (CompilationConfiguration.isConditionEvaluationLoggingEnabled()) Timber.d("expression [" + expression + "] with params " + itemsValues.toString() + " throwed " + e.getMessage());
        }

        // Reached only after an exception, so callers get the same false for a syntax error as for
        // a false condition.
        return false;
    }


    /**
     * The order is fixed: buildExpression pops from the postfix stack, so that stack must be
     * complete first.
     */
    private Operand expression(HashMap<String, String> itemsValues) throws Exception {

        prepareExpressionTree();
        return buildExpression(itemsValues);
    }

    // Reorders the token stream into postfix order on the operand stack (shunting-yard).
    private void prepareExpressionTree() throws Exception {

        // Each branch advances the cursor itself (the getCurrentTokenAs helpers call nextToken),
        // so every pass of the loop consumes at least one token.
        while (!currentTokenIs(Token.Eof)) {

            if (currentTokenIsOperand()) {

                _operandStack.push(getCurrentTokenAsOperand());

            } else if (currentTokenIsOperator()) {

                Operator op1 = getCurrentTokenAsOperator();

                // Moves to the output every stacked operator that binds at least as tightly as
                // op1. A left-bracket marker has precedence 0 and every real operator has 1 to 5,
                // so the loop always stops at an open bracket.
                while (!_operatorStack.isEmpty()) {

                    Operator op2 = _operatorStack.peek();

                    // Worked example: for "a || b && c", && (2) does not satisfy 2 <= 1 against ||
                    // (1), so it stacks on top. The output is a b c && ||, which means a || (b &&
                    // c). For "!!a", the second ! is right-to-left and 5 < 5 is false, so it
                    // stacks and the result nests as !(!a).
                    if ((op1.getAssociativity() == OperatorAssociativity.LeftToRight &&
                            op1.getPrecedence() <= op2.getPrecedence()) ||
                            (op1.getAssociativity() == OperatorAssociativity.RightToLeft &&
                                    op1.getPrecedence() < op2.getPrecedence())) {

                        _operandStack.push(_operatorStack.pop());

                    } else {
                        break;
                    }

                }

                _operatorStack.push(op1);

            } else if (currentTokenIs(Token.LeftBracket)) {

                _operatorStack.push(new LeftBracketOperator());
                nextToken();

            } else if (currentTokenIs(Token.RightBracket)) {

                // Moves operators to the output until the matching '(' is found. The marker itself
                // is discarded, never output.
                boolean leftBracketFound = false;
                while (!_operatorStack.isEmpty()) {

                    Operator op2 = _operatorStack.peek();
                    if (op2 instanceof LeftBracketOperator) {

                        leftBracketFound = true;
                        _operatorStack.pop();
                        break;

                    } else {

                        _operandStack.push(_operatorStack.pop());

                    }

                }

                // A ')' with no open bracket before it, as in "if a)", ends here.
                if (!leftBracketFound) {
                    throw new Exception("syntax error, ')' expected");
                }

                nextToken();

            } else {

                // Spaces, a lone '=' or '$', ':' or '}' outside a placeholder, and any other
                // unrecognised token are skipped without effect.
                nextToken();

            }

        }

        // Drains the remaining operators in stack order. A bracket still here means a '(' was
        // never closed, as in "if (a".
        while (!_operatorStack.isEmpty()) {
            Operator topOp = _operatorStack.pop();

            if (topOp instanceof LeftBracketOperator || topOp instanceof RightBracketOperator) {
                throw new Exception("syntax error, unmatched brackets ");
            }

            _operandStack.push(topOp);
        }

    }


    /**
     * Builds the tree by popping from the top of the postfix stack. The popped item is the root. A
     * binary operator first receives the next complete subexpression as its right operand, then
     * the one below it as its left. For "a < b" the output is a b <: '<' gets b, then a. Swapping
     * the two set calls would reverse every comparison. An empty stack yields null, and operators
     * given null operands evaluate to false.
     */
    private Operand buildExpression(HashMap<String, String> itemsValues) throws Exception {

        Operand expression = null;

        if (!_operandStack.isEmpty()) {

            expression = _operandStack.pop();

            if (expression instanceof Operator) {

                if (expression instanceof BinaryOperator) {

                    BinaryOperator operator = (BinaryOperator) expression;
                    operator.setRhsOperand(buildExpression(itemsValues));
                    operator.setLhsOperand(buildExpression(itemsValues));

                } else
                if (expression instanceof UnaryOperator) {

                    UnaryOperator operator = (UnaryOperator) expression;
                    operator.setRhsOperand(buildExpression(itemsValues));

                } else {
                    throw new Exception("Unknown type of operator found");
                }

            } else
            if (expression instanceof Operand) {

                if (expression instanceof VariableOperand) {

                    VariableOperand variableOperand = (VariableOperand)expression;
                    // The rebuilt placeholder text and the item map go to VariableResolver. The
                    // result is then typed like literal text, so a resolved "5" compares
                    // numerically with 5.
                    String variableValue = VariableResolver.getInstance().replaceVariables(variableOperand.getValue(), itemsValues);
                    expression = typedOperandFromIdentifier(variableValue);
                }

            } else {
                throw new Exception("expression tree error");
            }

        }
        return expression;

    }

    /**
     * Token codes shared by Lexer and parser. Single characters such as ':', '(', ')' and '}' are
     * their own character values, because the lexer returns an ordinary character unchanged.
     */
    private class Token {

        public static final int Colon = ':';

        /**
         * A lone '<' or '>' leaves the lexer as its own character code, which these two constants
         * equal. No translation is needed for those two operators.
         */
        public static final int LessThan = 60;
        public static final int GreaterThan = 62;

        public static final int LeftBracket = '(';
        public static final int RightBracket = ')';

        public static final int RightCurlyBracket = '}';


        /**
         * Codes from 1000 up cannot clash with raw tokens. StreamTokenizer returns ordinary
         * characters only below 256 and reports words, numbers and end of input as negative types.
         */
        public static final int Eof = 1000;
        public static final int Number = 1001;
        public static final int Identifier = 1002;
        public static final int Equal = 1003;
        public static final int NotEqual = 1004;
        public static final int True = 1005;
        public static final int False = 1006;
        public static final int If = 1007;
        public static final int Else = 1008;
        public static final int Empty = 1009;
        public static final int LessEqualThan = 1010;
        public static final int GreaterEqualThan = 1011;
        public static final int LogicalAnd = 1012;
        public static final int LogicalOr = 1013;
        public static final int LogicalNot = 1014;
        public static final int Variable = 1015;
        public static final int XmlVariable = 1016;
        public static final int ElementId = 1017;

    }


    /**
     * These are the tokens that start an operand. ElementId counts as one even though it carries
     * no value.
     */
    private boolean currentTokenIsOperand() {

        return currentTokenIs(Token.Identifier) ||
                currentTokenIs(Token.Number) ||
                currentTokenIs(Token.True) ||
                currentTokenIs(Token.False) ||
                currentTokenIs(Token.Empty) ||
                currentTokenIs(Token.Variable) ||
                currentTokenIs(Token.XmlVariable) ||
                currentTokenIs(Token.ElementId);

    }


    /**
     * Consumes every token of one operand and leaves the cursor on the token after it.
     */
    private Operand getCurrentTokenAsOperand() throws Exception {

        Operand operand = null;

        if (currentTokenIs(Token.Identifier)) {
            // The string is read after advancing. Only word and quoted tokens overwrite the
            // lexer's string value, so it still holds this identifier when a space, bracket or
            // operator follows.
            nextToken();
            operand = typedOperandFromIdentifier(_lexer.getStringValue());
        } else
        if (currentTokenIs(Token.Number)) {
            nextToken();
            // Read after advancing for the same reason. Only a number token overwrites
            // _numericValue.
            operand = new NumericOperand(_lexer.getNumericValue());
        } else
        if (currentTokenIs(Token.True)) {
            nextToken();
            operand = new BooleanOperand(true);
        } else
        if (currentTokenIs(Token.False)) {
            nextToken();
            operand = new BooleanOperand(false);
        } else
        if (currentTokenIs(Token.Empty)) {
            nextToken();
            operand = new EmptyValueOperand();
        } else
        if (currentTokenIs(Token.Variable)) {

            // The lexer has already consumed "${". This reads a name, an optional ':' with a
            // second name, and the closing '}'. Spaces inside the braces are tokens too, so "${
            // name}" throws here.
            nextToken();

            if (_token != Token.Identifier) {
                throw new Exception("Variable name expected");
            }

            String varNameSpace = "";
            // Read before advancing, because the next token may be a word that replaces the string
            // value.
            String varName = _lexer.getStringValue();

            nextToken();

            if (currentTokenIs(Token.Colon)) {
                varNameSpace = varName;
                nextToken();
                if (_token != Token.Identifier) {
                    throw new Exception("Variable name expected");
                }
                varName = _lexer.getStringValue();
                nextToken();
            }

            // A missing '}' throws through match and makes parse return false.
            match(Token.RightCurlyBracket);

            String variableName = "";
            // Rebuilds a uniform placeholder text. The tokens app, ':', lang give "${app:lang}",
            // and a single name x gives "${x}".
            if (!(varNameSpace.length() == 0)) {
                variableName = String.format("${%s:%s}", varNameSpace, varName);
            } else {
                variableName = String.format("${%s}", varName);
            }

            operand = new VariableOperand(variableName);

        } else
        if (currentTokenIs(Token.XmlVariable)) {

            // "@{" takes exactly one name with no namespace. A ':' inside makes match fail on the
            // '}' check.
            nextToken();

            if (_token != Token.Identifier) {
                throw new Exception("Xml Attribute name expected");
            }

            String varName = _lexer.getStringValue();
            nextToken();

            match(Token.RightCurlyBracket);

            String attributeName = "";
            attributeName = String.format("@{%s}", varName);

            operand = new VariableOperand(attributeName);

        } else
        if (currentTokenIs(Token.ElementId)) {

            // The lexer has already consumed the name after '%', so the operand has no value and
            // acts as empty. "%title == empty" is true, because both sides are false in the
            // fallback comparison of ==.
            nextToken();

            operand = new EmptyValueOperand();

        } else {
            throw new Exception("operand error");
        }

        return operand;

    }

    /**
     * Only text that is a whole number is a number, so "12abc" and "2024-01-05" stay text. No
     * grouping separators are read, so the one separator in the text is the decimal one: "1.5"
     * reads as 1.5 and "1,5" (German) as 1.5 under any device locale. An empty string fails all
     * three and stays an identifier.
     */
    private Operand typedOperandFromIdentifier(String identifierValue) {

        Operand operand;

        // Try parse with the device locale
        try {
            // Formats are tried in order: device locale, German, US. The first one that consumes
            // the whole text decides the value, and a leading minus is accepted, so "-3" becomes
            // -3.0.
            Number value = parseWholeNumber(NumberFormat.getNumberInstance(), identifierValue);
            operand = new NumericOperand(value.doubleValue());
        } catch (ParseException p1) {
            // Try parse with German format
            try {
                Number value = parseWholeNumber(NumberFormat.getNumberInstance(Locale.GERMAN), identifierValue);
                operand = new NumericOperand(value.doubleValue());
            } catch (ParseException p2) {
                // Try parse with US format, otherwise keep it as a plain identifier
                try {
                    Number value = parseWholeNumber(NumberFormat.getNumberInstance(Locale.US), identifierValue);
                    operand = new NumericOperand(value.doubleValue());
                } catch (ParseException e) {
                    // Text that no format reads in full stays text. "1.2.3" stops after "1.2"
                    // under the US format and after "1" under the German one, so it fails all
                    // three.
                    operand = new IdentifierOperand(identifierValue);
                }
            }
        }

        return operand;

    }

    /**
     * Turns off grouping on the given format and throws unless every character was consumed.
     * NumberFormat.parse alone accepts a prefix: "12abc" gives 12 with the index at 2, and the
     * length check against 5 rejects it.
     */
    private Number parseWholeNumber(NumberFormat format, String text) throws ParseException {

        format.setGroupingUsed(false);
        ParsePosition position = new ParsePosition(0);
        Number value = format.parse(text, position);
        if (value == null || position.getIndex() != text.length()) {
            throw new ParseException(text, position.getIndex());
        }
        return value;

    }

    /**
     * These are the tokens the shunting-yard pass treats as operators.
     */
    private boolean currentTokenIsOperator() {

        return currentTokenIs(Token.Equal) ||
                currentTokenIs(Token.NotEqual) ||
                currentTokenIs(Token.LessThan) ||
                currentTokenIs(Token.LessEqualThan) ||
                currentTokenIs(Token.GreaterThan) ||
                currentTokenIs(Token.GreaterEqualThan) ||
                currentTokenIs(Token.LogicalAnd) ||
                currentTokenIs(Token.LogicalOr) ||
                currentTokenIs(Token.LogicalNot);

    }

    /**
     * Creates a new operator object for each occurrence, because each tree node stores its own
     * operands.
     */
    private Operator getCurrentTokenAsOperator() throws Exception {

        Operator operator = null;

        if (currentTokenIs(Token.Equal)) {
            nextToken();
            operator = new EqualOperator();
        } else
        if (currentTokenIs(Token.NotEqual)) {
            nextToken();
            operator = new NotEqualOperator();
        } else
        if (currentTokenIs(Token.LessThan)) {
            nextToken();
            operator = new LessThanOperator();
        } else
        if (currentTokenIs(Token.LessEqualThan)) {
            nextToken();
            operator = new LessEqualThanOperator();
        } else
        if (currentTokenIs(Token.GreaterThan)) {
            nextToken();
            operator = new GreaterThanOperator();
        } else
        if (currentTokenIs(Token.GreaterEqualThan)) {
            nextToken();
            operator = new GreaterEqualThanOperator();
        } else
        if (currentTokenIs(Token.LogicalAnd)) {
            nextToken();
            operator = new AndOperator();
        } else
        if (currentTokenIs(Token.LogicalOr)) {
            nextToken();
            operator = new OrOperator();
        } else
        if (currentTokenIs(Token.LogicalNot)) {
            nextToken();
            operator = new NotOperator();
        } else {
            throw new Exception("operator not supported");
        }

        return operator;

    }

    /**
     * Base of every tree node. The defaults are false, no associativity and precedence 0. That 0
     * is what stops the popping loop in prepareExpressionTree at a left-bracket marker.
     */
    private class Operand {

        boolean evaluate() {
            return false;
        }

        public OperatorAssociativity getAssociativity() {
            return OperatorAssociativity.None;
        }

        public int getPrecedence() {
            return 0;
        }

    }

    private class BooleanOperand extends Operand {

        public BooleanOperand(boolean value) {
            super();
            _value = value;
        }

        private boolean _value;

        @Override
        boolean evaluate() {
            return _value;
        }

    }

    /**
     * Text value: a plain word, quoted text, or a resolved placeholder that did not read as a
     * number.
     */
    private class IdentifierOperand extends Operand {

        public IdentifierOperand(String value) {
            super();
            _value = value;
        }

        private String _value;

        public String getValue() {
            return _value;
        }

        @Override
        boolean evaluate() {
            // Text is true unless it is empty or equals "false" in any case. "no" is true, "FALSE"
            // is false. "0" never reaches here, because it is typed as a number.
            return !(_value == null ||
                    _value.length() == 0 ||
                    StringUtils.equalsIgnoreCase(_value, "false"));
        }

    }

    /**
     * Carries rebuilt placeholder text such as "${name}". buildExpression replaces every one that
     * reaches the tree with a typed operand.
     */
    private class VariableOperand extends Operand {

        public VariableOperand(String variable) {
            super();
            _variable = variable;
        }

        private String _variable;

        public String getValue() {
            return _variable;
        }

        @Override
        boolean evaluate() {
            return false;
        }

    }

    private class NumericOperand extends Operand {

        public NumericOperand(double value) {
            super();
            _value = value;
        }

        private double _value;

        public double getValue() {
            return _value;
        }

        @Override
        boolean evaluate() {
            // Nonzero is true. 0, -0.0 and NaN are false, since NaN fails both comparisons.
            return _value > 0 || _value < 0;
        }

    }

    /**
     * Produced by the keyword "empty" and by "%name". It is always false, which gives it special
     * meaning only in == and !=.
     */
    private class EmptyValueOperand extends Operand {

        public EmptyValueOperand() {
            super();
        }

        @Override
        boolean evaluate() {
            return false;
        }

    }


    /**
     * Lets operators share the operand stack and tree with operands. Only Binary and Unary
     * subclasses are accepted by buildExpression.
     */
    private class Operator extends Operand {

        private Operator() {
            super();
        }

    }

    /**
     * The setters do nothing here. Each concrete operator overrides them to store its operands,
     * and buildExpression calls the right-hand setter before the left.
     */
    private class BinaryOperator extends Operator {

        private BinaryOperator() {
            super();
        }

        public void setLhsOperand(Operand lhs) {

        }

        public void setRhsOperand(Operand rhs) {

        }

    }

    private class UnaryOperator extends Operator {

        private UnaryOperator() {
            super();
        }

        public void setRhsOperand(Operand rhs) {

        }

    }

    /**
     * Marker that lives only on the operator stack. ')' removes it, and a leftover one throws, so
     * it never reaches the tree.
     */
    private class LeftBracketOperator extends Operator {

        private LeftBracketOperator() {
            super();
        }

    }

    private class RightBracketOperator extends Operator {

        private RightBracketOperator() {
            super();
        }

    }

    /**
     * Prefix '!'. It is right-to-left with the top precedence 5, so "!a == b" parses as (!a) == b.
     */
    private class NotOperator extends UnaryOperator {

        public NotOperator() {
            super();
        }

        private Operand _rhs;

        @Override
        public void setRhsOperand(Operand rhs) {
            _rhs = rhs;
        }

        @Override
        boolean evaluate() {
            // A missing operand gives false rather than true, so a bare "if !" is false.
            return _rhs != null && !_rhs.evaluate();
        }

        @Override
        public OperatorAssociativity getAssociativity() {
            return OperatorAssociativity.RightToLeft;
        }

        @Override
        public int getPrecedence() {
            return 5;
        }

    }

    /**
     * Precedence 2: above || and below == and !=.
     */
    private class AndOperator extends BinaryOperator {

        public AndOperator() {
            super();
        }

        private Operand _lhs;
        private Operand _rhs;

        @Override
        public void setLhsOperand(Operand lhs) {
            _lhs = lhs;
        }

        @Override
        public void setRhsOperand(Operand rhs) {
            _rhs = rhs;
        }

        @Override
        boolean evaluate() {
            // Short-circuits: the right side is not evaluated when the left is false. A missing
            // operand makes the result false.
            return _lhs != null && _rhs != null && _lhs.evaluate() && _rhs.evaluate();
        }

        @Override
        public OperatorAssociativity getAssociativity() {
            return OperatorAssociativity.LeftToRight;
        }

        @Override
        public int getPrecedence() {
            return 2;
        }

    }

    private class OrOperator extends BinaryOperator {

        public OrOperator() {
            super();
        }

        private Operand _lhs;
        private Operand _rhs;

        @Override
        public void setLhsOperand(Operand lhs) {
            _lhs = lhs;
        }

        @Override
        public void setRhsOperand(Operand rhs) {
            _rhs = rhs;
        }

        @Override
        boolean evaluate() {
            // Both operands must exist, even though one true side would be enough.
            return _lhs != null && _rhs != null && (_lhs.evaluate() || _rhs.evaluate());
        }

        @Override
        public OperatorAssociativity getAssociativity() {
            return OperatorAssociativity.LeftToRight;
        }

        @Override
        public int getPrecedence() {
            return 1;
        }

    }

    private class EqualOperator extends BinaryOperator {

        public EqualOperator() {
            super();
        }

        private Operand _lhs;
        private Operand _rhs;

        @Override
        public void setLhsOperand(Operand lhs) {
            _lhs = lhs;
        }

        @Override
        public void setRhsOperand(Operand rhs) {
            _rhs = rhs;
        }

        @Override
        boolean evaluate() {


            boolean result = true;

            // A missing operand gives false. The checks below dispatch on the pair of operand
            // types, and the first match decides.
            if (_lhs != null && _rhs != null) {

                if (_lhs instanceof NumericOperand && _rhs instanceof NumericOperand) {

                    NumericOperand lhs = (NumericOperand)_lhs;
                    NumericOperand rhs = (NumericOperand)_rhs;

                    if (lhs.getValue() != rhs.getValue()) {
                        result = false;
                    }

                } else if (_lhs instanceof IdentifierOperand && _rhs instanceof IdentifierOperand) {

                    IdentifierOperand lhs = (IdentifierOperand)_lhs;
                    IdentifierOperand rhs = (IdentifierOperand)_rhs;

                    // Text equality ignores case, so 'Yes' == 'yes' is true.
                    result = lhs.getValue().equalsIgnoreCase(rhs.getValue());

                } else if (_lhs instanceof IdentifierOperand && _rhs instanceof EmptyValueOperand) {

                    // Text equals empty only when the text is "", for example a placeholder
                    // resolved to an empty string.
                    IdentifierOperand lhs = (IdentifierOperand)_lhs;

                    if (lhs.getValue().length() != 0) {
                        result = false;
                    }

                } else if (_lhs instanceof EmptyValueOperand && _rhs instanceof IdentifierOperand) {

                    IdentifierOperand rhs = (IdentifierOperand)_rhs;

                    if (rhs.getValue().length() != 0) {
                        result = false;
                    }

                } else if (    (_lhs instanceof NumericOperand && _rhs instanceof IdentifierOperand)
                            || (_lhs instanceof IdentifierOperand && _rhs instanceof NumericOperand)) {

                    // A number never equals text. 5 == 'abc' is false, while '5' == 5 is true
                    // because '5' is typed as a number.
                    result = false;


                } else {

                    // Other pairs compare truth values. A placeholder resolved to "0" == empty
                    // gives false == false, which is true. true == 'yes' is true as well.
                    result = _lhs.evaluate() == _rhs.evaluate();

                }

            } else {
                result = false;
            }

            return result;
        }

        @Override
        public OperatorAssociativity getAssociativity() {
            return OperatorAssociativity.LeftToRight;
        }

        @Override
        public int getPrecedence() {
            return 3;
        }

    }

    /**
     * Mirrors == case for case, except that a missing operand also gives false here. != is
     * therefore not the negation of == when an operand is absent.
     */
    private class NotEqualOperator extends BinaryOperator {

        public NotEqualOperator() {
            super();
        }

        private Operand _lhs;
        private Operand _rhs;

        @Override
        public void setLhsOperand(Operand lhs) {
            _lhs = lhs;
        }

        @Override
        public void setRhsOperand(Operand rhs) {
            _rhs = rhs;
        }

        @Override
        boolean evaluate() {


            boolean result = true;

            if (_lhs != null && _rhs != null) {

                if (_lhs instanceof NumericOperand && _rhs instanceof NumericOperand) {

                    NumericOperand lhs = (NumericOperand)_lhs;
                    NumericOperand rhs = (NumericOperand)_rhs;

                    if (lhs.getValue() == rhs.getValue()) {
                        result = false;
                    }

                } else if (_lhs instanceof IdentifierOperand && _rhs instanceof IdentifierOperand) {

                    IdentifierOperand lhs = (IdentifierOperand)_lhs;
                    IdentifierOperand rhs = (IdentifierOperand)_rhs;

                    if (lhs.getValue().equalsIgnoreCase(rhs.getValue())) {
                        result = false;
                    }

                } else if (_lhs instanceof IdentifierOperand && _rhs instanceof EmptyValueOperand) {

                    IdentifierOperand lhs = (IdentifierOperand)_lhs;

                    // Text differs from empty exactly when it has at least one character.
                    if (lhs.getValue().length() <= 0) {
                        result = false;
                    }
                } else if (_lhs instanceof EmptyValueOperand && _rhs instanceof IdentifierOperand) {

                    IdentifierOperand rhs = (IdentifierOperand)_rhs;

                    if (rhs.getValue().length() <= 0) {
                        result = false;
                    }
                } else if ((_lhs instanceof NumericOperand && _rhs instanceof IdentifierOperand)
                        || (_lhs instanceof IdentifierOperand && _rhs instanceof NumericOperand)) {

                    // A number and text always differ.
                    result = true;

                } else {

                    // Other pairs compare truth values. false != empty is false, because both
                    // sides are false.
                    result = _lhs.evaluate() != _rhs.evaluate();

                }

            } else {
                result = false;
            }

            return result;
        }

        @Override
        public OperatorAssociativity getAssociativity() {
            return OperatorAssociativity.LeftToRight;
        }

        @Override
        public int getPrecedence() {
            return 3;
        }

    }

    /**
     * Relational operators share precedence 4 and bind tighter than == and !=. "a < b == c" groups
     * as (a < b) == c.
     */
    private class LessThanOperator extends BinaryOperator {

        public LessThanOperator() {
            super();
        }

        private Operand _lhs;
        private Operand _rhs;

        @Override
        public void setLhsOperand(Operand lhs) {
            _lhs = lhs;
        }

        @Override
        public void setRhsOperand(Operand rhs) {
            _rhs = rhs;
        }

        @Override
        boolean evaluate() {

            boolean result = true;

            if (_lhs != null && _rhs != null) {

                // Numbers compare numerically, so a value read from '10' is greater than one read
                // from '9'.
                if (_lhs instanceof NumericOperand && _rhs instanceof NumericOperand) {
                    NumericOperand lhs = (NumericOperand)_lhs;
                    NumericOperand rhs = (NumericOperand)_rhs;

                    if (!(lhs.getValue() < rhs.getValue())) {
                        result = false;
                    }
                } else if (_lhs instanceof IdentifierOperand && _rhs instanceof IdentifierOperand) {

                    IdentifierOperand lhs = (IdentifierOperand)_lhs;
                    IdentifierOperand rhs = (IdentifierOperand)_rhs;

                    // Text order uses String.compareTo, which is case-sensitive, unlike ==. "B" <
                    // "a" is true, since 'B' sorts before 'a'.
                    int comparisonResult = lhs.getValue().compareTo(rhs.getValue());

                    if (comparisonResult >= 0) {
                        result = false;
                    }

                } else {
                    // Mixed types, booleans and empty values are never less than anything.
                    result = false;
                }

            } else  {
                result = false;
            }
            return result;
        }

        @Override
        public OperatorAssociativity getAssociativity() {
            return OperatorAssociativity.LeftToRight;
        }

        @Override
        public int getPrecedence() {
            return 4;
        }

    }

    private class LessEqualThanOperator extends BinaryOperator {

        public LessEqualThanOperator() {
            super();
        }

        private Operand _lhs;
        private Operand _rhs;

        @Override
        public void setLhsOperand(Operand lhs) {
            _lhs = lhs;
        }

        @Override
        public void setRhsOperand(Operand rhs) {
            _rhs = rhs;
        }

        @Override
        boolean evaluate() {

            boolean result = true;

            if (_lhs != null && _rhs != null) {

                if (_lhs instanceof NumericOperand && _rhs instanceof NumericOperand) {
                    NumericOperand lhs = (NumericOperand)_lhs;
                    NumericOperand rhs = (NumericOperand)_rhs;

                    if (!(lhs.getValue() <= rhs.getValue())) {
                        result = false;
                    }
                } else if (_lhs instanceof IdentifierOperand && _rhs instanceof IdentifierOperand) {

                    IdentifierOperand lhs = (IdentifierOperand)_lhs;
                    IdentifierOperand rhs = (IdentifierOperand)_rhs;

                    // Text order is case-sensitive, as in <. Equal text satisfies <=.
                    int comparisonResult = lhs.getValue().compareTo(rhs.getValue());

                    if (comparisonResult > 0) {
                        result = false;
                    }

                } else {
                    // Any other pair of types gives false.
                    result = false;
                }

            } else  {
                result = false;
            }
            return result;
        }

        @Override
        public OperatorAssociativity getAssociativity() {
            return OperatorAssociativity.LeftToRight;
        }

        @Override
        public int getPrecedence() {
            return 4;
        }

    }

    private class GreaterThanOperator extends BinaryOperator {

        public GreaterThanOperator() {
            super();
        }

        private Operand _lhs;
        private Operand _rhs;

        @Override
        public void setLhsOperand(Operand lhs) {
            _lhs = lhs;
        }

        @Override
        public void setRhsOperand(Operand rhs) {
            _rhs = rhs;
        }

        @Override
        boolean evaluate() {

            boolean result = true;

            if (_lhs != null && _rhs != null) {

                if (_lhs instanceof NumericOperand && _rhs instanceof NumericOperand) {
                    NumericOperand lhs = (NumericOperand)_lhs;
                    NumericOperand rhs = (NumericOperand)_rhs;

                    if (!(lhs.getValue() > rhs.getValue())) {
                        result = false;
                    }
                } else if (_lhs instanceof IdentifierOperand && _rhs instanceof IdentifierOperand) {

                    IdentifierOperand lhs = (IdentifierOperand)_lhs;
                    IdentifierOperand rhs = (IdentifierOperand)_rhs;

                    // Text order is case-sensitive, as in <.
                    int comparisonResult = lhs.getValue().compareTo(rhs.getValue());

                    if (comparisonResult <= 0) {
                        result = false;
                    }

                } else {
                    // Any other pair of types gives false.
                    result = false;
                }

            } else  {
                result = false;
            }
            return result;
        }

        @Override
        public OperatorAssociativity getAssociativity() {
            return OperatorAssociativity.LeftToRight;
        }

        @Override
        public int getPrecedence() {
            return 4;
        }
    }

    private class GreaterEqualThanOperator extends BinaryOperator {

        public GreaterEqualThanOperator() {
            super();
        }

        private Operand _lhs;
        private Operand _rhs;

        @Override
        public void setLhsOperand(Operand lhs) {
            _lhs = lhs;
        }

        @Override
        public void setRhsOperand(Operand rhs) {
            _rhs = rhs;
        }

        @Override
        boolean evaluate() {

            boolean result = true;

            if (_lhs != null && _rhs != null) {

                if (_lhs instanceof NumericOperand && _rhs instanceof NumericOperand) {
                    NumericOperand lhs = (NumericOperand)_lhs;
                    NumericOperand rhs = (NumericOperand)_rhs;

                    if (!(lhs.getValue() >= rhs.getValue())) {
                        result = false;
                    }
                } else if (_lhs instanceof IdentifierOperand && _rhs instanceof IdentifierOperand) {

                    IdentifierOperand lhs = (IdentifierOperand)_lhs;
                    IdentifierOperand rhs = (IdentifierOperand)_rhs;

                    // Text order is case-sensitive. Equal text satisfies >=.
                    int comparisonResult = lhs.getValue().compareTo(rhs.getValue());

                    if (comparisonResult < 0) {
                        result = false;
                    }

                } else {
                    // Any other pair of types gives false.
                    result = false;
                }

            } else  {
                result = false;
            }
            return result;
        }

        @Override
        public OperatorAssociativity getAssociativity() {
            return OperatorAssociativity.LeftToRight;
        }

        @Override
        public int getPrecedence() {
            return 4;
        }
    }

    /**
     * None belongs to operands and bracket markers, which never get compared in the popping loop
     * as op1.
     */
    private enum OperatorAssociativity {
        None,
        LeftToRight,
        RightToLeft,
    }

    /**
     * Wraps a StreamTokenizer and maps its results to Token codes. It keeps the last word or
     * quoted string and the last number for the parser to read.
     */
    private class Lexer {

        final private int STRING_QUOTE_CHAR = '\'';
        final private int STRING_DOUBLE_QUOTE_CHAR = '\"';

        private StreamTokenizer _inputTokenizer;
        private String _stringValue;
        private int _numericValue;

        /**
         * With a null input the tokenizer stays null, so the first getToken throws and parse
         * returns false.
         */
        public Lexer(String inputString) {

            if (inputString != null) {

                _inputTokenizer = new StreamTokenizer(
                        new BufferedReader(new StringReader(inputString), 8192));

                _inputTokenizer.ordinaryChar('_');
                // A space becomes a token of its own instead of being skipped. Tabs and other
                // control characters are still treated as whitespace.
                _inputTokenizer.ordinaryChar(' ');

                // '_' becomes part of words, so names like item_id stay one token.
                _inputTokenizer.wordChars('_', '_');

                // Clearing these characters first removes their number attribute. StreamTokenizer
                // checks the number attribute before the word attribute, so without the clear they
                // would still start a number.
                _inputTokenizer.ordinaryChars('-', '.');
                _inputTokenizer.ordinaryChars('0', '9');

                // Digits, '-' and '.' become word characters, so "12", "1.5" and "2024-01-05"
                // arrive as word text, and typedOperandFromIdentifier decides whether each is a
                // number.
                _inputTokenizer.wordChars('-', '.');
                _inputTokenizer.wordChars('0', '9');

                // Text in single or double quotes arrives as one token with the quotes removed.
                _inputTokenizer.quoteChar(STRING_QUOTE_CHAR);
                _inputTokenizer.quoteChar(STRING_DOUBLE_QUOTE_CHAR);

            }

        }

        /**
         * Returns a Token code for words, quoted text, end of input and two-character operators.
         * Any other character comes back as its own code.
         */
        public int getToken()
                throws IOException {

            int currentInputToken;

            currentInputToken = _inputTokenizer.nextToken();

            switch (_inputTokenizer.ttype) {
                case StreamTokenizer.TT_WORD: {

                    _stringValue = _inputTokenizer.sval;

                    // Keywords match in any case, so "IF", "True" and "Empty" are all recognised.
                    if (_stringValue.equalsIgnoreCase("true")) {
                        currentInputToken = Token.True;

                    } else if (_stringValue.equalsIgnoreCase("false")) {
                        currentInputToken = Token.False;


                    } else if (_stringValue.equalsIgnoreCase("if")) {
                        currentInputToken = Token.If;

                    } else if (_stringValue.equalsIgnoreCase("else")) {
                        currentInputToken = Token.Else;

                    } else if (_stringValue.equalsIgnoreCase("empty")) {
                        currentInputToken = Token.Empty;

                    } else {
                        currentInputToken = Token.Identifier;
                    }

                    break;
                }


                case StreamTokenizer.TT_NUMBER: {

                    // The cast truncates toward zero, so 2.7 would become 2.
                    _numericValue = (int) _inputTokenizer.nval;
                    currentInputToken = Token.Number;

                    break;
                }

                case STRING_QUOTE_CHAR:
                case STRING_DOUBLE_QUOTE_CHAR:
                {
                    // Quoted text skips the keyword checks: 'true' and 'empty' stay text rather
                    // than becoming keywords.
                    _stringValue = _inputTokenizer.sval;
                    currentInputToken = Token.Identifier;

                    break;
                }

                case StreamTokenizer.TT_EOF: {
                    currentInputToken = Token.Eof;
                    break;
                }

                // Two-character operators are found by reading one more token. If it does not
                // complete the operator, pushBack makes the next nextToken return that token
                // again.
                default: {

                    char inputChar = (char)currentInputToken;

                    if (inputChar == '=') {
                        char nextChar = (char)_inputTokenizer.nextToken();
                        if (nextChar == '=') {
                            currentInputToken = Token.Equal;
                        } else {
                            // A lone '=' is returned as its own character, which the parser skips.
                            _inputTokenizer.pushBack();
                        }
                    } else if (inputChar == '!') {
                        char nextChar = (char)_inputTokenizer.nextToken();
                        if (nextChar == '=') {
                            currentInputToken = Token.NotEqual;
                        } else {
                            _inputTokenizer.pushBack();
                            // '!' not followed by '=' is logical not, so "!=x" cannot be written
                            // to mean not-x.
                            currentInputToken = Token.LogicalNot;
                        }
                    } else if (inputChar == '<') {
                        char nextChar = (char)_inputTokenizer.nextToken();
                        if (nextChar == '=') {
                            currentInputToken = Token.LessEqualThan;
                        } else {
                            // A lone '<' keeps its character code, which is Token.LessThan.
                            _inputTokenizer.pushBack();
                        }
                    } else if (inputChar == '>') {
                        char nextChar = (char)_inputTokenizer.nextToken();
                        if (nextChar == '=') {
                            currentInputToken = Token.GreaterEqualThan;
                        } else {
                            _inputTokenizer.pushBack();
                        }
                    } else if (inputChar == '&') {
                        char nextChar = (char)_inputTokenizer.nextToken();
                        if (nextChar == '&') {
                            currentInputToken = Token.LogicalAnd;
                        } else {
                            // A single '&' or '|' stays a plain character and is skipped by the
                            // parser.
                            _inputTokenizer.pushBack();
                        }
                    } else if (inputChar == '|') {
                        char nextChar = (char)_inputTokenizer.nextToken();
                        if (nextChar == '|') {
                            currentInputToken = Token.LogicalOr;
                        } else {
                            _inputTokenizer.pushBack();
                        }
                    } else if (inputChar == '$') {
                        char nextChar = (char)_inputTokenizer.nextToken();
                        if (nextChar == '{') {
                            // "${" and "@{" start placeholders. The name and closing brace are
                            // read by getCurrentTokenAsOperand.
                            currentInputToken = Token.Variable;
                        } else {
                            _inputTokenizer.pushBack();
                        }
                    } else if (inputChar == '@') {
                        char nextChar = (char)_inputTokenizer.nextToken();
                        if (nextChar == '{') {
                            currentInputToken = Token.XmlVariable;
                        } else {
                            _inputTokenizer.pushBack();
                        }
                    } else if (inputChar == '%') {
                        // '%' followed by a plain word or quoted text becomes ElementId, and that
                        // name token is consumed with it. Otherwise '%' stays a plain character.
                        int followingToken = getToken();
                        if (followingToken == Token.Identifier) {
                            currentInputToken = Token.ElementId;
                        } else {
                            _inputTokenizer.pushBack();
                        }
                    }

                    break;
                }

            }

            return currentInputToken;
        }

        public String getStringValue() {
            return _stringValue;
        }

        public int getNumericValue() {
            return _numericValue;
        }

    }

    private boolean currentTokenIs(int token) {
        return _token == token;
    }

    private void nextToken()
            throws IOException {
        _token = _lexer.getToken();
    }

    /**
     * Throws on any other token and advances only on success, so after a match the cursor is on
     * the following token.
     */
    private void match(int token)
            throws Exception {

        if (_token != token) {
            throw new Exception("Syntax error");
        }
        nextToken();
    }

}
