/*
 * Recursive-descent parser: XPath2 reads the whole Reader into a string, the nested Lexer turns it
 * into a chain of tokens ending in EOF, and the rule methods walk that chain from expr through the
 * operator levels down to steps, primaries and types. All rules share the cursor fields cur and
 * prev, consume exactly the tokens of their construct, and stamp each node with its first and last
 * token through finish. Any mismatch ends parsing with a ParseException naming the offending
 * token's position.
 */
package com.velnonex.ibis.utils.xpath.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parser of XPath 2.0 expressions into a tree of {@link XPathNode}s. A node that would have only
 * one child (e.g. an OrExpr without "or") is left out, so "a or b" gives OrExpr(a, b) but "a"
 * gives the path of a only. The tokens keep the white space and comments of the input, so the
 * tree can be printed back unchanged (see {@link UnparseVisitor}).
 */
public class XPath implements XPathTreeConstants {

	private static final List<String> FORWARD_AXES = Arrays.asList("child", "descendant", "attribute", "self",
			"descendant-or-self", "following-sibling", "following", "namespace");
	private static final List<String> REVERSE_AXES = Arrays.asList("parent", "ancestor", "preceding-sibling",
			"preceding", "ancestor-or-self");
	private static final List<String> KIND_TESTS = Arrays.asList("document-node", "element", "attribute",
			"schema-element", "schema-attribute", "processing-instruction", "comment", "text", "node");
	private static final List<String> NOT_FUNCTIONS = Arrays.asList("if", "typeswitch", "item", "empty-sequence");
	/**
	 * Value comparisons arrive as NAME tokens and general ones as SYMBOL tokens, so comparisonExpr
	 * checks the kind as well as the text.
	 */
	private static final List<String> VALUE_COMPARISONS = Arrays.asList("eq", "ne", "lt", "le", "gt", "ge", "is");
	private static final List<String> GENERAL_COMPARISONS = Arrays.asList("=", "!=", "<", "<=", ">", ">=", "<<", ">>");

	private final Reader reader;
	/**
	 * cur is the next unconsumed token and prev the last consumed one; finish takes prev as a
	 * node's last token, so it must run right after that token is consumed and before anything
	 * else.
	 */
	private Token cur;
	private Token prev;

	public XPath(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Parses the whole input.
	 *
	 * @return the root node (type XPath2) with the XPath node below
	 */
	public XPathNode XPath2() throws ParseException {
		StringBuilder sb = new StringBuilder();
		try {
			char[] buf = new char[1024];
			for (int n; (n = reader.read(buf)) > 0;) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new ParseException("Cannot read the expression: " + e.getMessage());
		}
		cur = new Lexer(sb.toString()).tokenize();
		// Input of only white space or comments also fails here, because SPECIAL tokens stay out
		// of the main chain and the first real token is then EOF.
		if (cur.kind == Token.EOF) {
			throw new ParseException("Empty expression");
		}
		Token first = cur;
		XPathNode path = new XPathNode(JJTXPATH);
		path.addChild(expr());
		// The XPath node is finished before the EOF check so its span ends at the last consumed
		// token; leftover input, as in "a b", then fails expecting the end of expression.
		finish(path, first);
		if (cur.kind != Token.EOF) {
			throw error("end of expression");
		}
		XPathNode root = new XPathNode(JJTXPATH2);
		root.addChild(path);
		finish(root, first);
		return root;
	}

	// ---- token helpers

	private boolean isSym(String s) {
		return cur.kind == Token.SYMBOL && cur.image.equals(s);
	}

	private boolean isName(String s) {
		return cur.kind == Token.NAME && cur.image.equals(s);
	}

	private Token peek() {
		return cur.next;
	}

	private boolean peekSym(String s) {
		return cur.next != null && cur.next.kind == Token.SYMBOL && cur.next.image.equals(s);
	}

	private Token consume() {
		prev = cur;
		cur = cur.next;
		return prev;
	}

	private void expectSym(String s) throws ParseException {
		if (!isSym(s)) {
			throw error("'" + s + "'");
		}
		consume();
	}

	private void expectName(String s) throws ParseException {
		if (!isName(s)) {
			throw error("'" + s + "'");
		}
		consume();
	}

	private ParseException error(String expected) {
		return new ParseException("Encountered \"" + cur.image + "\" at line " + cur.beginLine + ", column "
				+ cur.beginColumn + ". Was expecting " + expected);
	}

	/**
	 * A node's span runs from the token that started its rule to prev, so it covers operators,
	 * brackets and markers such as "?" that get no node of their own.
	 */
	private XPathNode finish(XPathNode node, Token first) {
		node.setTokens(first, prev);
		return node;
	}

	/**
	 * Consumes one token and makes a node spanning just it; withValue copies the raw image, so a
	 * string literal's value keeps its quotes and doubled-quote escapes.
	 */
	private XPathNode leaf(int id, boolean withValue) {
		Token t = consume();
		XPathNode node = new XPathNode(id);
		if (withValue) {
			node.setValue(t.image);
		}
		return finish(node, t);
	}

	/** creates the node only for more than one child */
	private XPathNode reduce(int id, List<XPathNode> kids, Token first) {
		// One child means no operator or extra part was found, so the child stands for the
		// construct itself; this is why "a" yields a NameTest and a lone "/" a bare Slash node.
		if (kids.size() == 1) {
			return kids.get(0);
		}
		XPathNode node = new XPathNode(id);
		for (XPathNode kid : kids) {
			node.addChild(kid);
		}
		return finish(node, first);
	}

	private XPathNode node(int id, Token first, XPathNode... kids) {
		XPathNode node = new XPathNode(id);
		for (XPathNode kid : kids) {
			if (kid != null) {
				node.addChild(kid);
			}
		}
		return finish(node, first);
	}

	// ---- expressions

	private XPathNode expr() throws ParseException {
		Token first = cur;
		List<XPathNode> kids = new ArrayList<XPathNode>();
		kids.add(exprSingle());
		while (isSym(",")) {
			consume();
			kids.add(exprSingle());
		}
		return reduce(JJTEXPR, kids, first);
	}

	private XPathNode exprSingle() throws ParseException {
		// for, some and every are keywords only when "$" follows; "for" alone falls through to
		// orExpr and becomes an element name test.
		if ((isName("for") || isName("some") || isName("every")) && peekSym("$")) {
			Token first = consume();
			boolean isFor = first.image.equals("for");
			// some and every share QuantifiedExpr, so the quantifier shows only in the first
			// token; children alternate VarName and binding expression, with the return or
			// satisfies expression last.
			XPathNode node = new XPathNode(isFor ? JJTFOREXPR : JJTQUANTIFIEDEXPR);
			do {
				expectSym("$");
				node.addChild(varName());
				expectName("in");
				node.addChild(exprSingle());
			} while (isSym(",") && consume() != null);
			expectName(isFor ? "return" : "satisfies");
			node.addChild(exprSingle());
			return finish(node, first);
		}
		if (isName("if") && peekSym("(")) {
			Token first = consume();
			expectSym("(");
			XPathNode condition = expr();
			expectSym(")");
			expectName("then");
			XPathNode thenExpr = exprSingle();
			expectName("else");
			return node(JJTIFEXPR, first, condition, thenExpr, exprSingle());
		}
		return orExpr();
	}

	private interface Operand {
		XPathNode parse() throws ParseException;
	}

	/**
	 * Parses a left-associative chain at one precedence level: operators are matched by kind and
	 * text, then dropped from the tree. "1 + 2 - 3" gives AdditiveExpr(1, 2, 3), and "a + b" and
	 * "a - b" have the same shape, so the operators can be found only in the tokens between the
	 * children.
	 */
	private XPathNode binary(int id, Operand operand, List<String> names, List<String> symbols) throws ParseException {
		Token first = cur;
		List<XPathNode> kids = new ArrayList<XPathNode>();
		kids.add(operand.parse());
		while ((cur.kind == Token.NAME && names.contains(cur.image))
				|| (cur.kind == Token.SYMBOL && symbols.contains(cur.image))) {
			consume();
			kids.add(operand.parse());
		}
		return reduce(id, kids, first);
	}

	private XPathNode orExpr() throws ParseException {
		// Precedence climbs from here: or, and, comparison, range, additive, multiplicative,
		// union, intersect/except, instance of, treat, castable, cast, unary, path; each level
		// takes its operands from the next tighter one.
		return binary(JJTOREXPR, this::andExpr, Arrays.asList("or"), List.of());
	}

	private XPathNode andExpr() throws ParseException {
		return binary(JJTANDEXPR, this::comparisonExpr, Arrays.asList("and"), List.of());
	}

	/**
	 * Non-associative: at most one operator is taken, so in "a = b = c" the second "=" is left
	 * over and XPath2 rejects it; as in rangeExpr, the operator gets no node.
	 */
	private XPathNode comparisonExpr() throws ParseException {
		Token first = cur;
		XPathNode left = rangeExpr();
		if ((cur.kind == Token.NAME && VALUE_COMPARISONS.contains(cur.image))
				|| (cur.kind == Token.SYMBOL && GENERAL_COMPARISONS.contains(cur.image))) {
			consume();
			return node(JJTCOMPARISONEXPR, first, left, rangeExpr());
		}
		return left;
	}

	private XPathNode rangeExpr() throws ParseException {
		Token first = cur;
		XPathNode left = additiveExpr();
		if (isName("to")) {
			consume();
			return node(JJTRANGEEXPR, first, left, additiveExpr());
		}
		return left;
	}

	private XPathNode additiveExpr() throws ParseException {
		return binary(JJTADDITIVEEXPR, this::multiplicativeExpr, List.of(), Arrays.asList("+", "-"));
	}

	private XPathNode multiplicativeExpr() throws ParseException {
		return binary(JJTMULTIPLICATIVEEXPR, this::unionExpr, Arrays.asList("div", "idiv", "mod"), Arrays.asList("*"));
	}

	private XPathNode unionExpr() throws ParseException {
		return binary(JJTUNIONEXPR, this::intersectExceptExpr, Arrays.asList("union"), Arrays.asList("|"));
	}

	private XPathNode intersectExceptExpr() throws ParseException {
		return binary(JJTINTERSECTEXCEPTEXPR, this::instanceofExpr, Arrays.asList("intersect", "except"), List.of());
	}

	private XPathNode instanceofExpr() throws ParseException {
		Token first = cur;
		XPathNode left = treatExpr();
		// peek is never null here, since cur is a NAME and every token before EOF has a successor;
		// only the text "of" is compared, not its kind.
		if (isName("instance") && peek().image.equals("of")) {
			consume();
			consume();
			return node(JJTINSTANCEOFEXPR, first, left, sequenceType());
		}
		return left;
	}

	private XPathNode treatExpr() throws ParseException {
		Token first = cur;
		XPathNode left = castableExpr();
		if (isName("treat") && peek().image.equals("as")) {
			consume();
			consume();
			return node(JJTTREATEXPR, first, left, sequenceType());
		}
		return left;
	}

	private XPathNode castableExpr() throws ParseException {
		Token first = cur;
		XPathNode left = castExpr();
		if (isName("castable") && peek().image.equals("as")) {
			consume();
			consume();
			return node(JJTCASTABLEEXPR, first, left, singleType());
		}
		return left;
	}

	private XPathNode castExpr() throws ParseException {
		Token first = cur;
		XPathNode left = unaryExpr();
		if (isName("cast") && peek().image.equals("as")) {
			consume();
			consume();
			return node(JJTCASTEXPR, first, left, singleType());
		}
		return left;
	}

	private XPathNode unaryExpr() throws ParseException {
		Token first = cur;
		List<XPathNode> kids = new ArrayList<XPathNode>();
		// Each leading sign becomes its own Minus or Plus leaf, so "--1" gives UnaryExpr(Minus,
		// Minus, 1); with no sign reduce returns the path itself.
		while (isSym("-") || isSym("+")) {
			kids.add(leaf(isSym("-") ? JJTMINUS : JJTPLUS, false));
		}
		kids.add(pathExpr());
		return reduce(JJTUNARYEXPR, kids, first);
	}

	// ---- paths

	private XPathNode pathExpr() throws ParseException {
		Token first = cur;
		List<XPathNode> kids = new ArrayList<XPathNode>();
		// A leading "/" stands alone for the root when no step can follow, as in "/ = a", which
		// gives ComparisonExpr(Slash, NameTest); "//" always needs a step after it.
		if (isSym("/")) {
			kids.add(leaf(JJTSLASH, false));
			if (canStartStep()) {
				relativePath(kids);
			}
		} else if (isSym("//")) {
			kids.add(leaf(JJTSLASHSLASH, false));
			relativePath(kids);
		} else {
			relativePath(kids);
		}
		return reduce(JJTPATHEXPR, kids, first);
	}

	private void relativePath(List<XPathNode> kids) throws ParseException {
		kids.add(stepExpr());
		while (isSym("/") || isSym("//")) {
			kids.add(leaf(isSym("/") ? JJTSLASH : JJTSLASHSLASH, false));
			kids.add(stepExpr());
		}
	}

	private boolean canStartStep() {
		switch (cur.kind) {
			case Token.NAME:
			case Token.STRING:
			case Token.INTEGER:
			case Token.DECIMAL:
			case Token.DOUBLE:
				return true;
			case Token.SYMBOL:
				return Arrays.asList("@", "..", ".", "*", "$", "(").contains(cur.image);
			default:
				return false;
		}
	}

	/**
	 * A NAME is a function call only when "(" follows and it is neither a kind test nor in
	 * NOT_FUNCTIONS, so "count(a)" is a call while "text()" and "node()" go on to nodeTest; ".."
	 * is its own token and never matches ".".
	 */
	private boolean isPrimaryStart() {
		if (cur.kind == Token.STRING || cur.kind == Token.INTEGER || cur.kind == Token.DECIMAL || cur.kind == Token.DOUBLE) {
			return true;
		}
		if (isSym("$") || isSym("(") || isSym(".")) {
			return true;
		}
		return cur.kind == Token.NAME && peekSym("(") && !KIND_TESTS.contains(cur.image)
				&& !NOT_FUNCTIONS.contains(cur.image);
	}

	private XPathNode stepExpr() throws ParseException {
		Token first = cur;
		List<XPathNode> kids = new ArrayList<XPathNode>();
		if (isPrimaryStart()) {
			kids.add(primaryExpr());
		} else if (cur.kind == Token.NAME && peekSym("::") && FORWARD_AXES.contains(cur.image)) {
			consume();
			consume();
			kids.add(finish(new XPathNode(JJTFORWARDAXIS), first));
			kids.add(nodeTest());
		} else if (cur.kind == Token.NAME && peekSym("::") && REVERSE_AXES.contains(cur.image)) {
			consume();
			consume();
			kids.add(finish(new XPathNode(JJTREVERSEAXIS), first));
			kids.add(nodeTest());
		} else if (isSym("..")) {
			kids.add(leaf(JJTABBREVREVERSESTEP, false));
		} else if (isSym("@")) {
			consume();
			kids.add(node(JJTABBREVFORWARDSTEP, first, nodeTest()));
		} else {
			kids.add(nodeTest());
		}
		XPathNode predicates = predicateList();
		if (predicates != null) {
			kids.add(predicates);
		}
		return reduce(JJTSTEPEXPR, kids, first);
	}

	/**
	 * Returns null when no "[" follows, so stepExpr adds it only if present; "a[1][2]" gives one
	 * PredicateList with two Predicates, each spanning "[" to "]".
	 */
	private XPathNode predicateList() throws ParseException {
		if (!isSym("[")) {
			return null;
		}
		Token first = cur;
		XPathNode list = new XPathNode(JJTPREDICATELIST);
		while (isSym("[")) {
			Token start = consume();
			XPathNode e = expr();
			expectSym("]");
			list.addChild(node(JJTPREDICATE, start, e));
		}
		return finish(list, first);
	}

	private XPathNode primaryExpr() throws ParseException {
		Token first = cur;
		switch (cur.kind) {
			case Token.STRING:
				return leaf(JJTSTRINGLITERAL, true);
			case Token.INTEGER:
				return leaf(JJTINTEGERLITERAL, true);
			case Token.DECIMAL:
				return leaf(JJTDECIMALLITERAL, true);
			case Token.DOUBLE:
				return leaf(JJTDOUBLELITERAL, true);
			default:
				break;
		}
		if (isSym("$")) {
			// The "$" is consumed here, so the VarName node spans only the name; the "$" lies only
			// in the spans of enclosing nodes.
			consume();
			return varName();
		}
		if (isSym("(")) {
			consume();
			XPathNode content = isSym(")") ? null : expr();
			expectSym(")");
			return node(JJTPARENTHESIZEDEXPR, first, content);
		}
		if (isSym(".")) {
			return leaf(JJTCONTEXTITEMEXPR, false);
		}
		// Reached for a NAME that isPrimaryStart accepted as a call; arguments are added as
		// siblings after the FunctionQName, so "f()" has one child and "f(a, b)" three.
		XPathNode call = new XPathNode(JJTFUNCTIONCALL);
		call.addChild(leaf(JJTFUNCTIONQNAME, true));
		expectSym("(");
		if (!isSym(")")) {
			call.addChild(exprSingle());
			while (isSym(",")) {
				consume();
				call.addChild(exprSingle());
			}
		}
		expectSym(")");
		return finish(call, first);
	}

	private XPathNode varName() throws ParseException {
		if (cur.kind != Token.NAME) {
			throw error("a variable name");
		}
		return leaf(JJTVARNAME, true);
	}

	private XPathNode qName() throws ParseException {
		// The lexer emits "p:*" and "*:a" as NAME tokens, so such wildcards are rejected
		// explicitly; nodeTest handles them before it calls qName.
		if (cur.kind != Token.NAME || cur.image.endsWith(":*") || cur.image.startsWith("*:")) {
			throw error("a name");
		}
		return leaf(JJTQNAME, true);
	}

	private XPathNode nodeTest() throws ParseException {
		if (cur.kind == Token.NAME && peekSym("(") && KIND_TESTS.contains(cur.image)) {
			return kindTest();
		}
		Token first = cur;
		XPathNode test;
		if (isSym("*")) {
			test = leaf(JJTWILDCARD, false);
		} else if (cur.kind == Token.NAME && cur.image.endsWith(":*")) {
			test = node(JJTWILDCARD, first, leaf(JJTNCNAMECOLONSTAR, true));
		} else if (cur.kind == Token.NAME && cur.image.startsWith("*:")) {
			test = node(JJTWILDCARD, first, leaf(JJTSTARCOLONNCNAME, true));
		} else {
			test = qName();
		}
		return node(JJTNAMETEST, first, test);
	}

	// ---- types

	private XPathNode singleType() throws ParseException {
		Token first = cur;
		// Java evaluates arguments left to right, so cur is captured as the first token before
		// qName consumes it; kindTest uses the same pattern.
		XPathNode atomic = node(JJTATOMICTYPE, cur, qName());
		if (isSym("?")) {
			consume();
		}
		return node(JJTSINGLETYPE, first, atomic);
	}

	private XPathNode sequenceType() throws ParseException {
		Token first = cur;
		if (isName("empty-sequence") && peekSym("(")) {
			consume();
			consume();
			expectSym(")");
			return finish(new XPathNode(JJTSEQUENCETYPE), first);
		}
		XPathNode item = itemType();
		XPathNode occurrence = null;
		// The indicator leaf stores no value, so whether "?", "*" or "+" was given must be read
		// from its token.
		if (isSym("?") || isSym("*") || isSym("+")) {
			occurrence = leaf(JJTOCCURRENCEINDICATOR, false);
		}
		return node(JJTSEQUENCETYPE, first, item, occurrence);
	}

	private XPathNode itemType() throws ParseException {
		Token first = cur;
		if (cur.kind == Token.NAME && peekSym("(") && KIND_TESTS.contains(cur.image)) {
			return node(JJTITEMTYPE, first, kindTest());
		}
		if (isName("item") && peekSym("(")) {
			consume();
			consume();
			expectSym(")");
			return finish(new XPathNode(JJTITEMTYPE), first);
		}
		return node(JJTITEMTYPE, first, node(JJTATOMICTYPE, first, qName()));
	}

	/**
	 * Consumes the name and "(", fills the test by kind and always ends by expecting ")". The
	 * default case is reached only for "node": callers check KIND_TESTS first, and the nested call
	 * from document-node is made only for element or schema-element.
	 */
	private XPathNode kindTest() throws ParseException {
		Token first = consume();
		String kind = first.image;
		expectSym("(");
		XPathNode test;
		switch (kind) {
			case "document-node":
				XPathNode element = null;
				if (isName("element") || isName("schema-element")) {
					element = kindTest();
				}
				test = new XPathNode(JJTDOCUMENTTEST);
				if (element != null) {
					test.addChild(element);
				}
				break;
			case "element":
			case "attribute":
				boolean isElement = kind.equals("element");
				test = new XPathNode(isElement ? JJTELEMENTTEST : JJTATTRIBUTETEST);
				// Both parts are optional: "element()" has no child, "element(*)" a wildcard and
				// "element(a, t)" a name plus TypeName; a "?" after the element type is consumed
				// without a node.
				if (!isSym(")")) {
					Token start = cur;
					XPathNode name = isSym("*") ? leaf(JJTWILDCARD, false)
							: node(isElement ? JJTELEMENTNAME : JJTATTRIBUTENAME, start, qName());
					test.addChild(node(isElement ? JJTELEMENTNAMEORWILDCARD : JJTATTRIBNAMEORWILDCARD, start, name));
					if (isSym(",")) {
						consume();
						test.addChild(node(JJTTYPENAME, cur, qName()));
						if (isElement && isSym("?")) {
							consume();
						}
					}
				}
				break;
			case "schema-element":
				test = new XPathNode(JJTSCHEMAELEMENTTEST);
				test.addChild(node(JJTELEMENTDECLARATION, cur, node(JJTELEMENTNAME, cur, qName())));
				break;
			case "schema-attribute":
				test = new XPathNode(JJTSCHEMAATTRIBUTETEST);
				test.addChild(node(JJTATTRIBUTEDECLARATION, cur, node(JJTATTRIBUTENAME, cur, qName())));
				break;
			case "processing-instruction":
				test = new XPathNode(JJTPITEST);
				if (cur.kind == Token.STRING) {
					test.addChild(leaf(JJTSTRINGLITERAL, true));
				} else if (cur.kind == Token.NAME) {
					test.addChild(leaf(JJTNCNAME, true));
				}
				break;
			case "comment":
				test = new XPathNode(JJTCOMMENTTEST);
				break;
			case "text":
				test = new XPathNode(JJTTEXTTEST);
				break;
			default:
				test = new XPathNode(JJTANYKINDTEST);
				break;
		}
		expectSym(")");
		return finish(test, first);
	}

	// ---- tokens

	private static final class Lexer {

		private final String s;
		private int pos;
		private int line = 1;
		private int column = 1;

		Lexer(String s) {
			this.s = s;
		}

		/** @return the first real token; the last one is of kind EOF */
		Token tokenize() throws ParseException {
			Token first = null;
			Token last = null;
			Token special = null;
			while (true) {
				Token t = next();
				// SPECIAL tokens chain among themselves through next and specialToken and attach
				// to the following real token; trailing white space and comments thus hang on the
				// EOF token, so no input text is lost.
				if (t.kind == Token.SPECIAL) {
					if (special != null) {
						special.next = t;
					}
					t.specialToken = special;
					special = t;
					continue;
				}
				t.specialToken = special;
				special = null;
				if (last == null) {
					first = t;
				} else {
					last.next = t;
				}
				last = t;
				if (t.kind == Token.EOF) {
					return first;
				}
			}
		}

		private Token next() throws ParseException {
			int start = pos;
			int kind;
			// At the end of input the EOF token gets an empty image and the position just after
			// the last character.
			if (pos >= s.length()) {
				kind = Token.EOF;
			} else {
				char c = s.charAt(pos);
				if (Character.isWhitespace(c)) {
					while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
						pos++;
					}
					kind = Token.SPECIAL;
				} else if (s.startsWith("(:", pos)) {
					int depth = 0;
					do {
						if (s.startsWith("(:", pos)) {
							depth++;
							pos += 2;
						} else if (s.startsWith(":)", pos)) {
							depth--;
							pos += 2;
						} else if (pos < s.length()) {
							pos++;
						} else {
							throw new ParseException("Comment not closed at line " + line + ", column " + column);
						}
					} while (depth > 0);
					kind = Token.SPECIAL;
				} else if (c == '"' || c == '\'') {
					pos++;
					while (true) {
						if (pos >= s.length()) {
							throw new ParseException("String literal not closed at line " + line + ", column " + column);
						}
						if (s.charAt(pos) == c) {
							if (pos + 1 < s.length() && s.charAt(pos + 1) == c) {
								pos += 2;
								continue;
							}
							pos++;
							break;
						}
						pos++;
					}
					kind = Token.STRING;
				} else if (Character.isDigit(c) || (c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))) {
					kind = Token.INTEGER;
					skipDigits();
					if (pos < s.length() && s.charAt(pos) == '.' && !s.startsWith("..", pos)) {
						pos++;
						skipDigits();
						kind = Token.DECIMAL;
					}
					if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
						pos++;
						if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
							pos++;
						}
						skipDigits();
						kind = Token.DOUBLE;
					}
				} else if (isNameStart(c)) {
					skipName();
					if (s.startsWith(":*", pos)) {
						pos += 2;
					} else if (pos + 1 < s.length() && s.charAt(pos) == ':' && isNameStart(s.charAt(pos + 1))) {
						pos++;
						skipName();
					}
					kind = Token.NAME;
				} else if (c == '*' && pos + 2 < s.length() && s.charAt(pos + 1) == ':' && isNameStart(s.charAt(pos + 2))) {
					pos += 2;
					skipName();
					kind = Token.NAME;
				} else {
					String two = s.length() >= pos + 2 ? s.substring(pos, pos + 2) : "";
					if (Arrays.asList("//", "::", "..", "!=", "<=", ">=", "<<", ">>").contains(two)) {
						pos += 2;
					} else if ("/()[],@$.*+-=<>|?:".indexOf(c) >= 0) {
						pos++;
					} else {
						throw new ParseException("Unexpected character '" + c + "' at line " + line + ", column " + column);
					}
					kind = Token.SYMBOL;
				}
			}
			Token t = new Token();
			t.kind = kind;
			t.image = s.substring(start, pos);
			t.beginLine = line;
			t.beginColumn = column;
			// Position advances over the token's own text: a newline moves to the next line at
			// column 1, and any other char, tab included, adds one column; endColumn is the last
			// char's column, so "ab" starting at column 1 ends at column 2.
			for (int i = start; i < pos; i++) {
				if (s.charAt(i) == '\n') {
					line++;
					column = 1;
				} else {
					column++;
				}
			}
			t.endLine = line;
			t.endColumn = Math.max(column - 1, 0);
			return t;
		}

		private void skipDigits() {
			while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
				pos++;
			}
		}

		private void skipName() {
			while (pos < s.length() && isNameChar(s.charAt(pos))) {
				pos++;
			}
		}

		private static boolean isNameStart(char c) {
			return Character.isLetter(c) || c == '_';
		}

		private static boolean isNameChar(char c) {
			return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '\u00B7';
		}
	}
}
