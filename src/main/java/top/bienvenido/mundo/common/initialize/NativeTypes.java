/*
 * Groups value classes, function and property interfaces, file-walk and enumeration iterators,
 * file exceptions and member-less holder classes. The value classes keep their data in public Java
 * fields. Unit, Pair, Triple, FunctionReferenceImpl and ObjectRef send toString to
 * NativeEngine.invoke with code 3003. Pair, Triple and FunctionReferenceImpl send equals and
 * hashCode with codes 3001 and 3002, each passing its own class literal as owner. WalkIterator and
 * EnumerationIterator hand traversal to the engine in the same way, while the file exceptions
 * build their messages in plain Java.
 */
package top.bienvenido.mundo.common.initialize;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public final class NativeTypes {
    private NativeTypes() {
    }

    /**
     * Singleton with a private constructor. readResolve replaces any deserialized copy with
     * INSTANCE, and Unit keeps Object's identity equals, so comparing against INSTANCE still works
     * after a serialization round trip.
     */
    public static final class Unit implements Serializable {
        private static final long serialVersionUID = 1L;

        public static final Unit INSTANCE = new Unit();

        private Unit() {
        }

        private Object readResolve() {
            return INSTANCE;
        }

        public String toString() {
            return (String) NativeEngine.invoke(3003, this, Unit.class, new Object[0]);
        }
    }

    /**
     * Three-value holder whose getters and componentN methods return the same final fields.
     * Serializing it throws NotSerializableException if any component is not serializable.
     * Equality and hashing are decided by the engine rather than by comparing fields here.
     */
    public static final class Triple implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Object first;

        public final Object second;

        public final Object third;

        public Triple(Object first, Object second, Object third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public Object getFirst() {
            return this.first;
        }

        public Object getSecond() {
            return this.second;
        }

        public Object getThird() {
            return this.third;
        }

        public Object component1() {
            return this.first;
        }

        public Object component2() {
            return this.second;
        }

        public Object component3() {
            return this.third;
        }

        public String toString() {
            return (String) NativeEngine.invoke(3003, this, Triple.class, new Object[0]);
        }

        public int hashCode() {
            return ((Integer) NativeEngine.invoke(3002, this, Triple.class, new Object[0])).intValue();
        }

        public boolean equals(Object other) {
            return ((Boolean) NativeEngine.invoke(3001, this, Triple.class, new Object[] { other })).booleanValue();
        }
    }

    /**
     * Two-value counterpart of Triple, with the same accessors, the same engine-decided equality
     * and the same serialization rule.
     */
    public static final class Pair implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Object first;

        public final Object second;

        public Pair(Object first, Object second) {
            this.first = first;
            this.second = second;
        }

        public Object getFirst() {
            return this.first;
        }

        public Object getSecond() {
            return this.second;
        }

        public Object component1() {
            return this.first;
        }

        public Object component2() {
            return this.second;
        }

        public String toString() {
            return (String) NativeEngine.invoke(3003, this, Pair.class, new Object[0]);
        }

        public int hashCode() {
            return ((Integer) NativeEngine.invoke(3002, this, Pair.class, new Object[0])).intValue();
        }

        public boolean equals(Object other) {
            return ((Boolean) NativeEngine.invoke(3001, this, Pair.class, new Object[] { other })).booleanValue();
        }
    }

    /**
     * Sentinel type whose private constructor is called only for
     * FunctionReferenceImpl.NO_RECEIVER; nested classes of NativeTypes share private access.
     * readResolve maps a deserialized copy back to that instance, so identity checks against
     * NO_RECEIVER still hold.
     */
    public static final class NoReceiver implements Serializable {
        private static final long serialVersionUID = 1L;

        private NoReceiver() {
        }

        private Object readResolve() {
            return FunctionReferenceImpl.NO_RECEIVER;
        }
    }

    /**
     * Holds arity, receiver, owner, name, signature and flags in public final fields; each has a
     * getter except flags. Equality, hashing and toString always pass FunctionReferenceImpl.class
     * as owner, even for subclasses, because the class literal is fixed.
     */
    public static class FunctionReferenceImpl implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The receiver used by the constructor that takes none, so getBoundReceiver returns this
         * sentinel instead of null for an unbound reference.
         */
        public static final Object NO_RECEIVER = new NoReceiver();

        public final int arity;

        public final Object receiver;

        public final Class<?> owner;

        public final String name;

        public final String signature;

        public final int flags;

        public FunctionReferenceImpl(int arity, Class<?> owner, String name, String signature, int flags) {
            this(arity, NO_RECEIVER, owner, name, signature, flags);
        }

        public FunctionReferenceImpl(int arity, Object receiver, Class<?> owner, String name, String signature, int flags) {
            this.arity = arity;
            this.receiver = receiver;
            this.owner = owner;
            this.name = name;
            this.signature = signature;
            this.flags = flags;
        }

        public Object getBoundReceiver() {
            return this.receiver;
        }

        public int getArity() {
            return this.arity;
        }

        public Class<?> getOwner() {
            return this.owner;
        }

        public String getName() {
            return this.name;
        }

        public String getSignature() {
            return this.signature;
        }

        public int hashCode() {
            return ((Integer) NativeEngine.invoke(3002, this, FunctionReferenceImpl.class, new Object[0])).intValue();
        }

        public boolean equals(Object other) {
            return ((Boolean) NativeEngine.invoke(3001, this, FunctionReferenceImpl.class, new Object[] { other })).booleanValue();
        }

        public String toString() {
            return (String) NativeEngine.invoke(3003, this, FunctionReferenceImpl.class, new Object[0]);
        }
    }

    /**
     * Only a private constructor exists, so no code outside NativeTypes can create an instance.
     */
    public static final class DefaultConstructorMarker {
        private DefaultConstructorMarker() {
        }
    }

    /**
     * ArraysKt, CollectionsKt, TuplesKt, Intrinsics, ComparisonsKt, ByteStreamsKt, FilesKt,
     * AutoCloseableKt and ExceptionsKt each declare only a private constructor, with no fields or
     * methods.
     */
    public static final class ArraysKt {
        private ArraysKt() {
        }
    }

    public static final class CollectionsKt {
        private CollectionsKt() {
        }
    }

    public static final class MapsKt {
        /**
         * Filled by an engine call with a null receiver when MapsKt is first initialized, for
         * example on the first read of EMPTY. If that call throws, the error surfaces as
         * ExceptionInInitializerError, and later uses of MapsKt fail with NoClassDefFoundError.
         * The raw cast checks only that the reply is a Map.
         */
        @SuppressWarnings("all")
        public static final Map<?, ?> EMPTY =
            (Map) NativeEngine.invoke(3010, null, MapsKt.class, new Object[0]);

        private MapsKt() {
        }
    }

    public static final class TuplesKt {
        private TuplesKt() {
        }
    }

    /**
     * Only holds ObjectRef; the private constructor stops Ref itself from being created outside
     * NativeTypes.
     */
    public static final class Ref {
        private Ref() {
        }

        /**
         * Wraps an {@code Object} value in a {@code Serializable} reference wrapper.
         */
        public static final class ObjectRef implements Serializable {
            private static final long serialVersionUID = 1L;

            /**
             * ObjectRef has only the implicit no-argument constructor, so element starts as null
             * and callers set it directly. Only toString goes to the engine, so equals and
             * hashCode stay Object identity.
             */
            @SuppressWarnings("all")
            public Object element;

            public String toString() {
                return (String) NativeEngine.invoke(3003, this, ObjectRef.class, new Object[0]);
            }
        }
    }

    public static final class Intrinsics {
        private Intrinsics() {
        }
    }

    public static final class ComparisonsKt {
        private ComparisonsKt() {
        }
    }

    public static final class ByteStreamsKt {
        private ByteStreamsKt() {
        }
    }

    public static final class FilesKt {
        private FilesKt() {
        }
    }

    public static final class AutoCloseableKt {
        private AutoCloseableKt() {
        }
    }

    public static final class ExceptionsKt {
        private ExceptionsKt() {
        }
    }

    /**
     * Signals that a filesystem problem occurred at a {@link File}.
     */
    public static class FileSystemException extends IOException {
        /**
         * file, other and reason keep the raw constructor arguments, so callers can read them
         * without parsing the message.
         */
        public final File file;

        public final File other;

        public final String reason;

        public FileSystemException(File file, File other, String reason) {
            // Appends an optional " -> other" part and then an optional ": reason" part. For
            // example, file /a, other /b and reason busy give "/a -> /b: busy", and with other and
            // reason null the message is just "/a". A null file prints as null.
            super(file + (other == null ? "" : " -> " + other) + (reason != null ? ": " + reason : ""));
            this.file = file;
            this.other = other;
            this.reason = reason;
        }
    }

    /**
     * Signals that a requested file was not found.
     */
    public static final class NoSuchFileException extends FileSystemException {
        /**
         * Adds no behaviour of its own; the message comes from FileSystemException, as it does for
         * FileAlreadyExistsException.
         */
        public NoSuchFileException(File file, File other, String reason) {
            super(file, other, reason);
        }
    }

    /**
     * Signals that a requested file already exists.
     */
    public static final class FileAlreadyExistsException extends FileSystemException {
        public FileAlreadyExistsException(File file, File other, String reason) {
            super(file, other, reason);
        }
    }

    /**
     * A {@link Function1} that supports property access.
     */
    public interface KMutableProperty1 extends Function1 {
        /**
         * Implementers must supply get, set and the invoke inherited from Function1, so with three
         * abstract methods this interface cannot be a lambda target.
         */
        Object get(Object receiver);

        void set(Object receiver, Object value);
    }

    /**
     * Per-file frame held on WalkIterator's deque. file and directory are fixed at construction,
     * while children, position and loaded are public mutable fields that start as null, 0 and
     * false.
     */
    public static final class WalkFrame {
        public final File file;

        public final boolean directory;

        public File[] children;

        public int position;

        public boolean loaded;

        public WalkFrame(File file, boolean directory) {
            this.file = file;
            this.directory = directory;
        }
    }

    /**
     * Each iterator() call builds a new WalkIterator from root, so separate loops over one
     * FileWalk do not share position.
     */
    public static final class FileWalk implements Iterable<File> {
        public final File root;

        public FileWalk(File root) {
            this.root = root;
        }

        public Iterator<File> iterator() {
            return new WalkIterator(root);
        }
    }

    public static final class WalkIterator implements Iterator<File> {
        public final ArrayDeque<WalkFrame> stack;

        public File pending;

        public int state;

        public WalkIterator(File root) {
            // The deque is created before the engine call, so that call already sees a non-null,
            // empty stack; pending is still null and state is 0 at that point.
            this.stack = new ArrayDeque();
            NativeEngine.invoke(3004, this, WalkIterator.class, new Object[] { root });
        }

        public boolean hasNext() {
            return ((Boolean) NativeEngine.invoke(3005, this, WalkIterator.class, new Object[0])).booleanValue();
        }

        public File next() {
            return (File) NativeEngine.invoke(3006, this, WalkIterator.class, new Object[0]);
        }

        /**
         * Sends the same code as EnumerationIterator.remove, but with WalkIterator.class as owner.
         */
        public void remove() {
            NativeEngine.invoke(3009, this, WalkIterator.class, new Object[0]);
        }
    }

    /**
     * A single-arity {@link Function1} that supports property access.
     */
    public static abstract class MutablePropertyReference1Impl extends FunctionReferenceImpl implements KMutableProperty1 {
        /**
         * Passes arity 1 to the FunctionReferenceImpl constructor that supplies NO_RECEIVER as the
         * receiver; subclasses still have to implement get and set.
         */
        public MutablePropertyReference1Impl(Class<?> owner, String name, String signature, int flags) {
            super(1, owner, name, signature, flags);
        }

        /**
         * Calling the reference as a Function1 just reads the property through get.
         */
        @Override
        public Object invoke(Object argument) {
            return get(argument);
        }
    }

    /**
     * Only forwards both constructors; equals, hashCode and toString are inherited unchanged.
     */
    public static class AdaptedFunctionReference extends FunctionReferenceImpl {
        public AdaptedFunctionReference(int arity, Class<?> owner, String name, String signature, int flags) {
            super(arity, owner, name, signature, flags);
        }

        public AdaptedFunctionReference(int arity, Object receiver, Class<?> owner, String name, String signature, int flags) {
            super(arity, receiver, owner, name, signature, flags);
        }
    }

    /**
     * Represents a function that accepts four arguments.
     */
    public interface Function4 {
        Object invoke(Object first, Object second, Object third, Object fourth);
    }

    /**
     * Represents a function that accepts three arguments.
     */
    public interface Function3 {
        Object invoke(Object first, Object second, Object third);
    }

    /**
     * Represents a function that accepts two arguments.
     */
    public interface Function2 {
        Object invoke(Object first, Object second);
    }

    /**
     * A {@link java.util.Iterator Iterator} that can be constructed from an
     * {@link java.util.Enumeration Enumeration} instance.
     */
    public static final class EnumerationIterator implements Iterator<Object> {
        /**
         * The enumeration is stored as given; hasNext and next leave reading it to the engine,
         * with this as the receiver.
         */
        public final Enumeration<?> source;

        public EnumerationIterator(Enumeration<?> source) {
            this.source = source;
        }

        public boolean hasNext() {
            return ((Boolean) NativeEngine.invoke(3007, this, EnumerationIterator.class, new Object[0])).booleanValue();
        }

        public Object next() {
            return NativeEngine.invoke(3008, this, EnumerationIterator.class, new Object[0]);
        }

        public void remove() {
            NativeEngine.invoke(3009, this, EnumerationIterator.class, new Object[0]);
        }
    }

    /**
     * Represents a function that accepts one argument.
     */
    public interface Function1 {
        /**
         * Has a single abstract method, so a lambda can implement it directly, unlike its
         * extension KMutableProperty1.
         */
        Object invoke(Object argument);
    }

    /**
     * Represents a function that accepts no arguments.
     */
    public interface Function0 {
        Object invoke();
    }
}
