/*
 * Registers the post-processor as a bean and hands it this class's list of ignored annotation
 * types, to which Transient is added once properties are set.
 */
package com.mivofen.orm.hibernate;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * A configuration class that resolves all Hibernate Proxied objects return from Session Beans
 */
@Configuration
public class ResolveHibernateProxyConfiguration implements InitializingBean {

	private List<Class<? extends Annotation>> ignoreAnnotationTypes = new ArrayList<>(1);
	
	@Override
	public void afterPropertiesSet() throws Exception {
		ignoreAnnotationTypes.add(Transient.class);
	}

	public void setIgnoreAnnotationType(List<Class<? extends Annotation>> ignoreAnnotationTypes) {
		// Replaces the list object itself, so a later afterPropertiesSet adds Transient to the
		// list the caller passed in.
		this.ignoreAnnotationTypes = ignoreAnnotationTypes;
	}
	
	@Bean
	public ResolveHibernateProxyAnnotationBeanPostProcessor resolveHibernateProxyAdvisor() {
		ResolveHibernateProxyAnnotationBeanPostProcessor processor = new ResolveHibernateProxyAnnotationBeanPostProcessor();
		// The processor appends these to its own list, which already starts with Transient.
		processor.setIgnoreAnnotationTypes(ignoreAnnotationTypes);
		return processor;
	}
	
}
