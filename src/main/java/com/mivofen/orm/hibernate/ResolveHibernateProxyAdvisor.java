/*
 * Builds the one advisor that applies the proxy-resolving interceptor to bean methods whose class
 * or method carries @ResolveHibernateProxy. The constructor creates the pointcut and the advice
 * once, and the getters return them unchanged.
 */
package com.mivofen.orm.hibernate;

import java.lang.annotation.Annotation;

import org.aopalliance.aop.Advice;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.ComposablePointcut;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;

public class ResolveHibernateProxyAdvisor extends AbstractPointcutAdvisor {

	private final ResolveHibernateProxyInterceptor advice;
	private final Pointcut pointcut;

	public ResolveHibernateProxyAdvisor(final Class<? extends Annotation>[] defaultIgnoreAnnotations) {
		// The second argument makes the class-level match also look for the annotation on
		// superclasses and interfaces.
		Pointcut cpc = new AnnotationMatchingPointcut(ResolveHibernateProxy.class, true);
		Pointcut mpc = AnnotationMatchingPointcut.forMethodAnnotation(ResolveHibernateProxy.class);
		this.pointcut = new ComposablePointcut(cpc).union(mpc);
		this.advice = new ResolveHibernateProxyInterceptor(defaultIgnoreAnnotations);
	}

	@Override
	public Pointcut getPointcut() {
		return this.pointcut;
	}

	@Override
	public Advice getAdvice() {
		return this.advice;
	}

}
