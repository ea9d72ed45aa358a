/*
 * Groups static wrappers that each forward to one JDK call: wrapping an IOException as unchecked,
 * applying a Function, reading a Supplier, calling get on a cache object, building file-system
 * exceptions, creating a CompletableFuture and streaming an array. @JvmStatic exposes them to Java
 * as static methods, and no state is shared, so call order does not matter.
 */
package kotlin.streams.jdk8

import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.concurrent.CompletableFuture
import java.util.function.Function
import java.util.function.Supplier
import java.util.stream.Stream
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object ApiModelOutline0 {
    @JvmStatic
    fun toUncheckedIOException(e: IOException?): UncheckedIOException {
        // The JDK constructor throws NullPointerException for a null cause, even though the
        // parameter is nullable here.
        return UncheckedIOException(e)
    }

    @JvmStatic
    fun applyFunction(function: Function<Any?, Any?>, o: Any?): Any? {
        return function.apply(o)
    }

    @JvmStatic
    fun getFromSupplier(supplier: Supplier<Any?>): Any? {
        return supplier.get()
    }

    @JvmStatic
    fun getFromCache(o: `ClassValueCtorCache$cache$1`, c: Class<*>?): Any? {
        return o.get(c)
    }

    @JvmStatic
    fun createFileSystemException(s: String?, s2: String?, s3: String?): FileSystemException {
        // The three arguments go in order to file, other file and reason.
        return FileSystemException(s, s2, s3)
    }

    @JvmStatic
    fun createNoSuchFileException(s: String?, s2: String?, s3: String?): NoSuchFileException {
        return NoSuchFileException(s, s2, s3)
    }

    @JvmStatic
    fun createCompletableFuture(): CompletableFuture<Any?>{
        return CompletableFuture()
    }

    @JvmStatic
    fun streamOf(os: Array<Any?>): Stream<Any?>{
        // The spread passes the elements as varargs, so an empty array gives an empty stream.
        return Stream.of(*os)
    }
    @JvmStatic
    fun placeholder() {}

    @JvmStatic
    fun placeholder2(){}
}
