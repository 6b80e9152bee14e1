/*
 * Part of the stand-ins for the XDC mapping services, which can't be had here: a mapping file is a
 * JSON array of objects; an object applies when each of its members but the result is a regular
 * expression that the property of the same name matches whole.
 */
package xdc.services.mapping;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class Mapping {

    private final List<JsonObject> entries = new ArrayList<JsonObject>();

    public void readFile(String file) {
        try (Reader reader = new FileReader(file)) {
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonArray()) {
                entries.add(entry.getAsJsonObject());
            }
        } catch (Exception e) {
            // a missing or unreadable file gives no entries
            entries.clear();
        }
    }

    /**
     * Returns, in file order, the result member of every entry that applies to the properties.
     */
    List<String> select(Map<String, String> props, String result) {
        List<String> selected = new ArrayList<String>();
        entries:
        for (JsonObject entry : entries) {
            for (Map.Entry<String, JsonElement> member : entry.entrySet()) {
                String value = props.get(member.getKey());
                if (!member.getKey().equals(result)
                        && (value == null || !value.matches(member.getValue().getAsString()))) {
                    continue entries;
                }
            }
            if (entry.has(result)) {
                selected.add(entry.get(result).getAsString());
            }
        }
        return selected;
    }
}
