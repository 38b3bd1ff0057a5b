/*
 * Compiles a PDF Type 4 (PostScript calculator) function from a stream into a flat list of
 * literals and operator names, then evaluates that list on an operand stack each time transform is
 * called. parse reads tokens through getToken, which echoes every consumed character into
 * codeString, and parseCode builds code recursively, encoding each brace block as an if or ifelse
 * entry followed by jump indexes. transform seeds a fresh PSStack with the inputs, runs exec from
 * index 0 and pops the results, clamping each to range. exec only reads code, and each call gets
 * its own stack.
 */
package com.cylevex.pdf.lib.pdf;

import java.util.Arrays;
import java.util.Vector;

class PostScriptFunction extends Function {
    /**
     * Returns null, after logging, when init rejects dict, when no range is set, when funcObj is
     * not a stream, or when the code is malformed. codeString must exist before the first getToken
     * call because getToken appends to it. Each exit after reset closes the stream.
     */
    static PostScriptFunction parse(Object funcObj, PDFDict dict) {
        PostScriptFunction func;
        PDFStream str;

        func = new PostScriptFunction();
        if (!func.init(dict)) {
            return null;
        }

        if (!func.hasRange) {
            PDFError.error(-1, "Type 4 function is missing range");
            return null;
        }

        if (!(funcObj instanceof PDFStream)) {
            PDFError.error(-1, "Type 4 function isn't a stream");
            return null;
        }
        str = (PDFStream)funcObj;

        // check for an initial left brace
        func.codeString = new StringBuffer();
        str.reset();
        String token = func.getToken(str);
        // getToken interns its result, so == against the literal "{" compares correctly; the same
        // holds for every token and operator comparison in parseCode and exec.
        if (token == null || token != "{") {
            PDFError.error(-1, "Expected '{' at start of PostScript function");
            str.close();
            return null;
        }

        // parse the PS code
        func.code = new Vector<Object>();
        if (!func.parseCode(str)) {
            str.close();
            return null;
        }

        str.close();
        return func;
    }

    int getType() { return 4; }

    /**
     * Inputs are pushed in order, so in[m-1] ends on top, and outputs are popped in reverse, so
     * the top value lands in out[n-1]. With code "{ 2 mul }" and in[0] = 0.3, the stack ends
     * holding real 0.6, which then becomes out[0] after clamping to range[0]. A missing or
     * non-numeric result is logged by popNum and read as 0 before clamping.
     */
    void transform(double[] in, double[] out) {
        PSStack stack = new PSStack();
        for (int i = 0; i < m; ++i) {
            stack.pushReal(in[i]);
        }
        exec(stack, 0);
        for (int i = n-1; i >= 0; --i) {
            out[i] = stack.popNum();
            if (out[i] < (double)range[i][0]) {
                out[i] = (double)range[i][0];
            } else if ((double)out[i] > (double)range[i][1]) {
                out[i] = (double)range[i][1];
            }
        }
    }

    /**
     * Must stay sorted for Arrays.binarySearch in parseCode, and each name also needs a branch in
     * exec or exec throws. if and ifelse are not listed, so they are accepted only right after one
     * or two blocks.
     */
    private static final String[] opNames = {
        "abs", "add", "and", "atan", "bitshift", "ceiling", "copy",
        "cos", "cvi", "cvr", "div", "dup", "eq", "exch", "exp", "false",
        "floor", "ge", "gt", "idiv", "index", "le", "ln", "log", "lt",
        "mod", "mul", "ne", "neg", "not", "or", "pop", "roll", "round",
        "sin", "sqrt", "sub", "true", "truncate", "xor"};

    /**
     * Appends entries until the matching "}", which is appended too, and returns false after
     * logging on any error. Layout for "dup 0 gt { pop 1 } if }": indexes 0 to 2 hold dup, 0, gt;
     * index 3 gets "if", 4 stays null and 5 gets 9; the block fills 6 to 8 with pop, 1, "}"; the
     * outer "}" lands at 9.
     */
    boolean parseCode(PDFStream str) {
        int c, opPtr, elsePtr;
        boolean isReal;
        String token;

        while (true) {
            if ((token = getToken(str)) == null) {
                PDFError.error(-1, "Unexpected end of PostScript function stream");
                return false;
            }
            c = token.charAt(0);
            // A token is numeric when it starts with a digit, '.' or '-', and becomes a Double
            // only when a '.' appears after its first character.
            if ((c >= '0' && c <= '9') || c == '.' || c == '-') {
                isReal = false;
                for (int i = 1; i < token.length(); ++i) {
                    if (token.charAt(i) == '.') {
                        isReal = true;
                        break;
                    }
                }
                try {
                    if (isReal) {
                        code.add(Double.valueOf(token));
                    } else {
                        code.add(Integer.valueOf(token));
                    }
                } catch (NumberFormatException e) {
                    // Unparsable numeric tokens, such as "-" alone or "1-2" (which getToken
                    // returns as one token), are stored as integer 0 instead of failing the parse.
                    code.add(new Integer(0));
                }
            } else if (token == "{") {
                // Three reserved slots: the operator name, the else-block start index, and the
                // index just past all blocks; the first block's code begins at opPtr + 3.
                opPtr = code.size();

                code.add(null); // operator
                code.add(null); // start of the else block
                code.add(null); // end of the blocks

                // parse code until we reach the matching }
                if (!parseCode(str)) {
                    return false;
                }

                // handle one or two code blocks:
                //   {} if
                //   {} {} ifelse
                if ((token = getToken(str)) == null) {
                    PDFError.error(-1, "Unexpected end of PostScript function stream");
                    return false;
                }
                if (token == "{") {
                    elsePtr = code.size();
                    if (!parseCode(str)) {
                        return false;
                    }
                    if ((token = getToken(str)) == null) {
                        PDFError.error(-1, "Unexpected end of PostScript function stream");
                        return false;
                    }
                } else {
                    elsePtr = -1;
                }

                // handle if/ifelse operator
                if (token == "if") {
                    if (elsePtr >= 0) {
                        PDFError.error(-1, "Got 'if' operator with two blocks in PostScript function");
                        return false;
                    }
                    code.set(opPtr + 0, "if");
                    // The jump target is the index just past the block's closing "}", where exec
                    // resumes whether or not the block ran.
                    code.set(opPtr + 2, new Integer(code.size()));
                } else if (token == "ifelse") {
                    if (elsePtr < 0) {
                        PDFError.error(-1, "Got 'ifelse' operator with one blocks in PostScript function");
                        return false;
                    }
                    code.set(opPtr + 0, "ifelse");
                    code.set(opPtr + 1, new Integer(elsePtr));
                    code.set(opPtr + 2, new Integer(code.size()));
                } else {
                    PDFError.error(-1, "Expected if/ifelse operator in PostScript function");
                    return false;
                }
            } else if (token == "}") {
                // This "}" entry is what makes exec return, both at the end of a block and at the
                // end of the whole function.
                code.add("}");
                break;
            } else {
                if (Arrays.binarySearch(opNames, token) < 0) {
                    PDFError.error(-1, "Unknown operator '" + token + "' in PostScript function");
                    return false;
                }
                code.add(token);
            }
        }

        return true;
    }

    /**
     * Skips whitespace and %-comments running to the next CR or LF, then reads one token: a single
     * brace, a run of digits, '.' and '-', or a run of letters and digits. lookChar peeks, so the
     * character ending a token stays for the next call. Every consumed character, comments
     * included, goes into codeString. For input "  3.5add", two calls return "3.5" and "add".
     */
    String getToken(PDFStream str) {
        StringBuffer token = new StringBuffer();
        boolean comment = false;
        int c;
        while ((c = str.getChar()) != -1) {
            codeString.append((char)c);
            if (comment) {
                if (c == '\n' || c == '\r') {
                    comment = false;
                }
            } else if (c == '%') {
                comment = true;
            } else if (!Lexer.isSpace(c)) {
                break;
            }
        }

        if (c == '{' || c == '}') {
            token.append((char)c);
        } else if ((c >= '0' && c <= '9') || c == '.' || c == '-') {
            do {
                token.append((char)c);
                c = str.lookChar();
                if (!((c >= '0' && c <= '9') ||
                      c == '.' ||
                      c == '-')) {
                    break;
                }
                c = str.getChar();
                codeString.append((char)c);
            } while (c != -1);
        } else {
            do {
                token.append((char)c);
                c = str.lookChar();
                if (!((c >= '0' && c <= '9') ||
                      (c >= 'A' && c <= 'Z') ||
                      (c >= 'a' && c <= 'z'))) {
                    break;
                }
                c = str.getChar();
                codeString.append((char)c);
            } while (c != -1);
        }
        return token.toString().intern();
    }

    /**
     * Runs code from pc until a "}" entry, pushing literals and applying operators. Integer
     * arithmetic is used only when topIsInt or topTwoAreInts hold; otherwise operands are read as
     * doubles and the result is real. Nested blocks run through recursive calls, so recursion
     * depth follows brace nesting.
     */
    void exec(PSStack stack, int pc) {
        Object cmd;
        int b;
        boolean bv;
        double x;

        while (true) {
            cmd = code.elementAt(pc++);
            if (cmd instanceof Integer) {
                stack.pushInt(((Integer)cmd).intValue());
            } else if (cmd instanceof Double) {
                stack.pushReal(((Double)cmd).doubleValue());

            } else if (cmd == "abs") {
                if (stack.topIsInt()) {
                    stack.pushInt(Math.abs(stack.popInt()));
                } else {
                    stack.pushReal(Math.abs(stack.popNum()));
                }
            } else if (cmd == "add") {
                // 2 3 add gives int 5, while 2 3.0 add gives real 5.0.
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushInt(stack.popInt() + b);
                } else {
                    x = stack.popNum();
                    stack.pushReal(stack.popNum() + x);
                }
            } else if (cmd == "and") {
                // Two ints are combined bitwise; otherwise both operands are popped as booleans,
                // and a non-boolean is logged and read as false.
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushInt(stack.popInt() & b);
                } else {
                    bv = stack.popBool();
                    stack.pushBool(stack.popBool() && bv);
                }
            } else if (cmd == "atan") {
                // The top value is the denominator: 1 0 atan computes atan2(1, 0), about 1.5708.
                x = stack.popNum();
                stack.pushReal(Math.atan2(stack.popNum(), x));
            } else if (cmd == "bitshift") {
                // The shift count is on top; a positive count shifts left and a negative one
                // shifts right with zero fill: 5 2 bitshift gives 20, 20 -2 bitshift gives 5.
                b = stack.popInt();
                x = stack.popInt();
                if (b > 0) {
                    stack.pushInt((int)x << b);
                } else if (b < 0) {
                    stack.pushInt((int)x >>> -b);
                } else {
                    stack.pushInt((int)x);
                }
            } else if (cmd == "ceiling") {
                // An Integer is left untouched; a real is rounded up but stays real, so 1.2
                // ceiling gives 2.0.
                if (!stack.topIsInt()) {
                    stack.pushReal(Math.ceil(stack.popNum()));
                }
            } else if (cmd == "copy") {
                stack.copy(stack.popInt());
            } else if (cmd == "cos") {
                stack.pushReal(Math.cos(stack.popNum()));
            } else if (cmd == "cvi") {
                if (!stack.topIsInt()) {
                    stack.pushInt((int)stack.popNum());
                }
            } else if (cmd == "cvr") {
                if (!stack.topIsReal()) {
                    stack.pushReal(stack.popNum());
                }
            } else if (cmd == "div") {
                x = stack.popNum();
                stack.pushReal(stack.popNum() / x);
            } else if (cmd == "dup") {
                stack.copy(1);
            } else if (cmd == "eq") {
                // Ints compare as ints, mixed numbers as doubles (1 1.0 eq is true), anything else
                // as booleans.
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushBool(stack.popInt() == b);
                } else if (stack.topTwoAreNums()) {
                    x = stack.popNum();
                    stack.pushBool(stack.popNum() == x);
                } else {
                    bv = stack.popBool();
                    stack.pushBool(stack.popBool() == bv);
                }
            } else if (cmd == "exch") {
                stack.roll(2, 1);
            } else if (cmd == "exp") {
                x = stack.popNum();
                stack.pushReal(Math.pow(stack.popNum(), x));
            } else if (cmd == "false") {
                stack.pushBool(false);
            } else if (cmd == "floor") {
                if (!stack.topIsInt()) {
                    stack.pushReal(Math.floor(stack.popNum()));
                }
            } else if (cmd == "ge") {
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushBool(stack.popInt() >= b);
                } else {
                    x = stack.popNum();
                    stack.pushBool(stack.popNum() >= x);
                }
            } else if (cmd == "gt") {
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushBool(stack.popInt() > b);
                } else {
                    x = stack.popNum();
                    stack.pushBool(stack.popNum() > x);
                }
            } else if (cmd == "idiv") {
                // The divisor is on top and Java division truncates toward zero, so -7 2 idiv
                // gives -3. A zero divisor is logged, the dividend dropped and 0 pushed.
                b = stack.popInt();
                if (b == 0) {
                    PDFError.error(-1, "Division by zero in PostScript function");
                    stack.popInt();
                    stack.pushInt(0);
                } else {
                    stack.pushInt(stack.popInt() / b);
                }
            } else if (cmd == "index") {
                stack.index(stack.popInt());
            } else if (cmd == "le") {
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushBool(stack.popInt() <= b);
                } else {
                    x = stack.popNum();
                    stack.pushBool(stack.popNum() <= x);
                }
            } else if (cmd == "ln") {
                stack.pushReal(Math.log(stack.popNum()));
            } else if (cmd == "log") {
                stack.pushReal(Math.log(stack.popNum()) / Math.log(10));
            } else if (cmd == "lt") {
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushBool(stack.popInt() < b);
                } else {
                    x = stack.popNum();
                    stack.pushBool(stack.popNum() < x);
                }
            } else if (cmd == "mod") {
                // Java % keeps the dividend's sign: -7 3 mod gives -1.
                b = stack.popInt();
                if (b == 0) {
                    PDFError.error(-1, "Division by zero in PostScript function");
                    stack.popInt();
                    stack.pushInt(0);
                } else {
                    stack.pushInt(stack.popInt() % b);
                }
            } else if (cmd == "mul") {
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushInt(stack.popInt() * b);
                } else {
                    x = stack.popNum();
                    stack.pushReal(stack.popNum() * x);
                }
            } else if (cmd == "ne") {
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushBool(stack.popInt() != b);
                } else if (stack.topTwoAreNums()) {
                    x = stack.popNum();
                    stack.pushBool(stack.popNum() != x);
                } else {
                    bv = stack.popBool();
                    stack.pushBool(stack.popBool() != bv);
                }
            } else if (cmd == "neg") {
                if (stack.topIsInt()) {
                    stack.pushInt(-stack.popInt());
                } else {
                    stack.pushReal(-stack.popNum());
                }
            } else if (cmd == "not") {
                if (stack.topIsInt()) {
                    stack.pushInt(~stack.popInt());
                } else {
                    stack.pushBool(!stack.popBool());
                }
            } else if (cmd == "or") {
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushInt(stack.popInt() | b);
                } else {
                    bv = stack.popBool();
                    stack.pushBool(stack.popBool() || bv);
                }
            } else if (cmd == "pop") {
                stack.pop();
            } else if (cmd == "roll") {
                // The shift amount is popped before the count, matching the operand order "n j
                // roll".
                b = stack.popInt();
                stack.roll(stack.popInt(), b);
            } else if (cmd == "round") {
                if (!stack.topIsInt()) {
                  // floor(x + 0.5) sends halves upward: 2.5 gives 3.0 and -2.5 gives -2.0.
                  x = stack.popNum();
                  stack.pushReal(Math.floor(x+0.5));
                }
            } else if (cmd == "sin") {
                stack.pushReal(Math.sin(stack.popNum()));
            } else if (cmd == "sqrt") {
                stack.pushReal(Math.sqrt(stack.popNum()));
            } else if (cmd == "sub") {
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushInt(stack.popInt() - b);
                } else {
                    x = stack.popNum();
                    stack.pushReal(stack.popNum() - x);
                }
            } else if (cmd == "true") {
                stack.pushBool(true);
            } else if (cmd == "truncate") {
                if (!stack.topIsInt()) {
                    x = stack.popNum();
                    stack.pushReal(x >= 0 ? Math.floor(x) : Math.ceil(x));
                }
            } else if (cmd == "xor") {
                if (stack.topTwoAreInts()) {
                    b = stack.popInt();
                    stack.pushInt(stack.popInt() ^ b);
                } else {
                    bv = stack.popBool();
                    stack.pushBool(stack.popBool() ^ bv);
                }
            } else if (cmd == "if") {
                // pc already points at the slot after "if": pc + 2 is the block's first entry and
                // the entry at pc + 1 is the index past it, where execution continues either way.
                b = stack.popBool() ? 1 : 0;
                if (b != 0) {
                    exec(stack, pc + 2);
                }
                pc = ((Integer)code.elementAt(pc+1)).intValue();
            } else if (cmd == "ifelse") {
                b = stack.popBool() ? 1 : 0;
                if (b != 0) {
                    exec(stack, pc + 2);
                } else {
                    // The entry at pc is the else-block start recorded as elsePtr in parseCode.
                    exec(stack, ((Integer)code.elementAt(pc)).intValue());
                }
                pc = ((Integer)code.elementAt(pc+1)).intValue();
            } else if (cmd == "}") {
                break;
            } else {
                throw new InternalException("Bad object in PostScript function code");
            }
        }
    }

    String getCodeString() {
        return codeString.toString();
    }

    /**
     * Only the references to code and codeString are copied, so both functions share one parsed
     * program and one source buffer.
     */
    public Object clone() {
        PostScriptFunction func = new PostScriptFunction();
        super.clone(func);
        func.codeString = codeString;
        func.code = code;
        return func;
    }

    /**
     * Flat program of Integer and Double literals, interned operator names and "}" terminators;
     * each "if" or "ifelse" is followed by the else-block start (null for if) and the index past
     * its blocks.
     */
    private Vector<Object> code;
    private StringBuffer codeString;

    /**
     * Operand stack of Boolean, Integer and Double objects with the top at the end of the vector.
     * Underflow and type mismatches are logged and yield false or 0 rather than an exception.
     */
    private static class PSStack {
        private Vector<Object> stack;

        PSStack() {
            stack = new Vector<Object>();
        }

        void pushBool(boolean b) {
            stack.add(new Boolean(b));
        }

        void pushInt(int i) {
            stack.add(new Integer(i));
        }

        void pushReal(double x) {
            stack.add(new Double(x));
        }

        boolean popBool() {
            Object obj;

            if (!checkUnderflow()) {
                return false;
            }
            // The element is removed even when its type is wrong, so a mismatch still consumes one
            // entry.
            if (!((obj = stack.remove(stack.size() - 1)) instanceof Boolean)) {
                PDFError.error(-1, "Type mismatch in PostScript function");
                return false;
            }
            return ((Boolean)obj).booleanValue();
        }

        int popInt() {
            Object obj;

            if (!checkUnderflow()) {
                return 0;
            }
            if (!((obj = stack.remove(stack.size() - 1)) instanceof Integer)) {
                PDFError.error(-1, "Type mismatch in PostScript function");
                return 0;
            }
            return ((Integer)obj).intValue();
        }

        double popNum() {
            Object obj;

            if (!checkUnderflow()) {
                return 0;
            }
            if (!((obj = stack.remove(stack.size() - 1)) instanceof Number)) {
                PDFError.error(-1, "Type mismatch in PostScript function");
                return 0;
            }
            return ((Number)obj).doubleValue();
        }

        boolean topIsInt() {
            return stack.size() >= 1 &&
                   stack.lastElement() instanceof Integer;
        }

        boolean topTwoAreInts(){
            return stack.size() >= 2 &&
                   stack.lastElement() instanceof Integer &&
                   stack.elementAt(stack.size() - 2) instanceof Integer;
        }

        boolean topIsReal() {
            return stack.size() >= 1 &&
                   stack.lastElement() instanceof Double;
        }

        boolean topTwoAreNums(){
            return stack.size() >= 2 &&
                   stack.lastElement() instanceof Number &&
                   stack.elementAt(stack.size() - 2) instanceof Number;
        }

        /**
         * Duplicates the top n elements in order: [a b] with n = 2 becomes [a b a b]. An n of zero
         * or less adds nothing; an n larger than the stack is logged and ignored.
         */
        void copy(int n) {
            int i;

            if (stack.size() < n) {
                PDFError.error(-1, "Stack underflow in PostScript function");
                return;
            }
            // the stack grows by one each pass, so this walks the top n elements in order
            for (i = 0; i < n; ++i) {
                stack.add(stack.elementAt(stack.size() - n));
            }
        }

        /**
         * Rotates the top n elements upward by j, first reducing j into 0 to n-1 (n = 3, j = -1
         * becomes 2). [a b c] with n = 3, j = 1 becomes [c a b]; each pass moves the top element
         * down to index sz - n.
         */
        void roll(int n, int j) {
            int i, sz;
            Object obj;

            if (n <= 0) {
                return;
            }
            if (j >= 0) {
                j %= n;
            } else {
                j = -j % n;
                if (j != 0) {
                    j = n - j;
                }
            }

            sz = stack.size();
            if (n <= 0 || n > sz || j == 0) {
                return;
            }
            for (i = 0; i < j; ++i) {
                obj = stack.remove(sz - 1);
                stack.add(sz - n, obj);
            }
        }

        /**
         * Pushes a copy of the element i places below the top, so 0 index duplicates the top and
         * [a b c] 2 index gives [a b c a].
         */
        void index(int i) {
            Object obj;

            if (i < 0 || i >= stack.size()) {
                PDFError.error(-1, "Stack underflow in PostScript function");
                return;
            }
            obj = stack.elementAt(stack.size() - 1 - i);
            stack.add(obj);
        }

        void pop() {
            if (!checkUnderflow()) {
                return;
            }
            stack.remove(stack.size() - 1);
        }

        private boolean checkUnderflow() {
            if (stack.size() == 0) {
                PDFError.error(-1, "Stack underflow in PostScript function");
                return false;
            }
            return true;
        }
    }
}
