/*
 * Minimal JPA entity with a Long identifier, the repository's domain type.
 */
package bnd.plugin.springdata.example.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Person {

	@Id
	private Long id;
}
