package com.zallador.datahub.api;

import com.zallador.datahub.impl.FieldDefinitionBuilder;
import com.zallador.datahub.impl.OffloadConfigBuilder;

/**
 * Public API for all builders. Allows both WebMethodsDataHub internals and
 * external developers use the builder pattern for these classes:
 * 
 * <p>
 * {@link OffloadConfig}
 * </p>
 * <p>
 * {@link FieldDefinition}
 * </p>
 * 
 */
public final class Builders {

    /**
     * No instances; only the static factories are used.
     */
    private Builders() {
    }

    /**
     * @return the fluent builder for {@link FieldDefinition}
     */
    public static FieldDefinitionBuilder fieldDefinitionBuilder() {
        // Each call returns a new builder, so builders are never shared between callers.
        return new FieldDefinitionBuilder();
    }

    /**
     * @return the fluent builder for {@link OffloadConfig}
     */
    public static OffloadConfigBuilder offloadConfigBuilder() {
        return new OffloadConfigBuilder();
    }
}
