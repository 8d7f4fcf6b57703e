/*
 * Gson deserializer that reads a notification type sent as a JSON number and maps it to
 * Constant.NotificationType through fromKey. A GsonBuilder must register it for that type before
 * it is used. An element that is not a number makes getAsInt throw instead of returning a value.
 */
package com.cydeto.Utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.cydeto.Constant;

import java.lang.reflect.Type;

public class NotificationTypeEnumDeserializer implements JsonDeserializer<Constant.NotificationType> {
    @Override
    public Constant.NotificationType deserialize(JsonElement element, Type type, JsonDeserializationContext context)
            throws JsonParseException
    {
        return Constant.NotificationType.fromKey(element.getAsInt());
    }
}
