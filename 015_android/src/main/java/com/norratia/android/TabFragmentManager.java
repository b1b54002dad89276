/*
 * Keeps one back stack of fragments per tab and runs a host transaction each time a fragment is
 * pushed or popped. The current tab, updated by onTabSelected, decides which stack
 * addFragment(KC_e) and goBack work on, while the three-argument addFragment can target any tab.
 * Classes passed to registerReloadable have their public no-arg reload method invoked when an
 * instance becomes the top of a stack again through goBack.
 */
package com.norratia.android;

import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public final class TabFragmentManager implements TabListener {
	private a.a.a.a.KC_h host;
	/**
	 * One stack per tab, indexed by tab position; the top of each stack is the most recently added
	 * fragment for that tab.
	 */
	private ArrayList<Stack<a.a.a.a.KC_e>> tabStacks;
	private int currentTab;
	private Set<Class<?>> reloadableClasses;

	public TabFragmentManager(a.a.a.a.KC_h host, int numTabs) {
		this.host = host;
		tabStacks = new ArrayList<Stack<a.a.a.a.KC_e>>(numTabs);
		for (int idx = 0; idx < numTabs; idx++) {
			tabStacks.add(idx, new Stack<a.a.a.a.KC_e>());
		}
		// A concurrent set, so registerReloadable can add classes while goBack reads and removes
		// them.
		reloadableClasses = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());
	}

	public final void addFragment(a.a.a.a.KC_e newFragment) {
		// Does nothing on an empty stack, because the container id is taken from the parent, cast
		// to ViewGroup, of what the top fragment's n() returns.
		if (tabStacks.get(currentTab).size() > 0) {
			a.a.a.a.KC_e topView = tabStacks.get(currentTab).peek();
			addToStack(((ViewGroup) topView.n().getParent()).getId(), newFragment, currentTab);
		}
	}

	public final void addFragment(int container, a.a.a.a.KC_e newFragment, int tab) {
		addToStack(container, newFragment, tab);
	}

	private void addToStack(int container, a.a.a.a.KC_e fragment,
			int tab) {
		Norratia.Logger.info("in TabFragmentManager.addToStack(" + container + ", " + fragment
				+ ", " + tab + ")");
		a.a.a.a.KC_m transaction = host.a();
		// 4097: fragment open transition
		transaction.a(container, fragment).a(4097);
		// The threshold counts entries before the push, so a stack of 50 takes the b() branch and
		// a stack of 51 takes the a() branch.
		if (tabStacks.get(tab).size() > 0) {
			a.a.a.a.KC_e peeked = getFragment(tab);
			// on deep stacks the previous fragment is dropped, otherwise it is only detached
			if (tabStacks.get(tab).size() > 50) {
                transaction.a(peeked);
            } else {
                transaction.b(peeked);
            }
		}
		transaction.a();
		tabStacks.get(tab).push(fragment);
	}

	public final boolean goBack() {
		Norratia.Logger.info("in TabFragmentManager.back()");
		boolean ret = false;
		Norratia.Logger.info("  currentTabPosition: " + currentTab);
		// The bottom fragment of a tab is never popped: with one entry goBack returns false and
		// changes nothing.
		if (tabStacks.get(currentTab).size() > 1) {
			a.a.a.a.KC_e peeked = tabStacks.get(currentTab).pop();
			Norratia.Logger.info("  removing fragment " + peeked);
			a.a.a.a.KC_m transaction = host.a();
			if (tabStacks.get(currentTab).size() > 0) {
				transaction.c(getFragment(currentTab));
			}
			// 8194: fragment close transition
			transaction.a(peeked)
				.a(8194).a();
			// After popping, the new top is checked; a registered class has reload invoked and is
			// unregistered only when the call succeeds, so a throwing reload is tried again the
			// next time goBack reaches it.
			Class c = getFragment(currentTab).getClass();
			Method m;
			try {
				if (reloadableClasses.contains(c)) {
					m = c.getMethod("reload");
					if (m != null) {
						try {
							m.invoke(getFragment(currentTab));
							reloadableClasses.remove(c);
						} catch (Exception e1) {
							Norratia.Logger.error("Error invoking the reload method of class " + c);
						}
					}
				}
			} catch (NoSuchMethodException e) {
				Norratia.Logger.debug("Class " + c + " has no reload method.");
			}
			ret = true;
		}
		return ret;
	}

	public final a.a.a.a.KC_e getFragment(int tab) {
		a.a.a.a.KC_e ret = null;
		// Returns null for an out-of-range tab or an empty stack instead of throwing.
		if (tab >= 0 && tab < tabStacks.size() && tabStacks.get(tab).size() > 0) {
			ret = tabStacks.get(tab).peek();
		}
		return ret;
	}

	public final void registerReloadable(Class<?> c) {
		reloadableClasses.add(c);
	}

	@Override
	public void onTabSelected(a.a.a.c.KC_a tab) {
		currentTab = tab.e();
	}

	@Override
	public void onTabReselected(a.a.a.c.KC_a tab) {
		// we don't do anything when the user touches the current tab
	}

	@Override
	public void onTabUnselected(a.a.a.c.KC_a tab) {
		// we don't do anything when the user changes tab
	}
}
