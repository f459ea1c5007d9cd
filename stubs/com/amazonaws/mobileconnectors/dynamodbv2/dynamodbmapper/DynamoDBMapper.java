// Stand-in for the DynamoDB mapper, over the served AWS client: not the service's own code.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the DynamoDB mapper (the mapper library is not served), written over the served
 * DynamoDB client: load runs a GetItem on the class's table with the keys that its annotated
 * getters name, and sets each string attribute of the item through the setter of its getter.
 */
public class DynamoDBMapper {
    final AmazonDynamoDB mClient;

    public DynamoDBMapper(AmazonDynamoDB client) {
        mClient = client;
    }

    /** Returns null when the table holds no item under those keys. */
    public <T> T load(Class<T> clazz, Object hashKey, Object rangeKey) {
        Map<String, AttributeValue> key = new HashMap<>();
        Map<String, Method> setters = new HashMap<>();
        try {
            for (Method m : clazz.getMethods()) {
                String name = null;
                if (m.isAnnotationPresent(DynamoDBHashKey.class)) {
                    name = m.getAnnotation(DynamoDBHashKey.class).attributeName();
                    key.put(name, new AttributeValue().withS(hashKey.toString()));
                } else if (m.isAnnotationPresent(DynamoDBRangeKey.class)) {
                    name = m.getAnnotation(DynamoDBRangeKey.class).attributeName();
                    key.put(name, new AttributeValue().withS(rangeKey.toString()));
                } else if (m.isAnnotationPresent(DynamoDBAttribute.class)) {
                    name = m.getAnnotation(DynamoDBAttribute.class).attributeName();
                }
                if (name != null)
                    setters.put(name, clazz.getMethod("s" + m.getName().substring(1), String.class));
            }
            GetItemRequest req = new GetItemRequest()
                    .withTableName(clazz.getAnnotation(DynamoDBTable.class).tableName())
                    .withKey(key);
            Map<String, AttributeValue> item = mClient.getItem(req).getItem();
            if (item == null) return null;
            T obj = clazz.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Method> e : setters.entrySet()) {
                AttributeValue v = item.get(e.getKey());
                if (v != null) e.getValue().invoke(obj, v.getS());
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a mapped class: " + clazz.getName(), e);
        }
    }
}
