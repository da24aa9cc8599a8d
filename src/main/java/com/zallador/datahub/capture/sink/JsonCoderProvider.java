package com.zallador.datahub.capture.sink;

/**
 * Provides encoding of Documents/IData's to Json Strings.
 *
 */
public interface JsonCoderProvider
{
  /**
   *
   * @param doc {@code com.wm.data.IData}
   * @return the Json encoded document
   */
  String encode(Object doc);
}
