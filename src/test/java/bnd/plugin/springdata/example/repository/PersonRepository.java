/*
 * JPA repository of Person keyed by Long, expected in the JPA-Repositories header.
 */
package bnd.plugin.springdata.example.repository;

import bnd.plugin.springdata.example.entity.Person;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PersonRepository extends JpaRepository<Person, Long> {
}
