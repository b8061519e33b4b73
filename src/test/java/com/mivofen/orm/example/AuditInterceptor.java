/*
 * Hibernate save hook that stamps createdBy with the user.name property, which Spring's standard
 * Environment reads from the system properties.
 */
package com.mivofen.orm.example;

import java.io.Serializable;
import java.util.Arrays;

import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

import com.mivofen.orm.hibernate.SpringAuditInterceptor;

/**
 * Fills in <code>createdBy</code> with the user name that the autowired {@link Environment} gives.
 */
public class AuditInterceptor extends SpringAuditInterceptor {

	private static final long serialVersionUID = 1L;

	@Autowired
	private Environment environment;

	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		final int index = Arrays.asList(propertyNames).indexOf("createdBy");
		// Entities without createdBy, such as Book, get index -1 and are left unchanged, and false
		// reports that nothing changed.
		if(index < 0) {
			return false;
		}
		// Hibernate inserts from the state array, so the value must be written here, and returning
		// true reports the change.
		state[index] = this.environment.getProperty("user.name");
		return true;
	}
}
