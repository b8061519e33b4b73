package com.mivofen.orm.hibernate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.tuple.entity.EntityTuplizer;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * A <code>MethodInterceptor</code> that initializes the entity returned from a method annotated with
 * <code>@ResolveHibernateProxy</code> and replaces its Hibernate Proxies and persistent collections
 * with their underlying values.
 * 
 */
public class ResolveHibernateProxyInterceptor implements MethodInterceptor, Ordered{

	private final Class<? extends Annotation>[] defaultIgnoreAnnotations;
	
	public ResolveHibernateProxyInterceptor(final Class<? extends Annotation>[] defaultIgnoreAnnotations) {
		this.defaultIgnoreAnnotations = defaultIgnoreAnnotations;
	}
	
	
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Class<? extends Annotation>[] ignoreAnnotations = getIgnoreAnnotations(invocation.getMethod());
		if(ignoreAnnotations != null && ignoreAnnotations.length != 0) {
			int size = ignoreAnnotations.length;
			ignoreAnnotations = Arrays.copyOf(ignoreAnnotations, this.defaultIgnoreAnnotations.length + size);
			System.arraycopy(this.defaultIgnoreAnnotations, 0, ignoreAnnotations, size, this.defaultIgnoreAnnotations.length);
		} else {
			ignoreAnnotations = this.defaultIgnoreAnnotations;
		}
		return unproxy(ignoreAnnotations, invocation.proceed(), Collections.<Object>newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	}

	private Object unproxy(Class<? extends Annotation>[] ignoreAnnotations, Object object, Set<Object> handledObjects) {
		if(object == null) {
			return null;
		}
		if(handledObjects.contains(object)) {
			return object;
		}
		if(object instanceof HibernateProxy){
			final HibernateProxy proxy = (HibernateProxy)object;
			LazyInitializer initializer = proxy.getHibernateLazyInitializer();
			initializer.initialize();
			object = initializer.getImplementation();
			
			if(!handledObjects.add(object)) {
				return object;
			}
			
			SessionFactoryImplementor sessionFactory = initializer.getSession().getFactory();
			String entityName = sessionFactory.getClassMetadata(object.getClass()).getEntityName();
			EntityTuplizer tuplizer = sessionFactory.getEntityPersister(entityName).getEntityTuplizer();
			Object[] propertyValues = tuplizer.getPropertyValues(object);
			for(int i = 0; i < propertyValues.length; i++) {
				Member member = tuplizer.getGetter(i).getMember();
				if(!shouldSkip(ignoreAnnotations, member)) {
					propertyValues[i] = unproxy(ignoreAnnotations, propertyValues[i], handledObjects);
				}
			}
			tuplizer.setPropertyValues(object, propertyValues);
		} else if(object instanceof PersistentCollection){
			PersistentCollection col = (PersistentCollection) object;
			col.forceInitialization();
			object = col.getStoredSnapshot();
		}
		return object;
	}

	private boolean shouldSkip(Class<? extends Annotation>[] ignoreAnnotations, Member member) {
		if(member instanceof Field) {
			Field field = (Field)member;
			for(Class<? extends Annotation> ignoreAnnotation : ignoreAnnotations) {
				if(field.isAnnotationPresent(ignoreAnnotation)) {
					return true;
				}
			}
		} else if(member instanceof Method) {
			Method method = (Method)member;
			for(Class<? extends Annotation> ignoreAnnotation : ignoreAnnotations){
				if(method.isAnnotationPresent(ignoreAnnotation)) {
					return true;
				}
			}
		}
		return false;
	}


	@Override
	public int getOrder() {
		return Integer.MAX_VALUE;
	}
	
	private Class<? extends Annotation>[] getIgnoreAnnotations(Method method) {
		ResolveHibernateProxy annot = AnnotationUtils.findAnnotation(method, ResolveHibernateProxy.class);
		if(annot == null) {
			annot = AnnotationUtils.findAnnotation(method.getDeclaringClass(), ResolveHibernateProxy.class);
		}
		return annot != null ? annot.ignoreAnnotations() : null;
	}
}
