package app.events.attributes;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** Pure logic with no Android or app part in it: a plain JUnit test. */
public class AttributeFlattenerTest {

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void flattensNestedAttributesToLowercaseDottedKeys() {
        Map<String, Object> attributes = map(
                "items", Arrays.asList(map("id", 1), map("id", 2)),
                "User", map("Address", map("City", "Recife")),
                "Course", "Law",
                "course", "Medicine",
                "tags", Arrays.asList("a", "b"));

        Map flat = AttributeFlattener.flatten(() -> attributes);

        assertEquals(map(
                "items.id", Arrays.asList(1, 2),
                "user.address.city", Arrays.asList("Recife"),
                "course", Arrays.asList("Law", "Medicine"),
                "tags", Arrays.asList(Arrays.asList("a", "b"))), flat);
    }
}
