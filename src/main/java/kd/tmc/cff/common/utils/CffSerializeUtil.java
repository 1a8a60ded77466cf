/*
 * Serialization of cached and transferred objects.
 * - serialize: Java serialization, Base64 (view cache);
 * - deCompress: Java serialization, gzip, Base64 (large page-cache payloads); Java
 *   serialization keeps the value types (Long, Date) of untyped members;
 * - serializeJson / deserializeJson: the platform's JSON bean mapping (SerializationUtils).
 */
package kd.tmc.cff.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CffSerializeUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CffSerializeUtil() {
    }

    public static String serialize(Object obj) {
        return Base64.getEncoder().encodeToString(toBytes(obj));
    }

    public static <T> T deCompress(String text, Class<T> clazz) {
        return text == null || text.isEmpty() ? null : clazz.cast(fromBytes(Base64.getDecoder().decode(text)));
    }

    /**
     * {@link #deCompress(String, Class)} for a list whose elements are of {@code clazz}.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> deCompressList(String text, Class<T> clazz) {
        return deCompress(text, List.class);
    }

    public static String serializeJson(Object obj) {
        return SerializationUtils.toJsonString(obj);
    }

    public static <T> T deserializeJson(String json, Class<T> clazz) {
        return SerializationUtils.fromJsonString(json, clazz);
    }

    /**
     * A data object of the given type from its JSON form: properties hold values; an object with
     * an "id" is a reference, set by id; an array is an entry (objects become rows, plain values
     * the referenced ids of a multi-select base data field).
     */
    public static DynamicObject deSerializerFromString(MainEntityType type, String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            Map<String, Object> values = MAPPER.reader()
                    .with(DeserializationFeature.USE_LONG_FOR_INTS, DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                    .forType(new TypeReference<Map<String, Object>>() { }).readValue(json);
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(type.getName());
            fill(obj, values);
            return obj;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                obj.set(key + "_id", ((Map<String, Object>) value).get("id"));
            } else if (value instanceof List) {
                for (Object rowValue : (List<Object>) value) {
                    DynamicObject row = obj.getDynamicObjectCollection(key).addNew();
                    if (rowValue instanceof Map) {
                        fill(row, (Map<String, Object>) rowValue);
                    } else {
                        row.set("fbasedataid_id", rowValue);
                    }
                }
            } else {
                obj.set(key, value);
            }
        }
    }

    private static byte[] toBytes(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream objOut = new ObjectOutputStream(bytes)) {
            objOut.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static Object fromBytes(byte[] data) {
        try (ObjectInputStream objIn = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            return objIn.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
