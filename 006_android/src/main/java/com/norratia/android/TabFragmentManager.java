/*
 * Keeps a separate stack of fragments for each tab, with one stack per page of the pager's adapter
 * at construction time. setCurrentTab must be called before addToStack, back, backTo or peek(),
 * because each of them reads the current tab's position. addToStack and addInitialFragmentToStack
 * both go through showFragment, which makes a chain of calls on the object from host.a() and then
 * pushes the new fragment. back pops the top fragment and, if the class of the newly exposed
 * fragment was registered through reloadFragmentClass, calls its public no-argument reload method.
 */
package com.norratia.android;

import android.app.ActionBar;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

public class TabFragmentManager {
	private a.a.a.a.h host;
	private ActionBar.Tab currentTab;
	/**
	 * Indexed by tab position; the top of each stack is the most recently pushed fragment.
	 */
	private ArrayList<Stack<a.a.a.a.e>> tabStacks;
	private CustomViewPager viewPager;
	/**
	 * A class stays in this set until its reload method has run without an exception.
	 */
	private HashSet<Class<?>> reloadClasses;

	public TabFragmentManager(a.a.a.a.h host, CustomViewPager pager) {
		this.host = host;
		viewPager = pager;
		final int frag_count = viewPager.getAdapter().getCount();
		tabStacks = new ArrayList<Stack<a.a.a.a.e>>(frag_count);
		for (int i = 0; i < frag_count; i++) {
			tabStacks.add(i, new Stack<a.a.a.a.e>());
		}
		reloadClasses = new HashSet<Class<?>>();
	}

	public void setCurrentTab(ActionBar.Tab tab) {
		currentTab = tab;
	}

	public ActionBar.Tab getCurrentTab() {
		return currentTab;
	}

	public void addToStack(a.a.a.a.e fragment) {
		final int currentTabPosition = currentTab.getPosition();
		// Nothing happens on an empty stack, because the container id is read from the parent
		// ViewGroup of the top fragment's getView() result.
		if (tabStacks.get(currentTabPosition).size() > 0) {
			final a.a.a.a.e current = tabStacks.get(currentTabPosition).peek();
			final ViewGroup parent = (ViewGroup) current.getView().getParent();
			final int container_id = parent.getId();
			showFragment(container_id, fragment, currentTabPosition);
		}
	}

	/**
	 * Used to seed a tab whose stack may still be empty, since addToStack needs an existing top
	 * fragment to find the container.
	 */
	public void addInitialFragmentToStack(int container_id,
			a.a.a.a.e fragment, int tab_pos) {
		showFragment(container_id, fragment, tab_pos);
	}

	private void showFragment(int container_id, a.a.a.a.e fragment,
			int currentTabPosition) {
		Norratia.Log.v("in TabFragmentManager.addToStack(" + container_id + ", " + fragment + ", " + currentTabPosition + ")");
		a.a.a.a.m fm = host.a();
		// 4097 is the fragment-open transition
		fm.a(container_id, fragment).a(4097);
		if (tabStacks.get(currentTabPosition).size() > 0) {
			a.a.a.a.e previous = peek(currentTabPosition);
			// If the stack already holds more than 50 entries, the previous top goes to fm.a
			// instead of fm.b; for example, with 51 entries fm.a(previous) is called.
			if (tabStacks.get(currentTabPosition).size() > 50) {
				fm.a(previous);
			} else {
				fm.b(previous);
			}
		}
		fm.a();
		// The push comes after the calls on fm, so peek inside this method still returns the
		// previous top.
		tabStacks.get(currentTabPosition).push(fragment);
	}

	public boolean back() {
		Norratia.Log.v("in TabFragmentManager.back()");
		final int currentTabPosition = currentTab.getPosition();
		Norratia.Log.v("  currentTabPosition: " + currentTabPosition);
		// The bottom fragment is never popped; with zero or one entries the method returns false.
		if (tabStacks.get(currentTabPosition).size() > 1) {
			final a.a.a.a.e currentFragment = tabStacks.get(currentTabPosition)
					.pop();
			Norratia.Log.v("  removing fragment " + currentFragment);
			final a.a.a.a.m fm = host.a();
			if (tabStacks.get(currentTabPosition).size() > 0) {
				fm.c(peek(currentTabPosition));
			}
			// 8194 is the fragment-close transition
			fm.a(currentFragment).a(8194).a();
			// classes flagged via reloadFragmentClass get their reload() called when shown again
			Class<?> cls = (Class<?>) peek(currentTabPosition).getClass();
			try {
				Method m;
				// getMethod throws NoSuchMethodException when no reload method exists. If invoke
				// fails, the class stays registered, so a later back() tries again.
				if (reloadClasses.contains(cls) && (m = cls.getMethod("reload", null)) != null) {
					try {
						m.invoke(peek(currentTabPosition), null);
						reloadClasses.remove(cls);
					} catch (Exception e) {
						Norratia.Log.e("Error invoking the reload method of class " + cls);
					}
				}
			} catch (NoSuchMethodException e) {
				Norratia.Log.i("Class " + cls + " has no reload method.");
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean backTo(Class<?> cls) {
		final int currentTabPosition = currentTab.getPosition();
		// Pops at least once. For example, with stack [A, B, C], backTo(A) pops C, sees B, pops B,
		// sees A and returns true. If no match is found, it stops at one remaining entry and
		// returns false.
		do {
			back();
			if (cls.equals(tabStacks.get(currentTabPosition).peek().getClass())) {
				return true;
			}
		} while (tabStacks.get(currentTabPosition).size() > 1);
		return false;
	}

	public a.a.a.a.e peek(int tab) {
		// Returns null instead of throwing for a negative index, an index past the last tab or an
		// empty stack.
		if (tab < 0 || tab >= tabStacks.size() || tabStacks.get(tab).size() == 0) {
			return null;
		} else {
			return tabStacks.get(tab).peek();
		}
	}

	public a.a.a.a.e peek() {
		return peek(currentTab.getPosition());
	}

	public void reloadFragmentClass(Class<?> c) {
		reloadClasses.add(c);
	}
}
