/*
 * Spring configuration for the example: it extends DefaultJpaConfiguration, imports proxy
 * resolution, the audit interceptor and the service as beans, and supplies the data source and the
 * packages to scan for entities.
 */
package com.mivofen.orm.example;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.mivofen.orm.hibernate.ResolveHibernateProxyConfiguration;
import com.mivofen.orm.jpa.DefaultJpaConfiguration;

/**
 * An application's JPA set-up: the connection comes from <code>db.url</code>, <code>db.user</code>,
 * <code>db.password</code> and <code>db.schema</code> (or DB_URL, DB_USER, DB_PASSWORD and DB_SCHEMA).
 */
@Configuration
@Import({ ResolveHibernateProxyConfiguration.class, AuditInterceptor.class, ExampleService.class })
public class ExampleConfiguration extends DefaultJpaConfiguration {

	public ExampleConfiguration() {
		// Scanning Author's package picks up both Author and Book.
		setPackagesToScan(new String[] { Author.class.getPackage().getName() });
	}

	@Autowired
	public void setAuditInterceptor(AuditInterceptor interceptor) {
		setHibernateInterceptor(interceptor);
	}

	@Bean
	public DataSource dataSource(Environment environment) {
		// DriverManagerDataSource opens a new connection on each request, without pooling.
		return new DriverManagerDataSource(environment.getProperty("db.url"), environment.getProperty("db.user"),
				environment.getProperty("db.password"));
	}
}
