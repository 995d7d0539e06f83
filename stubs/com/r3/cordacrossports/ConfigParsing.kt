// Stand-in for the cross-port config parsing library (not available): Typesafe Config read into Kotlin classes through kotlin-reflect.
package com.r3.cordacrossports

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import net.corda.core.internal.uncheckedCast
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import java.util.Properties
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.primaryConstructor

interface ConfigParser<T> {
    fun parse(config: Config): T
}

/** Has [parseAs] build the annotated class (only that class, not its subclasses) with [parser]. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CustomConfigParser(val parser: KClass<out ConfigParser<*>>)

inline fun <reified T : Any> Config.parseAs(noinline onUnknownKeys: (Set<String>) -> Unit = UnknownConfigKeysPolicy.FAIL::handle): T =
        parseAs(T::class, onUnknownKeys)

/**
 * Builds [clazz] through its primary constructor, parameters by name: missing keys take the Kotlin default, or null when
 * nullable; nested classes and lists are read the same way with the same [onUnknownKeys].
 */
fun <T : Any> Config.parseAs(clazz: KClass<T>, onUnknownKeys: (Set<String>) -> Unit = UnknownConfigKeysPolicy.FAIL::handle): T {
    clazz.java.getAnnotation(CustomConfigParser::class.java)?.let {
        return uncheckedCast(it.parser.java.getDeclaredConstructor().newInstance().parse(this))
    }
    val constructor = requireNotNull(clazz.primaryConstructor) { "${clazz.qualifiedName} has no primary constructor to parse into" }
    onUnknownKeys(root().keys - constructor.parameters.map { it.name!! }.toSet())
    val args = HashMap<KParameter, Any?>()
    for (parameter in constructor.parameters) {
        val name = parameter.name!!
        when {
            hasPath(name) -> args[parameter] = readValue(name, parameter.type, onUnknownKeys)
            parameter.isOptional -> Unit
            parameter.type.isMarkedNullable -> args[parameter] = null
            else -> throw ConfigException.Missing(name)
        }
    }
    return constructor.callBy(args)
}

private fun Config.readValue(path: String, type: KType, onUnknownKeys: (Set<String>) -> Unit): Any {
    val clazz = type.classifier as KClass<*>
    return when (clazz) {
        String::class -> getString(path)
        Int::class -> getInt(path)
        Long::class -> getLong(path)
        Boolean::class -> getBoolean(path)
        Path::class -> Paths.get(getString(path))
        URL::class -> URL(getString(path))
        URI::class -> URI(getString(path))
        Instant::class -> Instant.parse(getString(path))
        NetworkHostAndPort::class -> NetworkHostAndPort.parse(getString(path))
        KClass::class -> Class.forName(getString(path)).kotlin
        Config::class -> getConfig(path)
        Properties::class -> Properties().also { properties ->
            getConfig(path).entrySet().forEach { properties.setProperty(it.key, it.value.unwrapped().toString()) }
        }
        List::class -> {
            val elementType = type.arguments.single().type!!
            getList(path).map { it.atKey("e").readValue("e", elementType, onUnknownKeys) }
        }
        else -> if (clazz.java.isEnum) {
            val name = getString(path)
            clazz.java.enumConstants.firstOrNull { (it as Enum<*>).name == name }
                    ?: throw ConfigException.BadValue(path, "$name is not one of ${clazz.java.enumConstants.joinToString()}")
        } else {
            getConfig(path).parseAs(clazz, onUnknownKeys)
        }
    }
}
