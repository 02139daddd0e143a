/*
 * Works through one stateless shared instance. deserialize parses text with org.json and hands the
 * value to convert, which picks a branch by the target class and recurses into arrays,
 * collections, maps and holder fields; serialize walks an object the other way through toJson.
 * Generic element types come only from a field's declared type, so they are lost at the top level.
 * A failure anywhere, such as a bad number in one field, makes the whole call return null.
 */
package com.xiaomi.mitv.shop2.network;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Maps JSON to plain holders and back by reflection: a JSON key fills the public field of the same
 * name (instance fields only, inherited ones included), unknown keys are ignored, missing keys
 * leave the field as constructed. Handles primitives and their boxes, String (any JSON value is
 * taken as its text), arrays, List/ArrayList and Map with String keys (element type from the
 * field's generic type), JSONObject/JSONArray fields, and nested classes (static or inner). A null
 * or unreadable input gives null, never an exception.
 */
public class JsonSerializer {
    private static final String TAG = "JsonSerializer";
    private static final JsonSerializer INSTANCE = new JsonSerializer();

    public static JsonSerializer getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> T deserialize(String json, Class<T> c) {
        if (json == null) {
            return null;
        }
        try {
            // nextValue accepts any JSON value, so a top-level array or a bare number works when c
            // fits it.
            Object value = new JSONTokener(json).nextValue();
            // c serves as its own generic type, so a top-level List gets Object elements, the raw
            // JSONObject, String or Number values.
            return (T) convert(value, c, c, null);
        } catch (Exception e) {
            Log.w(TAG, "deserialize " + c.getSimpleName() + " failed: " + e);
            return null;
        }
    }

    /**
     * Reads a JSON array into a collection of the given class (e.g. ArrayList) whose items are of
     * the element class.
     */
    @SuppressWarnings("unchecked")
    public Object deserialize(String json, Class<?> collection, Class<?> element) {
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            // A concrete collection class needs a public no-argument constructor, or the call
            // returns null.
            Collection<Object> result = collection.isInterface() ? new ArrayList<Object>()
                    : (Collection<Object>) collection.newInstance();
            for (int i = 0; i < array.length(); i++) {
                result.add(convert(array.opt(i), element, element, null));
            }
            return result;
        } catch (Exception e) {
            Log.w(TAG, "deserialize list of " + element.getSimpleName() + " failed: " + e);
            return null;
        }
    }

    public String serialize(Object o) {
        try {
            Object json = toJson(o);
            return json == null ? null : json.toString();
        } catch (Exception e) {
            Log.w(TAG, "serialize failed: " + e);
            return null;
        }
    }

    private Object convert(Object value, Class<?> c, Type type, Object outer) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            // JSON null gives the primitive's zero (false, '\0', 0) or null for object types.
            return c.isPrimitive() ? defaultPrimitive(c) : null;
        }
        if (c == String.class) {
            // Any JSON value becomes its text: 12 gives "12", and an object gives its JSON text.
            return value.toString();
        }
        if (c == int.class || c == Integer.class) {
            // Numbers truncate toward zero and numeric text is parsed as a double first: "12.7"
            // gives 12; text like "abc" throws and fails the whole call.
            return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(value.toString().trim());
        }
        if (c == long.class || c == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : (long) Double.parseDouble(value.toString().trim());
        }
        if (c == double.class || c == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        }
        if (c == float.class || c == Float.class) {
            // Float text goes straight through parseFloat rather than through double.
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
        }
        if (c == short.class || c == Short.class) {
            return value instanceof Number ? ((Number) value).shortValue() : (short) Double.parseDouble(value.toString().trim());
        }
        if (c == byte.class || c == Byte.class) {
            return value instanceof Number ? ((Number) value).byteValue() : (byte) Double.parseDouble(value.toString().trim());
        }
        if (c == boolean.class || c == Boolean.class) {
            if (value instanceof Boolean) return value;
            // Non-zero numbers are true; text is true only for "true", in any case.
            if (value instanceof Number) return ((Number) value).intValue() != 0;
            return Boolean.parseBoolean(value.toString().trim());
        }
        if (c == char.class || c == Character.class) {
            String s = value.toString();
            // Only the first character counts; empty text gives '\0'.
            return s.length() > 0 ? s.charAt(0) : defaultPrimitive(char.class);
        }
        if (c == Object.class || c == JSONObject.class || c == JSONArray.class) {
            // A value of the wrong JSON kind yields null rather than an error, e.g. an array for a
            // JSONObject field.
            return c.isInstance(value) ? value : null;
        }
        if (c.isEnum()) {
            for (Object constant : c.getEnumConstants()) {
                // Matches the constant's exact name; unknown text gives null.
                if (((Enum<?>) constant).name().equals(value.toString())) return constant;
            }
            return null;
        }
        if (c.isArray()) {
            // A non-array value throws ClassCastException here, failing the whole call.
            JSONArray array = (JSONArray) value;
            Class<?> component = c.getComponentType();
            Object result = Array.newInstance(component, array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, convert(array.opt(i), component, component, outer));
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(c)) {
            JSONArray array = (JSONArray) value;
            Class<?> elementClass = typeArgument(type, 0);
            @SuppressWarnings("unchecked")
            Collection<Object> result = c.isInterface() || Modifier.isAbstract(c.getModifiers())
                    ? new ArrayList<Object>() : (Collection<Object>) c.newInstance();
            for (int i = 0; i < array.length(); i++) {
                result.add(convert(array.opt(i), elementClass, elementClass, outer));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(c)) {
            JSONObject object = (JSONObject) value;
            Class<?> valueClass = typeArgument(type, 1);
            @SuppressWarnings("unchecked")
            Map<String, Object> result = c.isInterface() || Modifier.isAbstract(c.getModifiers())
                    ? new HashMap<String, Object>() : (Map<String, Object>) c.newInstance();
            // Keys arrive in the JSONObject's iteration order; values take the map's second type
            // argument.
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, convert(object.opt(key), valueClass, valueClass, outer));
            }
            return result;
        }
        JSONObject object = (JSONObject) value;
        // Any other class is read as a holder from a JSONObject.
        Object result = newInstance(c, outer);
        for (Field field : c.getFields()) {
            int mod = field.getModifiers();
            // Final fields are never set; a key present with JSON null still overwrites the field
            // with null or zero.
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || !object.has(field.getName())) {
                continue;
            }
            // The new holder is passed as outer, so its own inner-class fields get it as their
            // enclosing instance.
            field.set(result, convert(object.opt(field.getName()), field.getType(), field.getGenericType(), result));
        }
        return result;
    }

    private static Class<?> typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (args.length > index) {
                Type arg = args[index];
                if (arg instanceof Class) return (Class<?>) arg;
                // A nested generic gives only its raw class: for Map<String, List<X>> the value
                // class is List, whose items then stay raw JSON values.
                if (arg instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) arg).getRawType();
            }
        }
        // Raw types, wildcards and type variables fall back to Object.
        return Object.class;
    }

    private static Object newInstance(Class<?> c, Object outer) throws Exception {
        Class<?> enclosing = c.getEnclosingClass();
        // Inner (non-static member) classes take the enclosing instance as a hidden constructor
        // argument.
        if (enclosing != null && !Modifier.isStatic(c.getModifiers()) && !c.isLocalClass() && !c.isAnonymousClass()) {
            Constructor<?> ctor = c.getDeclaredConstructor(enclosing);
            ctor.setAccessible(true);
            // outer is passed only if it is an instance of the enclosing class; otherwise the
            // inner object gets null.
            return ctor.newInstance(enclosing.isInstance(outer) ? outer : null);
        }
        // Static and top-level classes need a no-argument constructor; setAccessible lets it be
        // private.
        Constructor<?> ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    private static Object defaultPrimitive(Class<?> c) {
        if (c == boolean.class) return false;
        if (c == char.class) return '\0';
        if (c == long.class) return 0L;
        if (c == double.class) return 0d;
        if (c == float.class) return 0f;
        if (c == short.class) return (short) 0;
        if (c == byte.class) return (byte) 0;
        // int and any other class fall through to 0.
        return 0;
    }

    private Object toJson(Object o) throws JSONException, IllegalAccessException {
        if (o == null) {
            return null;
        }
        if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof JSONObject
                || o instanceof JSONArray) {
            return o;
        }
        if (o instanceof Character || o instanceof Enum) {
            // Enums are written by toString, which equals name() unless overridden, and are read
            // back by name().
            return o.toString();
        }
        if (o.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(o); i++) {
                Object item = toJson(Array.get(o, i));
                // Null items become JSON null, so the other items keep their index.
                array.put(item == null ? JSONObject.NULL : item);
            }
            return array;
        }
        if (o instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) o) {
                Object json = toJson(item);
                array.put(json == null ? JSONObject.NULL : json);
            }
            return array;
        }
        JSONObject object = new JSONObject();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                // putOpt drops null values, so null map values and null fields are left out of the
                // output.
                object.putOpt(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return object;
        }
        // Only public instance fields that are not final are written, mirroring what convert
        // reads.
        for (Field field : o.getClass().getFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                continue;
            }
            object.putOpt(field.getName(), toJson(field.get(o)));
        }
        return object;
    }
}
