/*
 * Looks up classes by fully qualified name and reaches their instances and functions through
 * Kotlin and Java reflection. getClassInstance tries a static getter derived from a property name
 * first, then a companion property of that name, then the Kotlin object instance. runMethod picks
 * a declared function by name and argument count and binds arguments by parameter name. No state
 * is kept, and every lookup reloads the class with Class.forName.
 */
package com.prinoren.core.common.util

import kotlin.reflect.KParameter
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.full.declaredMemberProperties

object ReflectUtil {
    fun <T : Any> createInstanceOfClass(className: String): T {
        // Needs a constructor callable with no arguments, and the cast to T is unchecked.
        val kotlinClass = Class.forName(className).kotlin
        return kotlinClass.createInstance() as T
    }

    fun <T : Any> getInstanceOfObject(className: String): T {
        val kotlinClass = Class.forName(className).kotlin
        // objectInstance is null unless the class is declared as a Kotlin object.
        return kotlinClass.objectInstance as T
    }

    private fun <T : Any> getCompanionObject(className: String,fieldName:String="instance"): T? {
        val kotlinClass = Class.forName(className).kotlin
        // Matches by suffix, e.g. className com.a.Foo matches the nested class
        // com.a.Foo.Companion.
        val companionClass = kotlinClass.nestedClasses
            .firstOrNull { it.qualifiedName?.takeIf { qualifiedName ->
                qualifiedName.endsWith("$className.Companion")
            } != null }

        if(companionClass != null){
            val companionInstance = companionClass.objectInstance
            // Only properties declared on the companion itself are searched, and each one is read
            // with the companion instance as receiver.
            companionClass.declaredMemberProperties.forEach { property ->
                if (property.name == fieldName) {
                    return property.call(companionInstance) as T
                }
            }
        }
        return null
    }

    fun getClassInstance(className: String, fieldName: String = "instance"): Any? {
        // Derives the getter name, e.g. instance gives getInstance; an empty fieldName throws
        // here, outside the try.
        val methodName = "get"+fieldName.substring(0,1).uppercase()+fieldName.substring(1,fieldName.length)
        val clazz = Class.forName(className)
        return try {
            val method = clazz.getDeclaredMethod(methodName)
            // The receiver passed is the Class object, so only a static method returns normally;
            // anything else throws into the fallback.
            method.invoke(clazz)
        }catch (throwable: Throwable){
            // No static getter: try the companion property, then the object instance
            getCompanionObject<Any>(className, fieldName)?:getInstanceOfObject(className)
        }
    }

    fun runMethod(any: Any,methodName: String,args: Map<String,Any?>? = null): Any?{
        val argsList = args?: emptyMap()
        any::class.declaredFunctions.forEach { function->
            if(function.name == methodName){
                val parameters = function.parameters
                // parameters includes the instance receiver at index 0, so a function with two
                // value parameters needs exactly two args entries.
                if(parameters.size - 1 == argsList.size){
                    if(parameters.size == 1){
                        return function.call(any)
                    }

                    val realArgs = mutableMapOf<KParameter,Any?>()
                    for(index in 0 until parameters.size){
                        if(index == 0){
                            realArgs[parameters[index]] = any
                        }else{
                            if(argsList.containsKey(parameters[index].name)){
                                realArgs[parameters[index]] = argsList[parameters[index].name]
                            }else{
                                // A named parameter absent from args moves on to the next
                                // overload.
                                return@forEach
                            }
                        }
                    }
                    return function.callBy(realArgs)
                }
            }
        }
        // Null both when no function matches and when the matched function itself returns null.
        return null
    }
}
