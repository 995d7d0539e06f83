// Stand-in for the platform's StringToMethodCallParser (not available): "name arg: value, ..." read as a YAML map by Jackson, parameter names from kotlin-reflect.
package net.corda.client.jackson

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import java.lang.reflect.Method
import java.util.concurrent.Callable
import kotlin.reflect.KClass
import kotlin.reflect.jvm.kotlinFunction

/** Turns "name arg: value, arg2: value" into a call of [targetType]'s method `name`; values go through [om] to the parameter types. */
open class StringToMethodCallParser<T : Any>(targetType: Class<out T>, private val om: ObjectMapper = ObjectMapper(YAMLFactory())) {
    private val methods: Map<String, List<Method>> = targetType.methods.groupBy { it.name }

    /** Method name to its parameter list, e.g. "id: String, reason: String" ("" for none). */
    val availableCommands: Map<String, String> = methods.mapValues { (_, overloads) ->
        val method = overloads.first()
        method.kotlinFunction?.parameters?.drop(1)?.joinToString { "${it.name}: ${(it.type.classifier as? KClass<*>)?.simpleName}" }
                ?: method.parameters.joinToString { "${it.name}: ${it.type.simpleName}" }
    }

    inner class ParsedMethodCall(private val target: T, val method: Method, val args: Array<Any?>) : Callable<Any?> {
        override fun call(): Any? = method.invoke(target, *args)
    }

    open class UnparseableCallException(message: String, cause: Throwable? = null) : Exception(message, cause) {
        class UnknownMethod(name: String, available: Collection<String>) :
                UnparseableCallException("Unknown command '$name'. Available commands: ${available.sorted().joinToString()}")
        class MissingParameter(method: String, parameter: String) : UnparseableCallException("Parameter '$parameter' is missing for '$method'")
        class TooManyParameters(method: String, names: Collection<String>) : UnparseableCallException("Unknown parameters for '$method': ${names.joinToString()}")
        class FailedParse(message: String, cause: Throwable) : UnparseableCallException(message, cause)
    }

    /** [command] is the method name, then its named arguments; a method of that name whose parameters all parse is called. */
    fun parse(target: T, command: String): ParsedMethodCall {
        val name = command.substringBefore(' ')
        val overloads = methods[name] ?: throw UnparseableCallException.UnknownMethod(name, availableCommands.keys)
        val argsText = command.substringAfter(' ', "").trim()
        val tree: JsonNode = try {
            if (argsText.isEmpty()) om.createObjectNode() else om.readTree("{ $argsText }")
        } catch (e: Exception) {
            throw UnparseableCallException.FailedParse("Could not parse the arguments '$argsText': ${e.message}", e)
        }
        var failure: UnparseableCallException? = null
        for (method in overloads) {
            try {
                return ParsedMethodCall(target, method, arguments(method, tree))
            } catch (e: UnparseableCallException) {
                failure = e
            }
        }
        throw failure!!
    }

    private fun arguments(method: Method, tree: JsonNode): Array<Any?> {
        val names = parameterNames(method)
        val unknown = tree.fieldNames().asSequence().filter { it !in names }.toList()
        if (unknown.isNotEmpty()) throw UnparseableCallException.TooManyParameters(method.name, unknown)
        return names.mapIndexed { i, name ->
            val node = tree[name] ?: throw UnparseableCallException.MissingParameter(method.name, name)
            try {
                om.readerFor(om.typeFactory.constructType(method.genericParameterTypes[i])).readValue<Any?>(node)
            } catch (e: Exception) {
                throw UnparseableCallException.FailedParse("Bad value for '$name': ${e.message}", e)
            }
        }.toTypedArray()
    }

    private fun parameterNames(method: Method): List<String> =
            method.kotlinFunction?.parameters?.drop(1)?.map { it.name!! } ?: method.parameters.map { it.name }
}
