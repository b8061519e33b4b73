package com.mivofen.orm.jpa;

import java.net.URL;
import java.util.Properties;

import org.springframework.orm.jpa.persistenceunit.DefaultPersistenceUnitManager;
import org.springframework.orm.jpa.persistenceunit.MutablePersistenceUnitInfo;

/**
 * A {@link PersistenceUnitManager} that merges multiple persistence units
 * on the classpath into a single <code>persistenceUnit</code>
 */
public class MergingPersistenceManager extends DefaultPersistenceUnitManager {
	
	@Override
	protected boolean isPersistenceUnitOverrideAllowed() {
		// true => merge persistence.xml files if multiple units are defined
		return true;
	}
	
	@Override
	protected void postProcessPersistenceUnitInfo(MutablePersistenceUnitInfo pui) {
		super.postProcessPersistenceUnitInfo(pui);
		
		//Register the persistenceUnitRootUrl as a jarFileUrl and
		//clear the persistenceUnitRootUrl itself
		pui.addJarFileUrl(pui.getPersistenceUnitRootUrl());
		pui.setPersistenceUnitRootUrl(null);

		// An earlier unit with the same name has its jars, classes and mapping files added to this
		// one.
		MutablePersistenceUnitInfo oldPU = getPersistenceUnitInfo(pui.getPersistenceUnitName());
		if(oldPU != null) {
			//The JAR file URLs should be merged
			for(URL url : oldPU.getJarFileUrls()) {
				pui.addJarFileUrl(url);
			}
			for(String managedClassName : oldPU.getManagedClassNames()) {
				pui.addManagedClassName(managedClassName);
			}
			for(String mappingFileName : oldPU.getMappingFileNames()) {
				pui.addMappingFileName(mappingFileName);
			}
			Properties props = pui.getProperties();
			// Applied last, so the earlier unit's properties override this one's on matching keys.
			props.putAll(oldPU.getProperties());
			pui.setProperties(props);
		}
	}

}
