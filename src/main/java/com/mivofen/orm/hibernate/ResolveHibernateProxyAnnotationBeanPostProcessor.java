/*
 * Gathers the annotation types whose entity properties are left as they are, then turns them into
 * the advisor that the inherited post-processing applies to beans. The list must be complete
 * before afterPropertiesSet runs, because the advisor is built from an array copy of it at that
 * point.
 */
package com.mivofen.orm.hibernate;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.springframework.aop.framework.AbstractAdvisingBeanPostProcessor;
import org.springframework.beans.factory.InitializingBean;

/**
 * A <code>BeanPostProcessor</code> that applies the {@link ResolveHibernateProxyAdvisor} to beans
 * annotated with <code>@ResolveHibernateProxy</code>.
 */
public class ResolveHibernateProxyAnnotationBeanPostProcessor extends AbstractAdvisingBeanPostProcessor implements InitializingBean {
	private  List<Class<? extends Annotation>> ignoreAnnotations = new ArrayList<>();
	
	public ResolveHibernateProxyAnnotationBeanPostProcessor() {
		ignoreAnnotations.add(Transient.class);
	}
	
	public void setIgnoreAnnotationTypes(List<Class<? extends Annotation>> ignoreAnnotations) {
		// Appends rather than replaces, so Transient stays in the list.
		this.ignoreAnnotations.addAll(ignoreAnnotations);
	}
	
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void afterPropertiesSet() throws Exception {
		this.advisor = new ResolveHibernateProxyAdvisor(ignoreAnnotations.toArray(new Class[ignoreAnnotations.size()]));
	}

}
