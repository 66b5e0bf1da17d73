/*
 * Callback with a single no-argument method, onInitialized.
 */
package com.elrora.mmm.listener;

public interface InitializedListener {
	void onInitialized();
}
