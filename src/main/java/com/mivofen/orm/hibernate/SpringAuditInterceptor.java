package com.mivofen.orm.hibernate;

import org.hibernate.EmptyInterceptor;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Base class which will cause subclasses to autowire all of their dependencies from the
 * ApplicationContext. This allows subclasses to still follow Inversion of Control (IoC)
 * style design while allowing Hibernate to use them to the fullest.
 */
public class SpringAuditInterceptor extends EmptyInterceptor implements ApplicationContextAware {

	/**
	 * Static so that instances created by Hibernate through the no-arg constructor can still be
	 * autowired. Instances created before the context is set get no injection.
	 */
	private static ApplicationContext context = null;

	/**
	 * Autowire the ApplicationContext if it is defined
	 */
	public SpringAuditInterceptor() {
		if(context != null) {
			//Autowire the context fields
			final AutowireCapableBeanFactory beanFactory = context.getAutowireCapableBeanFactory();
			beanFactory.autowireBean(this);
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Affects only instances constructed after this call.
		context = applicationContext;
	}
}
