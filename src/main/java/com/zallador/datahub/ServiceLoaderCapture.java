/*
 * Offers typed provider lookups: the capture definition and sink providers are initialized with
 * the given context, while the JSON coder is returned without initialization.
 */
package com.zallador.datahub;

import com.zallador.datahub.capture.sink.JsonCoderProvider;
import com.zallador.datahub.capture.sink.SinkProvider;
import com.zallador.datahub.core.WdhContext;
import com.zallador.datahub.spi.CaptureDefinitionProvider;

public class ServiceLoaderCapture extends ServiceLoaderBase{
	
	public CaptureDefinitionProvider getCaptureDefinitionProvider(WdhContext context){
		return getProvider(context, CaptureDefinitionProvider.class);
	}
	
	public SinkProvider getDataSinkProvider(WdhContext context){
		return getProvider(context, SinkProvider.class);
	}
	
	public JsonCoderProvider getJsonCoderProvider(){
		return getProvider(JsonCoderProvider.class);
	}
}
