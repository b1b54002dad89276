/*
 * Mutable holder for one boolean, dirty, accessed directly with no methods.
 */
package com.norratia.android.core;

final class DirtyFlag {
	boolean dirty;
}
