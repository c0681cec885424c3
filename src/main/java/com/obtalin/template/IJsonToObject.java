package com.obtalin.template;

import org.json.JSONObject;

/**
 * A model that fills itself from a JSON object.
 */
public interface IJsonToObject {
    void toObject(JSONObject json);
}
