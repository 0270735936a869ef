/*
 * Serializes an object's public fields to a JSONObject by reflection. The constructor registers
 * the runtime subclass's fields into a name-to-FieldDescriptor map, and toJson only writes fields
 * found in that map. Node values and Iterables of Nodes recurse through toJson, other iterable
 * items are added unchanged, and any other non-null value is written as its toString text.
 */
package com.kakao.ad.common.json;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Node {


    protected HashMap<String, FieldDescriptor> descriptors;

    Node() {
        // getFields reads the runtime subclass's public fields, inherited ones included, so
        // registering here covers the subclass's declarations.
        registerFields(this);
    }

    // Skips private-marker, tooling-generated and serialization fields
    private boolean isSerializableField(String name) {
        return !name.startsWith("_") && !"fields".equals(name) && !"$change".equals(name) && !"serialVersionUID".equals(name);
    }

    void registerFields(Node node) {
        try {
            // Each call starts a new map, so registration always reflects only this pass.
            this.descriptors = new HashMap<String, FieldDescriptor>();

            for (Field f : node.getClass().getFields()) {
                String name = f.getName();

                if (name == null || !isSerializableField(name)) {
                    continue;
                }

                Class<?> type = f.getType();

                // For Iterable fields, the first generic argument decides isNode; a raw type or
                // wildcard argument fails the cast, ending registration for the remaining fields.
                if (Iterable.class.isAssignableFrom(type)) {
                    ParameterizedType genericType = (ParameterizedType) f.getGenericType();
                    Class<?> iterableType = (Class<?>) genericType.getActualTypeArguments()[0];
                    descriptors.put(f.getName(), new FieldDescriptor(name, iterableType, type));
                    continue;
                }

                descriptors.put(f.getName(), new FieldDescriptor(name, type));

            }
        } catch (Exception e) {
            // Failure is only printed; descriptors keeps whatever was added before it.
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject root = new JSONObject();

        try {
            for (Field f : this.getClass().getFields()) {

                String name = f.getName();

                if (!descriptors.containsKey(name) || !isSerializableField(name)) {
                    continue;
                }
                f.setAccessible(true);

                FieldDescriptor descriptor = descriptors.get(name);

                Object value;
                // Null fields are omitted from the output instead of written as JSON null.
                if ((value = f.get(this)) == null) {
                    continue;
                }

                if (descriptor.isIterable) {
                    Iterable array = ((Iterable) value);
                    JSONArray nested = new JSONArray();

                    if (descriptor.isNode) {
                        for (Node n : (Iterable<Node>) array) {
                            nested.put(n.toJson());
                        }
                    } else {
                        for (Object item : array) {
                            // Items go in unconverted, so a List<Integer> of 1 and 2 yields [1,2].
                            nested.put(item);
                        }
                    }
                    root.put(descriptor.jsonName, nested);

                    continue;
                }

                if (descriptor.isNode) {
                    root.put(descriptor.jsonName, ((Node) value).toJson());
                    continue;
                }


                // Scalars become strings, so an int field holding 5 is written as "5".
                root.put(descriptor.jsonName, value.toString());

            }
        } catch (Throwable throwable) {
            // Reflection's checked exceptions leave toJson without a throws clause.
            throw sneakyThrow(throwable);
        }


        return root;
    }

    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is inferred as RuntimeException at the caller and the cast is unchecked, so the
        // original throwable propagates unwrapped.
        throw (T) throwable;
    }

    /**
     * For iterables isNode describes the element type; non-iterables use void.class as
     * containerType.
     */
    static class FieldDescriptor {
        String jsonName;
        Class<?> valueType;
        Class<?> containerType;
        boolean isIterable = false;
        boolean isNode;

        FieldDescriptor(String jsonName, Class<?> valueType, Class<?> containerType) {
            this.jsonName = jsonName;
            this.valueType = valueType;
            this.containerType = containerType;
            this.isIterable = true;
            this.isNode = Node.class.isAssignableFrom(valueType);
        }

        FieldDescriptor(String jsonName, Class<?> valueType) {
            this.jsonName = jsonName;
            this.valueType = valueType;
            this.containerType = void.class;
            this.isNode = Node.class.isAssignableFrom(valueType);
        }
    }


}
