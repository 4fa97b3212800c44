// Stands in for the bug-report SDK's runtime: marks a request field that is sent as a map of
// dynamic keys.
package com.syvinor.shake.internal

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class DynamicMap
