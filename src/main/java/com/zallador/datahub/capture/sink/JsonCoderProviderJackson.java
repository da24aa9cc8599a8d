package com.zallador.datahub.capture.sink;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Encodes a document, a map of named values, to a JSON object string with Jackson.
 */
public class JsonCoderProviderJackson implements JsonCoderProvider {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String encode(final Object doc) {
        try {
            return MAPPER.writeValueAsString(doc);
        } catch (final JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
