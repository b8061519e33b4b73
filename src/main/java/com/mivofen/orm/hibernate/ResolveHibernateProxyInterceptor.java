/*
 * Runs the intercepted method, then walks its return value and rewrites it so that no lazy proxy
 * or persistent collection is left reachable from it. invoke combines the ignored annotation types
 * from the method or class annotation with the defaults, then calls unproxy. unproxy recurses
 * through entity properties, list and set elements, and map keys and values. A single identity
 * set, shared by the whole call, stops cycles through entities. Entities are changed in place,
 * while lists, sets and maps are replaced by new plain collections.
 */
package com.mivofen.orm.hibernate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.hibernate.Session;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.tuple.entity.EntityTuplizer;
import org.springframework.core.CollectionFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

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
			// Annotation-specific types come first and defaults after. With two declared types and
			// one default, the result has three entries, with the default at index 2.
			ignoreAnnotations = Arrays.copyOf(ignoreAnnotations, this.defaultIgnoreAnnotations.length + size);
			System.arraycopy(this.defaultIgnoreAnnotations, 0, ignoreAnnotations, size, this.defaultIgnoreAnnotations.length);
		} else {
			ignoreAnnotations = this.defaultIgnoreAnnotations;
		}
		// Identity comparison keeps two entities that are equal by equals() from being treated as
		// one object.
		return unproxy(ignoreAnnotations, invocation.proceed(), Collections.<Object>newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	}

	private Object unproxy(Class<? extends Annotation>[] ignoreAnnotations, Object object, Set<Object> handledObjects) {
		if(object == null) {
			return null;
		}
		if(handledObjects.contains(object)) {
			return object;
		}
		SessionFactoryImplementor sessionFactory;
		if(object instanceof HibernateProxy){
			final HibernateProxy proxy = (HibernateProxy)object;
			LazyInitializer initializer = proxy.getHibernateLazyInitializer();
			initializer.initialize();
			// From here on the unwrapped implementation replaces the proxy, so the handled set
			// records the real entity. A proxy met again is initialized again but stops at the add
			// check below.
			object = initializer.getImplementation();
			sessionFactory = initializer.getSession().getFactory();
		} else {
			// Returns null outside a transaction or when no bound session holds the object, and
			// the object is then treated as a plain value.
			sessionFactory = getSessionFactory(object);
		}
		if(sessionFactory != null){
			// Marking the entity before walking its properties makes a back-reference to it return
			// at once instead of recursing forever.
			if(!handledObjects.add(object)) {
				return object;
			}
			
			String entityName = sessionFactory.getClassMetadata(object.getClass()).getEntityName();
			EntityTuplizer tuplizer = sessionFactory.getEntityPersister(entityName).getEntityTuplizer();
			Object[] propertyValues = tuplizer.getPropertyValues(object);
			for(int i = 0; i < propertyValues.length; i++) {
				Member member = tuplizer.getGetter(i).getMember();
				if(!shouldSkip(ignoreAnnotations, member)) {
					propertyValues[i] = unproxy(ignoreAnnotations, propertyValues[i], handledObjects);
				}
			}
			// Writes the resolved values back into the entity itself, so the caller gets the same
			// instance with its associations replaced.
			tuplizer.setPropertyValues(object, propertyValues);
		} else if(object instanceof PersistentCollection){
			PersistentCollection col = (PersistentCollection) object;
			col.forceInitialization();
			if(!(col instanceof Collection || col instanceof Map)) {
				object = col.getStoredSnapshot();
			}
		}
		if(object instanceof List || object instanceof Set) {
			// Builds a new collection of a similar kind with each element resolved. Collections
			// are not put in the handled set, so a collection reached twice is copied twice.
			Collection<Object> plain = CollectionFactory.createApproximateCollection(object, ((Collection<?>) object).size());
			for(Object element : (Collection<?>) object) {
				plain.add(unproxy(ignoreAnnotations, element, handledObjects));
			}
			object = plain;
		} else if(object instanceof Map) {
			Map<Object, Object> plain = CollectionFactory.createApproximateMap(object, ((Map<?, ?>) object).size());
			for(Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				plain.put(unproxy(ignoreAnnotations, entry.getKey(), handledObjects), unproxy(ignoreAnnotations, entry.getValue(), handledObjects));
			}
			object = plain;
		}
		return object;
	}

	/**
	 * @return the factory of the transaction's session that holds the object as an entity, or <code>null</code>
	 */
	private SessionFactoryImplementor getSessionFactory(Object object) {
		for(Object resource : TransactionSynchronizationManager.getResourceMap().values()) {
			if(resource instanceof EntityManagerHolder) {
				Session session = ((EntityManagerHolder) resource).getEntityManager().unwrap(Session.class);
				if(session.contains(object)) {
					return (SessionFactoryImplementor) session.getSessionFactory();
				}
			}
		}
		return null;
	}

	/**
	 * Returns true when the property's field or getter method carries any of the given annotation
	 * types. Any other kind of member is never skipped.
	 */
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
		// This equals Ordered.LOWEST_PRECEDENCE, which places the interceptor last wherever
		// advisors are sorted by order.
		return Integer.MAX_VALUE;
	}
	
	private Class<? extends Annotation>[] getIgnoreAnnotations(Method method) {
		ResolveHibernateProxy annot = AnnotationUtils.findAnnotation(method, ResolveHibernateProxy.class);
		if(annot == null) {
			// A method-level annotation wins. The declaring class is checked only when the method
			// has none, and null means neither has it.
			annot = AnnotationUtils.findAnnotation(method.getDeclaringClass(), ResolveHibernateProxy.class);
		}
		return annot != null ? annot.ignoreAnnotations() : null;
	}
}
