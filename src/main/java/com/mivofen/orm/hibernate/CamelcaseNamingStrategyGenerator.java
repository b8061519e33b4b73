package com.mivofen.orm.hibernate;

import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

import org.hibernate.cfg.ImprovedNamingStrategy;

/**
 * Generates naming strategy classes which write camel case names as lower case words joined by
 * underscores and put a prefix before the table name of each entity. Hibernate creates the
 * generated class from its name, so it is defined in the class loader of this class.
 */
public final class CamelcaseNamingStrategyGenerator {

	/**
	 * Holds one class per prefix and is guarded by the synchronized method. Its size gives the
	 * suffix of the next class name, so names stay unique only while entries are never removed.
	 */
	private static final Map<String, Class<?>> generated = new HashMap<>();

	private CamelcaseNamingStrategyGenerator() {
	}

	/**
	 * @param prefix put before the table name of each entity
	 * @return a {@link org.hibernate.cfg.NamingStrategy} class, the same for the same prefix
	 */
	public static synchronized Class<?> generate(String prefix) {
		Class<?> namingStrategyClass = generated.get(prefix);
		if(namingStrategyClass == null) {
			// The class is defined in this class's own loader so that Hibernate, which creates the
			// strategy from its name, can find it.
			final ClassLoader loader = CamelcaseNamingStrategyGenerator.class.getClassLoader();
			final ClassPool pool = new ClassPool(true);
			pool.appendClassPath(new LoaderClassPath(loader));
			try {
				final CtClass ctClass = pool.makeClass(CamelcaseNamingStrategyGenerator.class.getName() + "$" + generated.size(),
						pool.get(ImprovedNamingStrategy.class.getName()));
				// Turns the prefix into a Java string literal for the generated source, for
				// example a"b into "a\"b". Backslashes are doubled first, so the backslash added
				// before a quote is not doubled again.
				final String literal = "\"" + prefix.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
				ctClass.addMethod(CtNewMethod.make("public String classToTableName(String className) { return "
						+ literal + " + super.classToTableName(className); }", ctClass));
				namingStrategyClass = ctClass.toClass(loader, CamelcaseNamingStrategyGenerator.class.getProtectionDomain());
			} catch(Exception e) {
				throw new IllegalStateException("Could not generate a naming strategy for prefix " + prefix, e);
			}
			// The class is cached only after it has been generated. A prefix that failed is tried
			// again on the next call.
			generated.put(prefix, namingStrategyClass);
		}
		return namingStrategyClass;
	}
}
