package me.welretor.module;

import android.content.Context;

/**
 * Helper that lists the modules used to build the object graph.
 */
public class Modules {

	private Modules() {
	}

	/**
	 * Returns one instance of each module sharing the same context; AppModule also gets the asset
	 * name used to load ServiceInfo.
	 */
	public static Object[] list(Context context, String propertyFile) {

		return new Object[] { new ApiModule(context), new AppModule(propertyFile, context), new CacheModule(context),
				new NetworkModule(context) };

	}

}
