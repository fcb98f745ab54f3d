// Stand-in for androidx.room.EmptyResultSetException of Room's RxJava 2 module (room-rxjava2),
// which no registry here serves: the error of a single-row read that found no row.
package androidx.room

class EmptyResultSetException(message: String) : RuntimeException(message)
