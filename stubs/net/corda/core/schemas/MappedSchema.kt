// Stand-in for the platform's MappedSchema (not available): a named, versioned list of JPA entity classes.
package net.corda.core.schemas

open class MappedSchema(schemaFamily: Class<*>, val version: Int, val mappedTypes: Iterable<Class<*>>) {
    val name: String = schemaFamily.name

    override fun toString() = "${javaClass.simpleName}(name=$name, version=$version)"
}
