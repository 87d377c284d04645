/*
 * Bnd analyzer plugin that adds Spring Data import headers when the jar has classes implementing
 * JpaRepository. When it has classes annotated with javax.persistence.Entity, it writes a
 * generated persistence.xml into the jar and points Meta-Persistence at it. Both checks run
 * independently in one analyzeJar call and share only the analyzer.
 */
package bnd.plugin.springdata;

import aQute.bnd.annotation.plugin.BndPlugin;
import aQute.bnd.osgi.Analyzer;
import aQute.bnd.osgi.Clazz;
import aQute.bnd.osgi.EmbeddedResource;
import aQute.bnd.service.AnalyzerPlugin;

import java.util.Collection;

/**
 * Creates new persistence.xml and adds imports necessary for spring data
 */
@BndPlugin(name = "spring-jpa")
public class SpringDataPlugin implements AnalyzerPlugin {

	public boolean analyzeJar(Analyzer analyzer) throws Exception {

		// Queries every analyzed class, with an empty first argument, for those implementing
		// JpaRepository.
		Collection<Clazz> jpaRepoClasses = analyzer.getClasses("", Clazz.QUERY.IMPLEMENTS
				.toString(), "org.springframework.data.jpa.repository.JpaRepository");

		if (jpaRepoClasses != null && jpaRepoClasses.size() > 0) {
			// set replaces any Import-Package instruction with this fixed list, and the trailing *
			// still imports whatever else the bundle references.
			analyzer
					.set(
							"Import-Package",
							"org.aopalliance.aop,org.springframework.aop,org.springframework.aop.framework,org.springframework.data.repository,org.springframework.data.jpa.repository.support,org.springframework.data.domain,*");
			// Records the matching repository classes, joined into one header value.
			analyzer.set("JPA-Repositories", Analyzer.join(jpaRepoClasses));
		}

		/*
		 * Add a persistence.xml when we have entity classes
		 */
		Collection<Clazz> entityClasses = analyzer.getClasses("", Clazz.QUERY.ANNOTATED.toString(),
				"javax.persistence.Entity");

		// Without entities no persistence.xml is written; the return value is false on both paths.
		if (entityClasses == null || entityClasses.isEmpty()) {
			return false;
		}

		// For persistence unit name use bsn
		StringBuilder entityXmlBuilder = new StringBuilder();
		entityXmlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		entityXmlBuilder.append("<persistence version=\"1.0\"\n");
		entityXmlBuilder
				.append("  xmlns=\"http://java.sun.com/xml/ns/persistence\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
		entityXmlBuilder
				.append("  xsi:schemaLocation=\"http://java.sun.com/xml/ns/persistence http://java.sun.com/xml/ns/persistence/persistence_1_0.xsd\">\n");
		String bsn = analyzer.getBsn();
		// The bundle symbolic name is inserted unescaped as the unit name.
		entityXmlBuilder.append("  <persistence-unit name=\"" + bsn
				+ "\" transaction-type=\"RESOURCE_LOCAL\">\n");
		for (Clazz entityClass : entityClasses) {
			entityXmlBuilder.append("      <class>");
			entityXmlBuilder.append(entityClass.getFQN());
			entityXmlBuilder.append("</class>\n");
		}
		// Restricts the unit to exactly the entity classes listed above.
		entityXmlBuilder.append("      <exclude-unlisted-classes>true</exclude-unlisted-classes>\n");
		entityXmlBuilder.append("  </persistence-unit>\n");
		entityXmlBuilder.append("</persistence>");
		byte[] data = entityXmlBuilder.toString().getBytes();
		// Stores the XML at the jar root, with a last-modified time of 0.
		analyzer.getJar().putResource("persistence.xml", new EmbeddedResource(data, 0));
		analyzer.set("Meta-Persistence", "persistence.xml");

		// False tells bnd the classpath needs no reanalysis.
		return false;
	}
}
