/*
 * Flattens an event's nested attribute maps and lists into one map from lowercased dotted key
 * paths to lists of leaf values. flatten starts from the event's attributes with an empty prefix.
 * flattenInto hands each value to flattenMap or flattenList, and these call back into flattenInto
 * whenever hasNestedMap finds a map inside a value, so each level extends the prefix. Leaves under
 * the same path are appended in the order they are met, so {"A":[{"b":1},{"b":2}]} yields
 * {"a.b":[1,2]}.
 */
package app.events.attributes;

import com.salesforce.marketingcloud.events.Event;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AttributeFlattener {

    public static Map flatten(Event event) {
        LinkedHashMap target = new LinkedHashMap<>();
        groupByKeysIn(event, target, event.attributes(), null, 4, null);
        return target;
    }

    public static Map flattenInto(Event event, Map target, Object value, String keyPrefix) {
        // Any exception, such as a non-String key at the top level or a target value that is not a
        // collection, ends the walk; entries written before it remain in the target.
        try {
            if (value instanceof List) {
                flattenList(event, target, (List) value, keyPrefix);
                return target;
            }
            if (value instanceof Map) {
                flattenMap(event, target, (Map) value, keyPrefix);
            }
        } catch (Exception e) {
            // Malformed attributes leave the target as it is.
        }
        return target;
    }

    /**
     * True for a map, or for a list holding, at any depth of nested lists, a non-null element that
     * is a map.
     */
    public static boolean hasNestedMap(Event event, Object value) {
        if (value instanceof Map) {
            return true;
        }
        if (value instanceof List) {
            for (Object item : (Iterable) value) {
                if (item != null && hasNestedMap(event, item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Map flattenList(Event event, Map target, List items, String keyPrefix) {
        // If this is part of a recursion, then the key will be what's prefixed by the calling map.
        for (Object item : items) {
            // Every plain item of one list shares the prefix itself as its key, so a top-level
            // list walked with the empty prefix lands under "".
            String key = keyPrefix.toLowerCase(Locale.getDefault());

            if (hasNestedMap(event, item)) {
                target.putAll(flattenInto(event, target, item, keyPrefix));
                continue;
            }
            // A key that is absent or mapped to an empty collection starts a fresh mutable list;
            // otherwise the item is appended to the list already there.
            Collection existing = (Collection) target.get(key);
            if (existing == null || existing.isEmpty()) {
                target.put(key, CollectionsKt.mutableListOf(item));
                continue;
            }
            List values = (List) target.get(key);
            if (values != null) {
                values.add(item);
            }
        }

        return target;
    }

    public static Map flattenMap(Event event, Map target, Map source, String keyPrefix) {
        for (Map.Entry entry : (Set<Map.Entry>) source.entrySet()) {
            // Without a prefix the key itself must be a String; with one, prefix "user" and key
            // "Name" give "user.name" once lowercased with the default locale.
            String key = !StringsKt.isBlank(keyPrefix) ? keyPrefix + "." + entry.getKey() : (String) entry.getKey();
            String lowerKey = key.toLowerCase(Locale.getDefault());

            // A list that holds no map is not expanded: the whole list becomes one element, so
            // tags:["x"] gives "tags":[["x"]].
            if (hasNestedMap(event, entry.getValue())) {
                target.putAll(flattenInto(event, target, entry.getValue(), lowerKey));
                continue;
            }
            Collection existing = (Collection) target.get(lowerKey);
            if (existing == null || existing.isEmpty()) {
                target.put(lowerKey, CollectionsKt.mutableListOf(entry.getValue()));
                continue;
            }
            List values = (List) target.get(lowerKey);
            if (values != null) {
                values.add(entry.getValue());
            }
        }

        return target;
    }

    // Default-argument variant: bit 4 of the mask selects an empty key prefix.
    public static Map groupByKeysIn(Event event, Map target, Object value, String keyPrefix, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: groupByKeysIn");
        }
        flattenInto(event, target, value, (mask & 4) != 0 ? "" : keyPrefix);
        return target;
    }
}
