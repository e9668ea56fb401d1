/*
 * Rebuilds an object graph from a binary stream of big-endian primitives, modified UTF-8 strings
 * and handle-tagged objects. readObject reads a handle and either returns the instance already
 * stored under it or reads a class id and builds a new one. A class id found in classesById gives
 * a Deserializable, which reads its own fields back through this reader; otherwise classLookup
 * gives a collection, boxed primitive, big number or string. readArray reads length-prefixed
 * arrays, and the primitive readers pass straight to the DataInputStream. The handles map lives as
 * long as the reader, so handles stay valid across every call on it.
 */
package com.dalnedor.android.namirialfeastylus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deserialize objects from a Binary stream.
 */
public class ObjectReader {

    /** Reader stream. */
    private DataInputStream input;

    /** Maps class identifiers to deserializable classes. */
    private Map classesById;

    /** Maps class identifiers to the other supported classes. */
    private Map classLookup;

    /** Instances read so far, by handle. */
    private Map handles = new HashMap();

    /**
     * Constructs an ObjectReader object from an InputStream on which read the
     * object serialized form.
     * 
     * @param inputStream the input stream.
     */
    public ObjectReader(InputStream inputStream, Map classesById, Map classLookup) {
        // Wrapping lets every read method use DataInputStream's big-endian decoding of the same
        // underlying bytes.
        this.input = new DataInputStream(inputStream);
        // classesById is consulted first in readObject; classLookup only when a class id has no
        // entry here.
        this.classesById = classesById;
        this.classLookup = classLookup;
    }

    /** Reads an instance of the class mapped in classLookup. */
    private Object readInstance(int handle, Class clazz)
            throws IOException, IllegalAccessException, InstantiationException {
        if (Map.class.isAssignableFrom(clazz)) {
            // Each collection is built by its no-argument constructor and stored under its handle
            // before its elements are read, so an element that refers back to the collection
            // resolves to this same instance.
            Map map = (Map) clazz.newInstance();
            handles.put(handle, map);
            // An int count comes first, then that many entries; for maps each entry is a key
            // object followed by a value object, both read through readObject.
            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                map.put(readObject(), readObject());
            }
            return map;
        } else if (List.class.isAssignableFrom(clazz)) {
            List list = ((List) clazz.newInstance());
            handles.put(handle, list);
            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                list.add(readObject());
            }
            return list;
        } else if (Set.class.isAssignableFrom(clazz)) {
            Set set = (Set) clazz.newInstance();
            handles.put(handle, set);
            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                set.add(readObject());
            }
            return set;
        } else {
            Object instance;
            // Scalar values hold no nested objects, so they are stored under the handle only after
            // being read.
            if (clazz == Boolean.class) {
                instance = readBoolean();
            } else if (clazz == Byte.class) {
                instance = readByte();
            } else if (clazz == Character.class) {
                instance = readChar();
            } else if (clazz == Short.class) {
                instance = readShort();
            } else if (clazz == Integer.class) {
                instance = readInt();
            } else if (clazz == Long.class) {
                instance = readLong();
            } else if (clazz == Float.class) {
                instance = readFloat();
            } else if (clazz == Double.class) {
                instance = readDouble();
            } else if (clazz == BigDecimal.class) {
                // BigDecimal and BigInteger travel as their decimal text in modified UTF-8, which
                // carries a two-byte length prefix.
                instance = new BigDecimal(input.readUTF());
            } else if (clazz == BigInteger.class) {
                instance = new BigInteger(input.readUTF());
            } else if (clazz == String.class) {
                instance = input.readUTF();
            } else {
                throw new IllegalArgumentException("Unsupported class:" + clazz);
            }
            handles.put(handle, instance);
            return instance;
        }
    }

    public Object readObject() {
        try {
            Object result;
            // Handle 0 stands for null: the check below never reads a class id for it, and nothing
            // in this reader is ever stored under 0.
            int handle = input.readInt();
            result = handles.get(handle);
            // A non-zero handle not yet seen introduces a new object. Example: ints 5 then 7, with
            // 7 in classesById, build and store a new instance under 5; a later int 5 alone
            // returns that same instance without reading a class id.
            if (handle != 0 && result == null) {
                int classId = input.readInt();
                Class clazz = (Class) classesById.get(classId);
                if (clazz != null) {
                    // Deserializable classes need an accessible no-argument constructor; the
                    // instance is stored before readFrom runs, so cycles through it resolve to it.
                    result = clazz.newInstance();
                    handles.put(handle, result);
                    ((Deserializable) result).readFrom(this);
                } else {
                    result = readInstance(handle,
                            (Class) classLookup.get(classId));
                }
            }
            return result;
        } catch (Exception e) {
            // Any failure, including reflection and cast errors, is wrapped in an IOException and
            // thrown without a checked declaration, so callers of readObject can receive an
            // IOException they never declared.
            throw ObjectReader.<RuntimeException>sneakyThrow(new IOException(e));
        }
    }

    /**
     * Takes the array class, not the component class. An int length of -1 yields null, and any
     * other value sizes the new array. Example: byte[].class with length 3 reads three single
     * bytes.
     */
    public Object readArray(Class clazz) throws IOException {
        Class componentType = clazz.getComponentType();
        int size = input.readInt();
        if (size == -1) {
            return null;
        }
        Object array = Array.newInstance(componentType, size);
        for (int i = 0; i < size; i++) {
            Object value;
            // Nested arrays recurse with their own length prefix, so int[][] is an outer length
            // followed by each inner array's length and values.
            if (componentType.isArray()) {
                value = readArray(componentType);
            } else {
                // Primitive components are read raw and stored with the typed Array setters, and
                // continue skips the generic set at the end of the loop.
                if (componentType == boolean.class) {
                    value = readBoolean();
                    Array.setBoolean(array, i, ((Boolean) value).booleanValue());
                    continue;
                } else if (componentType == byte.class) {
                    value = readByte();
                    Array.setByte(array, i, ((Byte) value).byteValue());
                    continue;
                } else if (componentType == char.class) {
                    value = readChar();
                    Array.setChar(array, i, ((Character) value).charValue());
                    continue;
                } else if (componentType == short.class) {
                    value = readShort();
                    Array.setShort(array, i, ((Short) value).shortValue());
                    continue;
                } else if (componentType == int.class) {
                    value = readInt();
                    Array.setInt(array, i, ((Integer) value).intValue());
                    continue;
                } else if (componentType == long.class) {
                    value = readLong();
                    Array.setLong(array, i, ((Long) value).longValue());
                    continue;
                } else if (componentType == float.class) {
                    value = readFloat();
                    Array.setFloat(array, i, ((Float) value).floatValue());
                    continue;
                } else if (componentType == double.class) {
                    value = readDouble();
                    Array.setDouble(array, i, ((Double) value).doubleValue());
                    continue;
                }
                // Reference components such as String[] or object arrays go through readObject, so
                // each element carries a handle and may be null or shared.
                value = readObject();
            }
            Array.set(array, i, value);
        }
        return array;

    }

    public boolean readBoolean() throws IOException {
        return input.readBoolean();
    }

    public byte readByte() throws IOException {
        return input.readByte();
    }

    public char readChar() throws IOException {
        return input.readChar();
    }

    public double readDouble() throws IOException {
        return input.readDouble();
    }

    public float readFloat() throws IOException {
        return input.readFloat();
    }

    public int readInt() throws IOException {
        return input.readInt();
    }

    public long readLong() throws IOException {
        return input.readLong();
    }

    public short readShort() throws IOException {
        return input.readShort();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original Throwable is thrown unchanged while the compiler sees an unchecked exception;
        // the return type only lets callers write throw.
        throw (T) thrown;
    }
}
