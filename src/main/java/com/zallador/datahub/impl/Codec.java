/*
 * Maps a capture definition to and from a flat set of store cells. encode writes one cell per
 * scalar value and joins the service names and the excluded hosts with SEPARATOR. It also flattens
 * the offload config into the EVERY and DATALAKE_ID cells and adds one string cell per field,
 * named after that field. decode reads the fixed cells back through CaptureDefinitionBuilder and
 * treats every remaining cell as a field, so CONSTANT_CELL_DEFS must list all of the fixed cells.
 */
package com.zallador.datahub.impl;

import com.zallador.datahub.api.CaptureDefinition;
import com.zallador.datahub.api.FieldDefinition;
import com.zallador.datahub.api.TargetType;
import com.terracottatech.store.CellCollection;
import com.terracottatech.store.CellSet;
import com.terracottatech.store.Record;
import com.terracottatech.store.Type;
import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.definition.LongCellDefinition;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility provides methods to encode a CaptureDefinition into a
 * collection of cells and also provides methods to decode a record of cells
 * into a CaptureDefinition.
 * 
 */

public final class Codec {
	public static final CellDefinition<String> EXCLUDE_HOSTS = CellDefinition.define("excludeHosts", Type.STRING);
	public static final CellDefinition<String> SVC_NAME = CellDefinition.define("svcName", Type.STRING);
	public static final CellDefinition<String> PKG_NAME = CellDefinition.define("pkgName", Type.STRING);
	public static final LongCellDefinition VERSION = CellDefinition.defineLong("configVersion");
	public static final CellDefinition<String> CAPTURE_NAME = CellDefinition.define("captureName", Type.STRING);
	public static final CellDefinition<Boolean> IS_INPUT = CellDefinition.define("isInput", Type.BOOL);
	/**
	 * encode always writes this cell as false, and decode never reads it back.
	 */
	public static final CellDefinition<Boolean> DISFUNCT = CellDefinition.define("disfunct", Type.BOOL);
	public static final CellDefinition<Boolean> CAPTURE_ERR = CellDefinition.define("captureOnError", Type.BOOL);
	public static final CellDefinition<String> CAPTURE_UUID = CellDefinition.define("captureUUID", Type.STRING);
	public static final CellDefinition<String> DESCRIPTION = CellDefinition.define("description", Type.STRING);
	public static final CellDefinition<Boolean> IS_ACTIVE = CellDefinition.define("isActive", Type.BOOL);
	/**
	 * Holds the offload interval as a count of whole minutes rather than as a Duration.
	 */
	public static final CellDefinition<Long> EVERY = CellDefinition.define("every", Type.LONG);
	public static final CellDefinition<String> DATALAKE_ID = CellDefinition.define("dataLakeId", Type.STRING);

	/**
	 * Joins list items and the two parts of a field value, and is also passed to split on decode,
	 * so an item that contains this text would come back as several items.
	 */
	public static final String SEPARATOR = "~!~";

	static final Set<CellDefinition<?>> CONSTANT_CELL_DEFS;
	static {
		// Cell definitions that are not field definitions.
		CONSTANT_CELL_DEFS = new HashSet<>();
		// A new fixed cell must be added here as well, or decodeFieldDefinitions will try to parse
		// it as a field definition.
		Collections.addAll(CONSTANT_CELL_DEFS, EXCLUDE_HOSTS, SVC_NAME, PKG_NAME, VERSION, CAPTURE_NAME, IS_INPUT,
				DISFUNCT, CAPTURE_ERR, CAPTURE_UUID, DESCRIPTION, IS_ACTIVE, EVERY, DATALAKE_ID);
	}

	/**
	 * Static, so setLogger replaces it for every caller, including the type warnings logged while
	 * decoding fields.
	 */
	private static Logger logger = LoggerFactory.getLogger(Codec.class);

	private Codec() {
	}

	public static void setLogger(Logger logger) {
		Codec.logger = logger;
	}


	/*
	 * Transform a capture definition into a list of cells
	 */
	public static CellCollection encode(CaptureDefinition captureDefinition) {
		// The offload interval is stored with toMinutes, which truncates: a 90 second interval is
		// stored as 1 and decodes as exactly one minute.
		CellCollection cells = new CellSet();

		// Join service names into a single cell
		cells.add(SVC_NAME.newCell(encodeSvcNames(captureDefinition.serviceNames())));

		// Capture package
		cells.add(PKG_NAME.newCell(captureDefinition.packageName()));

		// Config version
		cells.add(VERSION.newCell(captureDefinition.configVersion()));

		// Capture Name
		cells.add(CAPTURE_NAME.newCell(captureDefinition.captureDefinitionName()));

		// Is input
		cells.add(IS_INPUT.newCell(captureDefinition.isInput()));

		// Is disfunct
		cells.add(DISFUNCT.newCell(false));

		// Exclude host
		cells.add(EXCLUDE_HOSTS.newCell(String.join(SEPARATOR, captureDefinition.excludeHosts())));

		// Capture Error
		cells.add(CAPTURE_ERR.newCell(captureDefinition.captureOnError()));

		// UUID
		cells.add(CAPTURE_UUID.newCell(captureDefinition.captureUUID().toString()));

		// Description
		cells.add(DESCRIPTION.newCell(captureDefinition.description()));

		// IsActive
		cells.add(IS_ACTIVE.newCell(captureDefinition.isActive()));

		// Offload every, in minutes
		cells.add(EVERY.newCell(captureDefinition.offloadConfig().every().toMinutes()));

		// Data lake id
		cells.add(DATALAKE_ID.newCell(captureDefinition.offloadConfig().dataLakeId()));

		// All field definitions
		captureDefinition.fieldDefinitions().forEach(
				fieldDefinition ->
						cells.add(CellDefinition.defineString(fieldDefinition.fieldName()).newCell(encodeFieldDefinition(fieldDefinition)))
		);

		// Field cells take the field's name as their cell name, so a field named amount with path
		// a/b and type STRING adds a cell amount holding "a/b~!~STRING".
		return cells;
	}

	/**
	 * Only the path and the type are joined here; the field name is not repeated because it
	 * already is the cell's name.
	 */
	private static String encodeFieldDefinition(FieldDefinition fieldDefinition) {
		return String.join(SEPARATOR, fieldDefinition.fieldPath(), fieldDefinition.targetType().toString());
	}

	/*
	 * Transform a record of cells into a capture definition.
	 */
	public static CaptureDefinition decode(Record<String> cells) {

		// An empty host set is encoded as "", which decodes back to the empty set.
		Set<String> excludeHosts = new HashSet<>();
		String hosts = cells.get(EXCLUDE_HOSTS).get();
		// Without this check, splitting "" returns an array holding one empty string, and the set
		// would contain "" instead of being empty.
		if (!hosts.isEmpty()) {
			Collections.addAll(excludeHosts, hosts.split(SEPARATOR));
		}

		// Every fixed cell is read with get() and so must be present in the record. The rebuilt
		// definition keeps the stored UUID and version in place of the builder's defaults, and
		// build() runs the same validation as for a new definition.
		CaptureDefinitionBuilder captureDefinitionBuilder = new CaptureDefinitionBuilder()
				.withConfigVersion(cells.get(VERSION).get())
				.withCaptureUUID(UUID.fromString(cells.get(CAPTURE_UUID).get()))
				.withCaptureDefinitionName(cells.get(CAPTURE_NAME).get())
				.withDescription(cells.get(DESCRIPTION).get())
				.withIsActive(cells.get(IS_ACTIVE).get())
				.withServices(decodeSvcNames(cells.get(SVC_NAME).get()))
				.withPackage(cells.get(PKG_NAME).get())
				.withExcludeHosts(excludeHosts)
				.withIsInput(cells.get(IS_INPUT).get())
				.withCaptureOnError(cells.get(CAPTURE_ERR).get())
				.withFields(decodeFieldDefinitions(cells))
				.withOffloadConfig(
						new OffloadRecord(Duration.ofMinutes(cells.get(EVERY).get()), cells.get(DATALAKE_ID).get())
				);

		return captureDefinitionBuilder.build();

	}

	private static Stream<FieldDefinition> decodeFieldDefinitions(Record<String> cells) {
		// The stream is lazy, so the filter and the parsing run only when build() collects it, and
		// any parse error surfaces from build().
		return cells.stream().filter(cell -> !CONSTANT_CELL_DEFS.contains(cell.definition())).map(cell -> {
			final String[] split = ((String) cell.value()).split(SEPARATOR);
			// A type name that TargetType does not recognise is logged, and the field falls back
			// to STRING instead of failing the whole decode.
			TargetType tt = TargetType.STRING;
			try {
				tt = TargetType.valueOf(split[1]);
			} catch (RuntimeException e) {
				logger.error("Unable to get type: " + split[1] + " , for field: " + split[0], e);
			}

			// Reverses encodeFieldDefinition: the first part becomes the path, the second the
			// type, and the cell's name becomes the field name.
			return new FieldRecord(split[0], cell.definition().name(), tt);
		});
	}

	private static List<String> decodeSvcNames(String val) {
		// For example, "svcA~!~svcB" decodes to [svcA, svcB]; withServices then wraps the list as
		// read-only.
		return Arrays.stream(val.split(SEPARATOR)).collect(Collectors.toList());
	}

	private static String encodeSvcNames(List<String> svcNames) {
		return String.join(SEPARATOR, svcNames);
	}
}
