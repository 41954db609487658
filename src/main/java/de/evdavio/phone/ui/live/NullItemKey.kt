/*
 * Key function that ignores its argument and always returns null.
 */
package de.evdavio.phone.ui.live

private object NullItemKey : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
