/*
 * Converts between a JSON array and a RealmList of RealmString for Gson. deserialize walks the
 * array and hands each element to the context as a RealmString. serialize passes each item back
 * through the context into an array element. The element format therefore depends on how Gson
 * handles RealmString.
 */
package me.brivira.sendeeapp.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.RealmList;

import java.lang.reflect.Type;

import me.brivira.sendeeapp.model.RealmString;

public class StringRealmListConverter implements JsonSerializer<RealmList<RealmString>>, JsonDeserializer<RealmList<RealmString>> {

    @Override
    public RealmList<RealmString> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        RealmList<RealmString> realmList = new RealmList<>();
        // getAsJsonArray throws IllegalStateException if the element is an object or a primitive
        // rather than an array.
        for (JsonElement element : json.getAsJsonArray()) {
            realmList.add(context.<RealmString>deserialize(element, RealmString.class));
        }

        return realmList;
    }

    @Override
    public JsonElement serialize(RealmList<RealmString> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray jsonArray = new JsonArray();
        // Order is kept, and an empty list yields an empty array [].
        for (RealmString realmString : src) {
            jsonArray.add(context.serialize(realmString));
        }
        return jsonArray;
    }
}
