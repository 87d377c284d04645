/*
 * Builds bundles from the compiled example classes and checks which manifest headers, imports and
 * persistence.xml bnd adds when the Spring Data plug-in runs. Each test calls build, which stores
 * the Jar in the shared jar field and returns its main attributes, so jar is only meaningful after
 * build.
 */
package bnd.plugin.springdata;

import aQute.bnd.header.OSGiHeader;
import aQute.bnd.osgi.Builder;
import aQute.bnd.osgi.Jar;
import org.junit.Test;

import java.io.File;
import java.util.Set;
import java.util.jar.Attributes;

import static org.junit.Assert.*;

/**
 * Builds bundles of the example classes with bnd, which runs the plug-in named by -plugin.
 */
public class SpringDataPluginTest {

	private static final String EXAMPLE = "bnd.plugin.springdata.example.";

	private Jar jar;

	private Attributes build(String packages) throws Exception {
		Builder builder = new Builder();
		builder.setProperty("-plugin", "bnd.plugin.springdata.SpringDataPlugin");
		builder.setProperty("Bundle-SymbolicName", "example.bundle");
		// The package selection decides what the plug-in sees: a trailing * also takes subpackages
		// such as entity and repository.
		builder.setProperty("-privatepackage", packages);
		// Example types are read from the Maven test output folder, so they must be compiled
		// before the tests run.
		builder.addClasspath(new File("target/test-classes"));
		jar = builder.build();
		// Any build error fails the test, with the error list as the message.
		assertEquals(builder.getErrors().toString(), 0, builder.getErrors().size());
		return jar.getManifest().getMainAttributes();
	}

	private static Set<String> imports(Attributes manifest) {
		// Parses the Import-Package header and keeps only the package names, dropping attributes
		// such as version ranges.
		return OSGiHeader.parseHeader(manifest.getValue("Import-Package")).keySet();
	}

	@Test
	public void repositoryAndEntity() throws Exception {
		Attributes manifest = build(EXAMPLE + "*");
		assertEquals(EXAMPLE + "repository.PersonRepository", manifest.getValue("JPA-Repositories"));
		assertTrue(imports(manifest).containsAll(Set.of("org.aopalliance.aop", "org.springframework.aop",
				"org.springframework.data.jpa.repository.support", "javax.persistence")));
		assertEquals("persistence.xml", manifest.getValue("Meta-Persistence"));
		String xml = new String(jar.getResource("persistence.xml").buffer().array());
		assertTrue(xml, xml.contains("<persistence-unit name=\"example.bundle\""));
		assertTrue(xml, xml.contains("<class>" + EXAMPLE + "entity.Person</class>"));
	}

	@Test
	public void repositoryWithoutEntity() throws Exception {
		Attributes manifest = build(EXAMPLE + "repository");
		assertEquals(EXAMPLE + "repository.PersonRepository", manifest.getValue("JPA-Repositories"));
		assertTrue(imports(manifest).contains("org.springframework.data.repository"));
		assertNull(manifest.getValue("Meta-Persistence"));
		assertNull(jar.getResource("persistence.xml"));
	}

	@Test
	public void neitherLeavesBundleAlone() throws Exception {
		// Selects only the test's own package, which holds no example repository or entity.
		Attributes manifest = build("bnd.plugin.springdata");
		assertNull(manifest.getValue("JPA-Repositories"));
		assertNull(manifest.getValue("Meta-Persistence"));
		assertNull(jar.getResource("persistence.xml"));
		assertFalse(imports(manifest).contains("org.springframework.aop"));
	}
}
