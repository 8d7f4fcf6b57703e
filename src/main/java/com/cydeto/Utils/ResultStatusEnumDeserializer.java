/*
 * Gson deserializer that maps a numeric JSON result status to Constant.ResultStatus through
 * fromKey. It applies only once registered with a GsonBuilder, and an element that is not a number
 * makes getAsInt throw.
 */
package com.cydeto.Utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.cydeto.Constant;

import java.lang.reflect.Type;

public class ResultStatusEnumDeserializer implements JsonDeserializer<Constant.ResultStatus> {
    @Override
    public Constant.ResultStatus deserialize(JsonElement element, Type type, JsonDeserializationContext context)
            throws JsonParseException
    {
        return Constant.ResultStatus.fromKey(element.getAsInt());
    }
}
