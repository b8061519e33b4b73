/*
 * Renders the query function substring in PostgreSQL's keyword form and reports a string result
 * whatever the argument types are.
 */
package com.mivofen.orm.hibernate.dialect;

import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * SQL function <code>substring(string, from, for)</code>.
 */
public class SubstringFunction implements SQLFunction {
		
	@Override
	public boolean hasArguments() {
		return true;
	}

	@Override
	public boolean hasParenthesesIfNoArguments() {
		return true;
	}
	
	@Override
	public Type getReturnType(Type firstArgumentType, Mapping mapping) throws QueryException {
		return StandardBasicTypes.STRING;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public String render(Type firstArgumentType, List args, SessionFactoryImplementor factory) throws QueryException {
		final StringBuilder buf = new StringBuilder();
		buf.append("substring(");
		// The argument count must be two or three, and any other count fails the query with a
		// QueryException.
		if(args.size() < 2){
			throw new QueryException("substring() requires at least two arguments; found : " + args.size());
		}
		if(args.size() > 3){
			throw new QueryException("substring() requires at most three arguments; found : " + args.size());
		}
		// For the arguments name, 2 and 5 the output is substring(name from 2 for 5). With only
		// name and 2 it is substring(name from 2).
		buf.append(args.get(0)).append(" from ").append(args.get(1));
		if(args.size() == 3){
			buf.append(" for ").append(args.get(2));
		}
		return buf.append(")").toString();
	}

}
