/*
 * Defines the integer ids for the kinds of XPath syntax-tree nodes, numbered without gaps from 0
 * to 72, together with a parallel array of their display names. Each id is also an index into
 * jjtNodeName, so jjtNodeName[JJTFUNCTIONCALL] gives jjtNodeName[44], which is "FunctionCall".
 * Code that holds only a node's numeric kind can therefore turn it into readable text with one
 * array lookup. Because the link between an id and its name is purely positional, adding, removing
 * or reordering a kind means changing the constant and its array entry at the same index.
 */
package com.velnonex.ibis.utils.xpath.parser;

/**
 * Types of AST-nodes
 */
public interface XPathTreeConstants {

	/**
	 * Ids 0 to 2 cover the top-level forms, named "XPath2", "XPath" and "Expr" in the array.
	 */
	public static final int JJTXPATH2 = 0;
	public static final int JJTXPATH = 1;
	public static final int JJTEXPR = 2;
	/**
	 * Id 3 is the only kind whose array name starts with a lowercase letter: "void".
	 */
	public static final int JJTVOID = 3;
	/**
	 * Ids 4 to 19 are the compound expression kinds, in the same order as their names at indices 4
	 * to 19.
	 */
	public static final int JJTFOREXPR = 4;
	public static final int JJTQUANTIFIEDEXPR = 5;
	public static final int JJTIFEXPR = 6;
	public static final int JJTOREXPR = 7;
	public static final int JJTANDEXPR = 8;
	public static final int JJTCOMPARISONEXPR = 9;
	public static final int JJTRANGEEXPR = 10;
	public static final int JJTADDITIVEEXPR = 11;
	public static final int JJTMULTIPLICATIVEEXPR = 12;
	public static final int JJTUNIONEXPR = 13;
	public static final int JJTINTERSECTEXCEPTEXPR = 14;
	public static final int JJTINSTANCEOFEXPR = 15;
	public static final int JJTTREATEXPR = 16;
	public static final int JJTCASTABLEEXPR = 17;
	public static final int JJTCASTEXPR = 18;
	public static final int JJTUNARYEXPR = 19;
	/**
	 * Minus and Plus get their own ids, separate from JJTUNARYEXPR at 19.
	 */
	public static final int JJTMINUS = 20;
	public static final int JJTPLUS = 21;
	/**
	 * Ids 22 to 36 cover path expressions, separators, axes, steps, name tests and predicates.
	 */
	public static final int JJTPATHEXPR = 22;
	public static final int JJTSLASH = 23;
	public static final int JJTSLASHSLASH = 24;
	public static final int JJTSTEPEXPR = 25;
	public static final int JJTFORWARDAXIS = 26;
	public static final int JJTABBREVFORWARDSTEP = 27;
	public static final int JJTREVERSEAXIS = 28;
	public static final int JJTABBREVREVERSESTEP = 29;
	public static final int JJTNODETEST = 30;
	public static final int JJTNAMETEST = 31;
	public static final int JJTWILDCARD = 32;
	public static final int JJTNCNAMECOLONSTAR = 33;
	public static final int JJTSTARCOLONNCNAME = 34;
	public static final int JJTPREDICATELIST = 35;
	public static final int JJTPREDICATE = 36;
	/**
	 * Ids 37 to 40 are the four literal kinds, one for each of string, integer, decimal and
	 * double.
	 */
	public static final int JJTSTRINGLITERAL = 37;
	public static final int JJTINTEGERLITERAL = 38;
	public static final int JJTDECIMALLITERAL = 39;
	public static final int JJTDOUBLELITERAL = 40;
	public static final int JJTVARNAME = 41;
	public static final int JJTPARENTHESIZEDEXPR = 42;
	public static final int JJTCONTEXTITEMEXPR = 43;
	public static final int JJTFUNCTIONCALL = 44;
	/**
	 * Ids 45 to 49 are the type-expression kinds.
	 */
	public static final int JJTSINGLETYPE = 45;
	public static final int JJTSEQUENCETYPE = 46;
	public static final int JJTOCCURRENCEINDICATOR = 47;
	public static final int JJTITEMTYPE = 48;
	public static final int JJTATOMICTYPE = 49;
	/**
	 * Ids 50 to 65 are the kind tests and the names and declarations they refer to.
	 */
	public static final int JJTANYKINDTEST = 50;
	public static final int JJTDOCUMENTTEST = 51;
	public static final int JJTTEXTTEST = 52;
	public static final int JJTCOMMENTTEST = 53;
	public static final int JJTPITEST = 54;
	public static final int JJTATTRIBUTETEST = 55;
	public static final int JJTATTRIBNAMEORWILDCARD = 56;
	public static final int JJTSCHEMAATTRIBUTETEST = 57;
	public static final int JJTATTRIBUTEDECLARATION = 58;
	public static final int JJTELEMENTTEST = 59;
	public static final int JJTELEMENTNAMEORWILDCARD = 60;
	public static final int JJTSCHEMAELEMENTTEST = 61;
	public static final int JJTELEMENTDECLARATION = 62;
	public static final int JJTATTRIBUTENAME = 63;
	public static final int JJTELEMENTNAME = 64;
	public static final int JJTTYPENAME = 65;
	/**
	 * Ids 66 to 69 are the pattern kinds, which follow all of the expression kinds.
	 */
	public static final int JJTPATTERN = 66;
	public static final int JJTPATHPATTERN = 67;
	public static final int JJTPATTERNSTEP = 68;
	public static final int JJTPATTERNAXIS = 69;
	/**
	 * The three name kinds close the list, and FunctionQName at 72 is the last valid index of
	 * jjtNodeName.
	 */
	public static final int JJTNCNAME = 70;
	public static final int JJTQNAME = 71;
	public static final int JJTFUNCTIONQNAME = 72;
	
	/**
	 * Holds 73 entries, one for each id from 0 to 72, so any id outside that range causes an
	 * ArrayIndexOutOfBoundsException on lookup.
	 */
	public static final String[] jjtNodeName = {
		"XPath2",
		"XPath",
		"Expr",
		"void",
		"ForExpr",
		"QuantifiedExpr",
		"IfExpr",
		"OrExpr",
		"AndExpr",
		"ComparisonExpr",
		"RangeExpr",
		"AdditiveExpr",
		"MultiplicativeExpr",
		"UnionExpr",
		"IntersectExceptExpr",
		"InstanceofExpr",
		"TreatExpr",
		"CastableExpr",
		"CastExpr",
		"UnaryExpr",
		"Minus",
		"Plus",
		"PathExpr",
		"Slash",
		"SlashSlash",
		"StepExpr",
		"ForwardAxis",
		"AbbrevForwardStep",
		"ReverseAxis",
		"AbbrevReverseStep",
		"NodeTest",
		"NameTest",
		"Wildcard",
		"NCNameColonStar",
		"StarColonNCName",
		"PredicateList",
		"Predicate",
		"StringLiteral",
		"IntegerLiteral",
		"DecimalLiteral",
		"DoubleLiteral",
		"VarName",
		"ParenthesizedExpr",
		"ContextItemExpr",
		"FunctionCall",
		"SingleType",
		"SequenceType",
		"OccurrenceIndicator",
		"ItemType",
		"AtomicType",
		"AnyKindTest",
		"DocumentTest",
		"TextTest",
		"CommentTest",
		"PITest",
		"AttributeTest",
		"AttribNameOrWildcard",
		"SchemaAttributeTest",
		"AttributeDeclaration",
		"ElementTest",
		"ElementNameOrWildcard",
		"SchemaElementTest",
		"ElementDeclaration",
		"AttributeName",
		"ElementName",
		"TypeName",
		"Pattern",
		"PathPattern",
		"PatternStep",
		"PatternAxis",
		"NCName",
		"QName",
		"FunctionQName"
	};
}
