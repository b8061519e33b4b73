package com.mivofen.orm.hibernate;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * When annotated on a public method of a Spring Bean or when annotated on a Spring Bean class, 
 * it will ensure all lazy initialization code is run and also will replace all Hibernate Proxy 
 * objects with their implementation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ResolveHibernateProxy {
	
	/**
	 * Annotation types whose fields or getters are left unresolved. They are added to the
	 * processor's default ignore types and never replace them.
	 */
	public Class<? extends Annotation>[] ignoreAnnotations() default {};

}
