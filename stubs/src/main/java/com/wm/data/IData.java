/*
 * Stand-in for the document type of the integration server that hosts the capture. That server is
 * not rebuilt here: this is only a document of named values, in insertion order, whose values may
 * be plain values, documents or arrays of them.
 */
package com.wm.data;

import java.util.LinkedHashMap;

public class IData extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;
}
