// Stands in for the React Native runtime, whose JS engine and renderer are native Android libraries
// that cannot load on the JVM: only the members the app calls, doing the plain work React Native
// does for it.
// The dispatcher keeps the events it is given, in order, so a run can read them.
package com.facebook.react.uimanager.events

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
    abstract fun getEventName(): String
}

open class EventDispatcher {
    val dispatchedEvents: MutableList<Event<*>> = mutableListOf()

    open fun dispatchEvent(event: Event<*>) {
        dispatchedEvents += event
    }
}
