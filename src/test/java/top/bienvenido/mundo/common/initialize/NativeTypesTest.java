/*
 * Covers the small support types of the core's package. Value classes compare by their fields, and
 * function references also compare by their bound receiver. Other tests cover exception messages
 * built from files, a root-first file walk and an enumeration adapter. They also cover
 * NativeState's reading and writing of fields by name, aimed at this class's own two fields. Files
 * for the walk live in a temporary folder that JUnit removes after each test.
 */
package top.bienvenido.mundo.common.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeTypesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both fields are read and written by name through NativeState, so renaming either one breaks
     * stateReadsAndWritesMembersByName.
     */
    static int counter = 1;
    private String label = "start";

    @Test
    public void valueTypesCompareByValue() {
        NativeTypes.Pair pair = new NativeTypes.Pair("a", 1);
        assertEquals(new NativeTypes.Pair("a", 1), pair);
        assertEquals(new NativeTypes.Pair("a", 1).hashCode(), pair.hashCode());
        assertNotEquals(new NativeTypes.Pair("a", 2), pair);
        // A Triple never equals a Pair, even when its leading values match.
        assertNotEquals(new NativeTypes.Triple("a", 1, null), pair);
        assertFalse(pair.equals(null));
        assertEquals("(a, 1)", pair.toString());
        // Equality is deep: a nested Pair compares by value, and null components are allowed.
        assertEquals(new NativeTypes.Triple("a", null, pair), new NativeTypes.Triple("a", null, new NativeTypes.Pair("a", 1)));
        assertEquals("(a, null, (a, 1))", new NativeTypes.Triple("a", null, pair).toString());
        assertEquals("Unit", NativeTypes.Unit.INSTANCE.toString());

        NativeTypes.Ref.ObjectRef ref = new NativeTypes.Ref.ObjectRef();
        ref.element = "x";
        // ObjectRef prints its element.
        assertEquals("x", ref.toString());

        NativeTypes.FunctionReferenceImpl unbound = new NativeTypes.FunctionReferenceImpl(1, String.class, "trim", "trim()", 0);
        assertEquals(new NativeTypes.FunctionReferenceImpl(1, String.class, "trim", "trim()", 0), unbound);
        // A reference bound to a receiver differs from the unbound one with the same target.
        assertNotEquals(new NativeTypes.FunctionReferenceImpl(1, "bound", String.class, "trim", "trim()", 0), unbound);
        assertEquals(new NativeTypes.AdaptedFunctionReference(1, String.class, "trim", "trim()", 0).hashCode(),
                new NativeTypes.AdaptedFunctionReference(1, String.class, "trim", "trim()", 0).hashCode());
        assertEquals("function trim", unbound.toString());

        assertTrue(NativeTypes.MapsKt.EMPTY.isEmpty());
        // The message joins the file, the other file after an arrow and the reason after a colon.
        // With only a file given, the message is just the path.
        assertEquals("/a -> /b: denied", new NativeTypes.NoSuchFileException(new File("/a"), new File("/b"), "denied").getMessage());
        assertEquals("/a", new NativeTypes.FileAlreadyExistsException(new File("/a"), null, null).getMessage());
    }

    @Test
    public void walksFilesRootFirstDepthFirst() throws Exception {
        File root = folder.getRoot();
        Files.createDirectories(new File(root, "a/inner").toPath());
        assertTrue(new File(root, "a/inner/deep.txt").createNewFile());
        assertTrue(new File(root, "b.txt").createNewFile());
        List<String> walked = new ArrayList<>();
        // The root comes first, as the empty relative path, and each directory comes before its
        // contents.
        for (File file : new NativeTypes.FileWalk(root)) {
            walked.add(root.toPath().relativize(file.toPath()).toString());
        }
        // The whole subtree of a comes before b.txt, so the walk finishes each branch before
        // moving on.
        assertEquals(List.of("", "a", "a/inner", "a/inner/deep.txt", "b.txt"), walked);

        Iterator<File> single = new NativeTypes.FileWalk(new File(root, "b.txt")).iterator();
        // Walking a plain file yields only that file.
        assertEquals(new File(root, "b.txt"), single.next());
        assertFalse(single.hasNext());
        // Calling next past the end throws, and removal is not supported.
        assertThrows(NoSuchElementException.class, single::next);
        assertThrows(UnsupportedOperationException.class, single::remove);
    }

    @Test
    public void enumerationIteratorFollowsItsSource() {
        // Wraps a one-element enumeration: hasNext and next follow it, and remove is unsupported.
        NativeTypes.EnumerationIterator iterator = new NativeTypes.EnumerationIterator(Collections.enumeration(List.of("x")));
        assertTrue(iterator.hasNext());
        assertEquals("x", iterator.next());
        assertFalse(iterator.hasNext());
        assertThrows(UnsupportedOperationException.class, iterator::remove);
    }

    @Test
    public void stateReadsAndWritesMembersByName() {
        assertEquals("start", NativeState.read(this, NativeTypesTest.class, "label"));
        NativeState.write(this, NativeTypesTest.class, "label", "changed");
        assertEquals("changed", label);
        // A null target reaches the static field, while an instance target reaches that object's
        // own field.
        NativeState.write(null, NativeTypesTest.class, "counter", 5);
        assertEquals(5, NativeState.read(null, NativeTypesTest.class, "counter"));
    }
}
