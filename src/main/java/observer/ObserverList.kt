package observer

import dispatch.CallSet

// The observer lists of the pool are dispatch.CallSet, whose set of calls they know as mObservers
typealias ObserverList<T> = CallSet<T>

val <T> ObserverList<T>.mObservers: HashSet<T>
    get() = calls
