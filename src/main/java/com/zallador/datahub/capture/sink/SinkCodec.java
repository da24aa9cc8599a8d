package com.zallador.datahub.capture.sink;

import com.terracottatech.store.Cell;
import com.terracottatech.store.CellCollection;
import com.terracottatech.store.CellSet;
import com.terracottatech.store.Record;
import com.terracottatech.store.Type;
import com.terracottatech.store.definition.CellDefinition;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The Sink consists of a key (the Sink ID) and a set of record values (the Sink Record definition). Sink records
 * consist of two different types of fields, these being the meta data fields and the Sink Field record fields. Meta
 * fields consist of constant valued data values necessary to preserve metrics of captured service invokes and how they
 * are mapped to datalake content. Whereas the Sink Field records hold the captured service invoke values. Both types
 * will undergo encoding and decoding to and from the Sink Records definition.
 *
 */
public final class SinkCodec {
    public static final String ROOT_CTX_ID_CELL_NAME = "wdh_rootContextId";
    public static final String PARENT_CTX_ID_CELL_NAME = "wdh_parentContextId";
    public static final String CURRENT_CTX_ID_CELL_NAME = "wdh_currentContextId";
    public static final String CAP_CFG_VERSION_CELL_NAME = "wdh_configVersion";
    public static final String CAP_CFG_ID_CELL_NAME = "wdh_captureConfigID";
    public static final String TIMESTAMP_CELL_NAME = "wdh_timestamp";
    public static final String OFFLOAD_READY_CELL_NAME = "wdh_readyForOffload";
    public static final String HOST_CELL_NAME = "wdh_host";

    public static final CellDefinition<String> CAP_CFG_ID = CellDefinition.define(CAP_CFG_ID_CELL_NAME, Type.STRING);
    public static final CellDefinition<Long> CAP_CFG_VERSION = CellDefinition.define(CAP_CFG_VERSION_CELL_NAME, Type.LONG);
    public static final CellDefinition<String> CURRENT_CTX_ID = CellDefinition.define(CURRENT_CTX_ID_CELL_NAME, Type.STRING);
    public static final CellDefinition<String> PARENT_CTX_ID = CellDefinition.define(PARENT_CTX_ID_CELL_NAME, Type.STRING);
    public static final CellDefinition<String> ROOT_CTX_ID = CellDefinition.define(ROOT_CTX_ID_CELL_NAME, Type.STRING);
    public static final CellDefinition<Long> TIMESTAMP = CellDefinition.define(TIMESTAMP_CELL_NAME, Type.LONG);
    public static final CellDefinition<Boolean> OFFLOAD_READY = CellDefinition.define(OFFLOAD_READY_CELL_NAME, Type.BOOL);
    public static final CellDefinition<String> HOST = CellDefinition.define(HOST_CELL_NAME, Type.STRING);

    /**
     * Any cell whose definition is in this set counts as metadata and is skipped by
     * decodeFieldDefinitions. A new meta cell must be added here too, or decode will return it as
     * a captured field.
     */
    static final Set<CellDefinition<?>> CONSTANT_CELL_DEFS = new HashSet<>();

    static {
        Collections.addAll(CONSTANT_CELL_DEFS, CAP_CFG_ID, CAP_CFG_VERSION, CURRENT_CTX_ID, PARENT_CTX_ID, ROOT_CTX_ID, TIMESTAMP,
                OFFLOAD_READY, HOST);
    }

    private SinkCodec() {
    }

    /**
     * Encode a {@code SinkRecord} into a set of {@code com.terracottatech.store.Cell}'s.
     * <p>
     * The cell set will include the constant meta data values from the {@code SinkRecord}, of which must be set, else
     * execution errors may occur elsewhere, also included will be any cells derived from the {@code SinkRecord} field
     * definitions.
     *
     * @param dsDef
     *            A {@code SinkRecord}
     * @return A set of {@code com.terracottatech.store.Cell}'s
     */
    public static CellCollection encode(final SinkRecord dsDef) {
        final CellCollection cells = new CellSet();

        // meta data cells
        cells.add(CAP_CFG_ID.newCell(dsDef.captureConfigID()));
        cells.add(CAP_CFG_VERSION.newCell(dsDef.configVersion()));
        // The current and root context ids must be non-null, because toString() is called on them
        // directly. Only the parent id is optional.
        cells.add(CURRENT_CTX_ID.newCell(dsDef.currentContextId().toString()));
        // The parent context id is optional. When it is absent the cell is left out rather than
        // stored empty, and decode maps the missing cell back to null.
        final UUID parentCtx = dsDef.parentContextId();
        if (parentCtx != null) {
            cells.add(PARENT_CTX_ID.newCell(parentCtx.toString()));
        }
        cells.add(ROOT_CTX_ID.newCell(dsDef.rootContextId().toString()));
        cells.add(TIMESTAMP.newCell(dsDef.timestamp()));
        cells.add(HOST.newCell(dsDef.host()));

        // captured field values
        dsDef.fieldDefinitions().forEach(fldDef -> cells.add(newCellFrom(fldDef)));

        // The offload flag is written only when it is true. Decode treats the cell being present
        // as true, so false is represented by the cell being absent.
        if (dsDef.readyForOffload()) {
            cells.add(OFFLOAD_READY.newCell(true));
        }

        return cells;
    }

    private static Cell<?> newCellFrom(final SinkField fieldDefinition) {
        final Object storeVal = fieldDefinition.fieldValue().asStoreValue();
        return storeCellForValue(fieldDefinition.fieldName(), storeVal);
    }

    /**
     * The value passed in is already in store form, so typeFor sees converted types: a Float
     * arrives as Double and a Date as Long. A null value or an unsupported type fails here with
     * IllegalArgumentException.
     */
    private static Cell<?> storeCellForValue(final String cellName, final Object cellValue) {
        final SinkFieldType type = SinkFieldType.typeFor(cellValue);
        if (type == null) {
            // field value not converted yet, incorrect object type may be captured
            final String msg = String.format("Cannot convert cell %s value to a store data type, value has Java data type %s%n", cellName,
                    cellValue == null ? "null" : cellValue.getClass().getName());
            throw new IllegalArgumentException(msg);
        }
        return type.storeCell(cellName, cellValue);
    }

    /**
     * Decode a {@code Record} into a {@code SinkRecord}, this is a full decode of all the records fully, mapping of cells to {@code SinkField}'s will
     * occur.
     *
     * @param cells
     *            A {@code Record} from the Terracotta Store.
     */
    public static SinkRecord decode(final CellCollection cells) {
        // Decoded fields hold store-form values, so a captured Date comes back as a Long and
        // arrays come back as JSON strings. Their rawValue() is null.
        final Set<SinkField> fieldRecords = decodeFieldDefinitions(cells);
        final boolean readyToOffload = cells.get(OFFLOAD_READY).isPresent();

        // Plain cell collections have no key, so the sink id falls back to "UNKNOWN". Only a
        // Record supplies a real key.
        String sinkId = "UNKNOWN";
        if (cells instanceof Record<?>) {
            sinkId = (String) ((Record<?>) cells).getKey();
        }
        final UUID parentCtx = cells.get(PARENT_CTX_ID).map(UUID::fromString).orElse(null);
        final UUID rootCtx = cells.get(ROOT_CTX_ID).map(UUID::fromString).orElse(null);

        // The config id, config version, current context id, timestamp and host cells are
        // mandatory here. Optional.get() throws NoSuchElementException if any of them is missing.
        return new SinkRecordBuilder().sinkID(sinkId).configID(cells.get(CAP_CFG_ID).get()).configVersion(cells.get(CAP_CFG_VERSION).get())
                .invokeContextId(UUID.fromString(cells.get(CURRENT_CTX_ID).get())).parentInvokeContextId(parentCtx).rootInvokeContextId(rootCtx)
                .timestamp(cells.get(TIMESTAMP).get()).readyForOffload(readyToOffload).host(cells.get(HOST).get()).fields(fieldRecords).build();
    }

    private static Set<SinkField> decodeFieldDefinitions(final CellCollection cells) {
        return cells.stream()
                .filter(cell -> !CONSTANT_CELL_DEFS.contains(cell.definition()))
                .map(SinkCodec::decodeFieldDefinition)
                .collect(Collectors.toSet());
    }

    private static SinkField decodeFieldDefinition(final Cell<?> cell) {
        return new SinkFieldBuilder().fieldName(cell.definition().name()).fromStoreValue(cell.value()).build();
    }
}
