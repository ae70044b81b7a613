/*
 * Converts between JSON and plain objects by reflection. Reading runs fromJson, parseList or
 * parseMap into toBean or toCollection, then into convert, which picks the target from the field's
 * generic type and recurses into arrays, collections, maps and nested beans. Writing runs toJson
 * into toJsonValue, which recurses the same way. Both directions walk the class and then its
 * superclasses, and share isBound and keyOf(Field), so a field is written under the same key it is
 * read from. mergeList matches list elements by a field found by its Java name.
 */
package com.zennelio.miya.uitls.pojo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field-based JSON binding of the beans: the JSON key of a field is its name, or the value of its
 * {@link Property} annotation. Fields of any visibility are bound, static and synthetic ones are
 * skipped, keys the bean does not have are ignored, and a value that does not fit its field leaves
 * the field as it was.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Parses a JSON object into a new instance of clazz; null when json is null or not a JSON
     * object.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // A null string returns null before parsing. Malformed text is caught below and also gives
        // null, after its stack trace is printed.
        if (json == null) {
            return null;
        }
        try {
            return fromJson(new JSONObject(json), clazz);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        // toBean throws IllegalArgumentException when clazz has no usable no-arg constructor, so
        // that case is not turned into null.
        return clazz.cast(toBean(json, clazz));
    }

    /**
     * Parses a JSON array into a list of clazz; null when json is null or not a JSON array.
     */
    public static <T> ArrayList<T> parseList(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return parseList(new JSONArray(json), clazz);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> parseList(JSONArray json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        // The cast is unchecked. Elements are converted toward clazz, but a JSON null, or an
        // element that raises JSONException, becomes a null entry in the list.
        return (ArrayList<T>) toCollection(json, clazz);
    }

    /**
     * Parses a JSON object whose values are arrays, e.g. {"A": [...], "B": [...]}, into a map from
     * key to list.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, List<V>> parseMap(String json, Class<K> keyClass, Class<V> valueClass) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.opt(key);
                // A value that is not an array maps to an empty list instead of being dropped, so
                // every key of the object appears in the map.
                List<V> list = value instanceof JSONArray
                        ? (List<V>) toCollection((JSONArray) value, valueClass) : new ArrayList<V>();
                // Keys go through convert, so with Integer.class the keys "1" and "01" both become
                // 1, and the later one replaces the earlier.
                map.put((K) convert(key, keyClass), list);
            }
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Merges incoming into target by the value of the field named key: an incoming element whose
     * key matches an element of target replaces it in place; the others are put before the
     * elements of target when head is true (refresh), or after them when head is false (next
     * page), keeping their order.
     */
    public static <T> void mergeList(List<T> target, List<T> incoming, String key, boolean head) {
        if (target == null || incoming == null) {
            return;
        }
        // Unmatched items are collected first and inserted with one addAll, so they keep their
        // incoming order. For example, target [A,B] and incoming [C,B',D] with head true gives
        // [C,D,A,B'].
        List<T> added = new ArrayList<T>();
        for (T item : incoming) {
            if (item == null) {
                continue;
            }
            Object itemKey = keyOf(item, key);
            int index = -1;
            // An item whose key field is null or missing never matches and is always added. Each
            // lookup scans target linearly.
            if (itemKey != null) {
                for (int i = 0; i < target.size(); i++) {
                    // The first match in target wins. If two incoming items share a key found in
                    // target, the second overwrites the first. Two new items with the same key are
                    // both added, because added is not searched.
                    if (itemKey.equals(keyOf(target.get(i), key))) {
                        index = i;
                        break;
                    }
                }
            }
            if (index >= 0) {
                target.set(index, item);
            } else {
                added.add(item);
            }
        }
        if (head) {
            target.addAll(0, added);
        } else {
            target.addAll(added);
        }
    }

    /**
     * Writes the fields of object as a JSON object; null fields are left out.
     */
    public static String toJson(Object object) {
        Object json = toJsonValue(object);
        // toJsonValue returns null only for a null input. A String or a number comes back as its
        // plain text, so toJson("a") gives a, not "a" in quotes.
        return json == null ? null : json.toString();
    }

    private static Object keyOf(Object item, String key) {
        if (item == null) {
            return null;
        }
        // The field is looked up by its Java name, not its @Property key, starting at the item's
        // own class, so a subclass field hides a superclass field with the same name.
        for (Class<?> c = item.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(key);
                field.setAccessible(true);
                return field.get(item);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                // A field that cannot be read ends the search with null instead of trying the
                // superclass.
                return null;
            }
        }
        return null;
    }

    private static boolean isBound(Field field) {
        int mod = field.getModifiers();
        // Only static and synthetic fields are skipped, so transient fields are bound in both
        // directions.
        return !Modifier.isStatic(mod) && !field.isSynthetic();
    }

    private static String keyOf(Field field) {
        Property property = field.getAnnotation(Property.class);
        return property != null ? property.value() : field.getName();
    }

    private static Object toBean(JSONObject json, Class<?> clazz) {
        Object bean;
        try {
            // The no-arg constructor may be private, because setAccessible is applied. A
            // non-static inner class has none, since its constructor takes the outer instance, so
            // toBean throws for it.
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("No usable no-arg constructor in " + clazz.getName(), e);
        }
        // Subclass fields come first. A superclass field with the same key is also set from the
        // same JSON value, because reading does not skip keys already used.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!isBound(field)) {
                    continue;
                }
                String key = keyOf(field);
                if (!json.has(key)) {
                    continue;
                }
                // Any exception from convert or set is swallowed below. Examples are a
                // NumberFormatException for "12a" into an int, or a JSONException for a nested
                // bean given a plain string.
                try {
                    Object value = convert(json.opt(key), field.getGenericType());
                    // A JSON null, or an empty numeric string, converts to null, which a primitive
                    // cannot hold. An int field then keeps its value, while an Integer field is
                    // set to null.
                    if (value == null && field.getType().isPrimitive()) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(bean, value);
                } catch (Exception e) {
                    // a value of another shape leaves the field as it is
                }
            }
        }
        return bean;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            // A generic array such as List<String>[] maps to the array class of its raw component,
            // List[]. That class is obtained by creating an empty array of it.
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        // Type variables and wildcards fall back to Object, so a field of type T receives the raw
        // parsed JSON value.
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        // A raw type or a missing argument yields Object, so elements stay as parsed: JSONObject,
        // String, Integer and so on.
        return Object.class;
    }

    private static Object convert(Object value, Type type) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        Class<?> c = rawClass(type);
        // Any value becomes text for a String field. For example, 12 gives "12", and {"a":1} gives
        // its JSON text.
        if (c == String.class || c == CharSequence.class) {
            return value.toString();
        }
        if (c == Object.class) {
            return value;
        }
        if (c == int.class || c == Integer.class) {
            // Numbers are narrowed by Java casting, so 3.7 into an int gives 3 and 300 into a byte
            // gives 44. Strings go through parseNumber instead.
            return value instanceof Number ? ((Number) value).intValue() : parseNumber(value, c);
        }
        if (c == long.class || c == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : parseNumber(value, c);
        }
        if (c == double.class || c == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : parseNumber(value, c);
        }
        if (c == float.class || c == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : parseNumber(value, c);
        }
        if (c == short.class || c == Short.class) {
            return value instanceof Number ? ((Number) value).shortValue() : parseNumber(value, c);
        }
        if (c == byte.class || c == Byte.class) {
            return value instanceof Number ? ((Number) value).byteValue() : parseNumber(value, c);
        }
        if (c == boolean.class || c == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                // intValue truncates, so 0.5 counts as false. Among strings, only "true" (in any
                // case) and "1" are true, so "yes" is false.
                return ((Number) value).intValue() != 0;
            }
            String s = value.toString().trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        if (c.isArray()) {
            // A string holding array text is parsed first, so "[1,2]" fills an int[] field with 1
            // and 2.
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
            Type componentType = type instanceof GenericArrayType
                    ? ((GenericArrayType) type).getGenericComponentType() : c.getComponentType();
            Object result = Array.newInstance(rawClass(componentType), array.length());
            for (int i = 0; i < array.length(); i++) {
                Object element = convert(array.opt(i), componentType);
                // A null element leaves a primitive slot at its default, so [1,null,3] into an
                // int[] gives {1,0,3}.
                if (element != null || !c.getComponentType().isPrimitive()) {
                    Array.set(result, i, element);
                }
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(c)) {
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
            // The result is always an ArrayList. A field declared as Set or LinkedList therefore
            // fails in field.set and keeps its old value.
            return toCollection(array, typeArgument(type, 0));
        }
        if (Map.class.isAssignableFrom(c)) {
            JSONObject object = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys and values are both converted by the map's type arguments, so for
                // Map<Integer,String> the key "7" becomes 7.
                map.put(convert(key, typeArgument(type, 0)), convert(object.opt(key), typeArgument(type, 1)));
            }
            return map;
        }
        if (c == JSONObject.class || c == JSONArray.class) {
            // A value of the other JSON kind gives null instead of a conversion.
            return c.isInstance(value) ? value : null;
        }
        // Every other type is treated as a nested bean. A string holding object text is parsed
        // first.
        JSONObject object = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
        return toBean(object, c);
    }

    private static Object parseNumber(Object value, Class<?> c) {
        String s = value.toString().trim();
        // Surrounding spaces are trimmed, so " 42 " gives 42. A blank string gives null. Other
        // text that does not parse throws NumberFormatException, which is not a JSONException.
        if (s.length() == 0) {
            return null;
        }
        if (c == int.class || c == Integer.class) {
            return Integer.valueOf(s);
        }
        if (c == long.class || c == Long.class) {
            return Long.valueOf(s);
        }
        if (c == double.class || c == Double.class) {
            return Double.valueOf(s);
        }
        if (c == float.class || c == Float.class) {
            return Float.valueOf(s);
        }
        if (c == short.class || c == Short.class) {
            return Short.valueOf(s);
        }
        // Reached only for byte or Byte, because convert calls this method just for the six
        // numeric types checked above.
        return Byte.valueOf(s);
    }

    private static ArrayList<Object> toCollection(JSONArray array, Type elementType) {
        ArrayList<Object> list = new ArrayList<Object>(array.length());
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(convert(array.opt(i), elementType));
            } catch (JSONException e) {
                // A JSONException for one element puts null in its place, so the list's indexes
                // still match the array.
                list.add(null);
            }
        }
        return list;
    }

    private static Object toJsonValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof JSONObject || value instanceof JSONArray) {
            // A Character becomes a one-letter string. JSONObject and JSONArray values are passed
            // through as they are.
            return value instanceof Character ? value.toString() : value;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                Object element = toJsonValue(Array.get(value, i));
                // Null elements stay in the array as JSON null, so positions are kept. By
                // contrast, null fields and null map values are dropped from objects.
                array.put(element == null ? JSONObject.NULL : element);
            }
            return array;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                Object element = toJsonValue(item);
                array.put(element == null ? JSONObject.NULL : element);
            }
            return array;
        }
        JSONObject object = new JSONObject();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    Object element = toJsonValue(entry.getValue());
                    if (element != null) {
                        // Keys are written with String.valueOf, so a null key becomes "null" and
                        // keys 1 and "1" collide.
                        object.put(String.valueOf(entry.getKey()), element);
                    }
                }
                return object;
            }
            for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!isBound(field)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object element = toJsonValue(field.get(value));
                    // Subclass fields are visited first, so when a superclass field has the same
                    // key, the subclass value is the one written.
                    if (element != null && !object.has(keyOf(field))) {
                        object.put(keyOf(field), element);
                    }
                }
            }
        } catch (JSONException e) {
            // Checked failures are rethrown unchecked. For example, a NaN double field makes put
            // throw JSONException, so toJson throws IllegalArgumentException.
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
