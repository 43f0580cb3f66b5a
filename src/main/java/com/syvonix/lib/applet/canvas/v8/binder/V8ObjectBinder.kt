package com.syvonix.lib.applet.canvas.v8.binder

import com.eclipsesource.v8.JavaVoidCallback
import com.eclipsesource.v8.Releasable
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.v8.binding.V8Bindable
import com.syvonix.lib.applet.canvas.v8.binding.annotation.BindField
import java.lang.reflect.Field

/**
 * Puts an object's @BindField fields on a V8 object, each under its field's name: a V8Bindable
 * as a V8 object of its own, a string, number or boolean as its value.
 *
 * A field marked `binding = true` is written back: when the script sets the property, the field
 * takes the value and its object is told ([V8Bindable.onFieldChanged]). In a nested binding only
 * the keys its holder cares for ([V8Bindable.getCareForFieldKeys]) are written back.
 */
object V8ObjectBinder {

    private const val WRITE_BACK = "__bindSet_"

    private const val DEFINE_ACCESSOR =
        "(function(o,k){var v=o[k];Object.defineProperty(o,k,{enumerable:true,configurable:true," +
            "get:function(){return v},set:function(n){v=n;o['$WRITE_BACK'+k](n)}})})"

    @JvmStatic
    fun bind(target: V8Object, bindable: Any) {
        bind(target, bindable, null)
    }

    private fun bind(target: V8Object, bindable: Any, cares: Array<String>?) {
        boundFields(bindable.javaClass).forEach { field ->
            val annotation = field.getAnnotation(BindField::class.java)!!
            val value = field.get(bindable)
            if (value is V8Bindable) {
                val nested = V8Object(target.runtime)
                val nestedCares = if (annotation.binding && bindable is V8Bindable) bindable.getCareForFieldKeys() else emptyArray()
                bind(nested, value, nestedCares)
                target.add(field.name, nested)
                nested.close()
            } else {
                addValue(target, field.name, value)
                if (annotation.binding && (cares == null || field.name in cares)) {
                    writeBack(target, bindable, field)
                }
            }
        }
    }

    /**
     * The script's value for [field]: kept in the field (as the field's type) and told to its
     * object.
     */
    @JvmStatic
    fun onScriptWrite(bindable: Any, field: Field, value: Any?) {
        val converted: Any? = when (field.type) {
            String::class.java -> value?.toString() ?: ""
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number).toInt()
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> (value as Number).toFloat()
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as Number).toDouble()
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as Boolean
            else -> throw IllegalArgumentException("field ${field.name} of ${field.type.simpleName} takes no script value")
        }
        field.set(bindable, converted)
        (bindable as? V8Bindable)?.onFieldChanged(field.name)
    }

    /** The @BindField fields of [type] and its superclasses, made accessible. */
    @JvmStatic
    fun boundFields(type: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var current: Class<*>? = type
        while (current != null && current != Any::class.java) {
            current.declaredFields.filter { it.isAnnotationPresent(BindField::class.java) }.forEach {
                it.isAccessible = true
                fields.add(it)
            }
            current = current.superclass
        }
        return fields
    }

    private fun addValue(target: V8Object, key: String, value: Any?) {
        when (value) {
            null -> target.addNull(key)
            is String -> target.add(key, value)
            is Boolean -> target.add(key, value)
            is Int -> target.add(key, value)
            is Number -> target.add(key, value.toDouble())
            else -> target.add(key, value.toString())
        }
    }

    private fun writeBack(target: V8Object, bindable: Any, field: Field) {
        val v8 = target.runtime
        target.registerJavaMethod(JavaVoidCallback { _, args ->
            val value = args.get(0)
            try {
                onScriptWrite(bindable, field, value)
            } finally {
                (value as? Releasable)?.release()
            }
        }, WRITE_BACK + field.name)
        val define = v8.executeScript(DEFINE_ACCESSOR) as V8Function
        val args = V8Array(v8).push(target).push(field.name)
        define.call(null, args)
        args.close()
        define.close()
    }
}
