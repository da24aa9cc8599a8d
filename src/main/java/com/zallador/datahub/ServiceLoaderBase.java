/*
 * Looks up a service implementation through java.util.ServiceLoader; lifecycle providers get
 * initialize called with the context before being returned, and destroyProvider calls release on a
 * non-null provider.
 */
package com.zallador.datahub;

import com.zallador.datahub.core.WdhContext;
import com.zallador.datahub.core.WdhProviderLifeCycled;

import java.util.Objects;
import java.util.ServiceLoader;

public class ServiceLoaderBase {

	public void destroyProvider(WdhProviderLifeCycled provider) {
		Objects.requireNonNull(provider, "Provider cannot be null");
		provider.release();
	}

	protected <T extends WdhProviderLifeCycled> T getProvider(WdhContext context, Class<T> cls) {
		T provider = getProvider(cls);
		provider.initialize(context);
		return provider;
	}

	protected <T> T getProvider(Class<T> cls) {
		// Searches with the class loader of the runtime subclass, and returns the first
		// implementation found when several are registered.
		ServiceLoader<T> providers = ServiceLoader.load(cls, this.getClass().getClassLoader());
		if (!providers.iterator().hasNext()) {
			throw new IllegalStateException("No class implementing " + cls + " found");
		}
		return providers.iterator().next();

	}
}
