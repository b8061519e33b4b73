/*
 * Checks that MergingPersistenceManager combines two persistence.xml files that declare a unit of
 * the same name, where Spring's DefaultPersistenceUnitManager refuses them.
 */
package com.mivofen.orm.jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import javax.persistence.spi.PersistenceUnitInfo;

import org.junit.Test;
import org.springframework.orm.jpa.persistenceunit.DefaultPersistenceUnitManager;

public class MergingPersistenceManagerTest {

	private static final String[] LOCATIONS = { "classpath:merge/first/META-INF/persistence.xml",
			"classpath:merge/second/META-INF/persistence.xml" };

	@Test
	public void unitsOfTheSameNameAreMerged() {
		final MergingPersistenceManager manager = new MergingPersistenceManager();
		manager.setPersistenceXmlLocations(LOCATIONS);
		// Units must be prepared before obtainPersistenceUnitInfo can look one up by name.
		manager.preparePersistenceUnitInfos();
		final PersistenceUnitInfo unit = manager.obtainPersistenceUnitInfo("library");
		// Sets compare the class names regardless of order, and the merged unit must hold the
		// classes of both files.
		assertEquals(new HashSet<>(Arrays.asList("com.mivofen.orm.example.Author", "com.mivofen.orm.example.Book")),
				new HashSet<>(unit.getManagedClassNames()));
		// Both properties must survive the merge.
		assertEquals("1", unit.getProperties().getProperty("first"));
		assertEquals("2", unit.getProperties().getProperty("second"));

		final DefaultPersistenceUnitManager springManager = new DefaultPersistenceUnitManager();
		springManager.setPersistenceXmlLocations(LOCATIONS);
		try {
			// Given the same locations, Spring's manager throws IllegalStateException for the
			// duplicate unit name.
			springManager.preparePersistenceUnitInfos();
			fail();
		} catch(IllegalStateException e) {
			// Spring's own manager refuses the conflict
		}
	}
}
