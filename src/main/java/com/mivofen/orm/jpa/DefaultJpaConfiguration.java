package com.mivofen.orm.jpa;

import com.mivofen.orm.hibernate.CamelcaseNamingStrategyGenerator;
import com.mivofen.orm.hibernate.dialect.PostgreSQLDialectEx;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.hibernate.Interceptor;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitManager;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.util.CollectionUtils;

/**
 * Configuration class that defines default JPA behaviour
 * for a given Spring project.
 */
@Configuration
@EnableTransactionManagement
public class DefaultJpaConfiguration implements InitializingBean {

	private final Properties jpaProperties;
	//by default the schema name should be a prefix to the naming strategy
	@Value("${db.schema}")
	private String dbSchema;
	private String databasePlatform = PostgreSQLDialectEx.class.getName();
	private String[] packagesToScan = null;
	private Interceptor interceptor = null;
	private boolean showSql = false;

	public DefaultJpaConfiguration() {
            this.jpaProperties = new Properties();
            this.jpaProperties.put("jadira.usertype.autoRegisterUserTypes", "true");            
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		//There are some hibernateProperties that should be set for convenience
		this.jpaProperties.put("hibernate.format_sql", Boolean.toString(this.showSql));
		// Keys already supplied through setJpaProperties win. These defaults only fill keys that
		// are missing, so setJpaProperties must be called before this runs.
		if(!this.jpaProperties.containsKey("hibernate.default_schema")) {
			this.jpaProperties.setProperty("hibernate.default_schema", this.dbSchema);
		}
		if(!this.jpaProperties.containsKey("hibernate.ejb.interceptor.session_scoped") && this.interceptor != null) {
			// Only the class name is passed, unwrapped from any AOP proxy. Hibernate creates its
			// own instance per session, so the configured instance's state is not carried over.
			final Class<?> targetClass = AopUtils.getTargetClass(this.interceptor);
			this.jpaProperties.setProperty("hibernate.ejb.interceptor.session_scoped", targetClass.getName());
		}
		if(!this.jpaProperties.containsKey("hibernate.ejb.naming_strategy")) {
			// For example, schema "sales" gives the prefix "sales_".
			final Class<?> namingStrategyClass = CamelcaseNamingStrategyGenerator.generate(this.dbSchema + "_");
			this.jpaProperties.setProperty("hibernate.ejb.naming_strategy", namingStrategyClass.getName());
		}
	}

	/**
	 * Will create a {@link org.springframework.orm.jpa.persistenceunit.PersistenceUnitManager} that scans the following decelerations
	 * #dataSource                used as the default data source of the <code>PersistenceUnitManager</code>
     * #packagesToScan            will scan for entities in the provided package strings
	 * 
	 * @return a configured MergingPUM
	 */
	@Bean
	public MergingPersistenceManager persistenceUnitManager(DataSource dataSource) {
		final MergingPersistenceManager persistenceManager = new MergingPersistenceManager();
		persistenceManager.setDefaultDataSource(dataSource);
		persistenceManager.setPackagesToScan(packagesToScan);
		return persistenceManager;
	}

	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource, PersistenceUnitManager pum) {
		final LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
		factory.setDataSource(dataSource);
        
                HibernateJpaVendorAdapter adapter = new HibernateJpaVendorAdapter();
                // Schema generation is always enabled.
                adapter.setGenerateDdl(true);
		adapter.setShowSql(this.showSql);
                adapter.setDatabasePlatform(this.databasePlatform);
		factory.setJpaVendorAdapter(adapter);
		
		factory.setJpaProperties(this.jpaProperties);
		
		factory.setPersistenceUnitManager(pum);
                
		return factory;
	}

	/**
	 * @return a {@link PostgreSQLDialectEx} by default
	 * @see #setDatabasePlatform(String)
	 */
	public String getDatabasePlatform() {
		return this.databasePlatform;
	}

	public void setDatabasePlatform(String databasePlatform) {
		this.databasePlatform = databasePlatform;
	}
	
	public String[] getPackagesToScan() {
		return this.packagesToScan;
	}

	public void setPackagesToScan(String[] packagesToScan) {
		this.packagesToScan = packagesToScan;
	}

	/**
	 * @return The jpa properties that will be passed to the LocalContainerEntityManagerFactoryBean
	 */
	public Properties getJpaProperties() {
		return this.jpaProperties;
	}
	
	/**
	 * Delegates to the {@link CollectionUtils} function for merging properties
	 * into java collections.
	 * 
	 * @param properties The properties to merge to the jpaProperties
	 */
	public void setJpaProperties(Properties properties) {
		// Merges into the existing properties: supplied keys overwrite matching ones, and others,
		// such as the Jadira setting, are kept.
		CollectionUtils.mergePropertiesIntoMap(properties, this.jpaProperties);
	}

	/**
	 * Will use this interceptor on all Entities
	 *
	 * @param interceptor to use with Hibernate
	 */
	public void setHibernateInterceptor(final Interceptor interceptor) {
		this.interceptor = interceptor;
	}

	/**
	 * @return true if sql statements should be printed to console
	 */
	public boolean isShowSql() {
		return showSql;
	}

	/**
	 * @param showSql set true if SQL should be printed to console
	 */
	public void setShowSql(boolean showSql) {
		this.showSql = showSql;
	}
	
	@Bean
	public PlatformTransactionManager annotationDrivenTransactionManager(EntityManagerFactory emf){
		// Binds an EntityManagerHolder to each transaction, which is what the proxy interceptor
		// searches for sessions.
		final JpaTransactionManager transactionManager = new JpaTransactionManager();
		transactionManager.setEntityManagerFactory(emf);
		return transactionManager;
	}
}
