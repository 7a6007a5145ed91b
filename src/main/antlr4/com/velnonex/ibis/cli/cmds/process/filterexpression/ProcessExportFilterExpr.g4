grammar ProcessExportFilterExpr;

// e.g.  workflow = order AND tag in (a, b) AND customer inFile /tmp/customers.txt
expr : conditions EOF ;
conditions : condition (AND condition)* ;
condition : equalCondition | inFileCondition | inCondition ;
equalCondition : ID '=' ID ;
inFileCondition : ID INFILE ID ;
inCondition : ID IN '(' idList ')' ;
idList : ID (',' ID)* ;

AND : 'AND' ;
INFILE : 'inFile' ;
IN : 'in' ;
ID : ~[ \t\r\n=(),]+ ;
WS : [ \t\r\n]+ -> skip ;
