// Stand-in for the host platform's kd.bos.dataentity.serialization.SerializationUtils: JSON through fastjson.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class SerializationUtils {

    /** DynamicObjects come out as objects keyed by property name, locale texts as their text. */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> {
            DynamicObject obj = (DynamicObject) object;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String name : obj.propertyNames()) {
                map.put(name, obj.get(name));
            }
            serializer.write(map);
        });
        CONFIG.put(OrmLocaleValue.class, (serializer, object, fieldName, fieldType, features) ->
                serializer.write(((OrmLocaleValue) object).getLocaleValue()));
    }

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
