/*
 * Pairs an enabled flag with a MediaEncoder reference; no behavior.
 */
package com.norratia.android.core;

final class RenderState {
	boolean enabled;
	MediaEncoder state;
}
