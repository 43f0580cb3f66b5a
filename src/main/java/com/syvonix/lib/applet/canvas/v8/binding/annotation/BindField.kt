package com.syvonix.lib.applet.canvas.v8.binding.annotation

/**
 * A field that V8ObjectBinder puts on the object it binds, under the field's name. With
 * [binding], the script's writes to it come back to the field (see V8ObjectBinder).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class BindField(val binding: Boolean = false)
