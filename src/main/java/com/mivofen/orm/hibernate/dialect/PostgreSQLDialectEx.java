/*
 * Extends the PostgreSQL dialect so that queries can call more database functions. substring gets
 * a custom renderer, several string functions are passed through by name with a string result, and
 * three names map to boolean pattern operators.
 */
package com.mivofen.orm.hibernate.dialect;

import org.hibernate.dialect.PostgreSQL82Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.StandardBasicTypes;

/**
 * Extended dialect to expose Postgres functions that Hibernate does not provide by default. 
 */
public class PostgreSQLDialectEx extends PostgreSQL82Dialect {

	public PostgreSQLDialectEx() {
		super();
        registerFunction("substring", new SubstringFunction());// overrides the default substring syntax
        registerFunction("repeat", new StandardSQLFunction("repeat", StandardBasicTypes.STRING));
        registerFunction("reverse", new StandardSQLFunction("reverse", StandardBasicTypes.STRING));
        registerFunction("string_agg", new StandardSQLFunction("string_agg", StandardBasicTypes.STRING));
        registerFunction("regexp_replace", new StandardSQLFunction("regexp_replace", StandardBasicTypes.STRING));
        // The template puts the first argument before the operator and the second after it, so
        // regexp_match(name, 'a.*') renders as name ~ 'a.*'. The ~* form below matches ignoring
        // case.
        registerFunction("regexp_match", new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN, "?1 ~ ?2"));  
        registerFunction("regexp_imatch", new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN, "?1 ~* ?2"));
        registerFunction("similar_to", new SQLFunctionTemplate(StandardBasicTypes.BOOLEAN, "?1 similar to ?2"));
	}
	
}
