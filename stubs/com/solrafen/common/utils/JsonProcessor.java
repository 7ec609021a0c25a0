// Stand-in for the maker's common JSON library (not served by any registry), written from its
// callers in this project; the work is handed on to Jackson 2.
package com.solrafen.common.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * Maps objects through their getters and (also private) setters, never their fields.
 */
public class JsonProcessor {

    public static final JsonProcessor DEFAULT = new JsonProcessor();

    private final ObjectMapper m_Mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, Visibility.ANY);

    public ObjectMapper getMapper() {
        return m_Mapper;
    }

    public <T> T deserialize(File p_File, Class<T> p_Class) throws IOException {
        return m_Mapper.readValue(p_File, p_Class);
    }

    public String toString(Object p_Object) throws JsonProcessingException {
        return m_Mapper.writeValueAsString(p_Object);
    }
}
