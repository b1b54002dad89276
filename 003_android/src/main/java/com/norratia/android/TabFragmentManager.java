/*
 * Keeps one stack of fragments per tab and moves between them with transactions on the host.
 * Adding a fragment hides or detaches the current top and pushes the new one. back() removes the
 * top and reveals the one beneath. If that fragment's class was passed to markForReload, back()
 * also calls its public no-argument reload method by reflection. currentTab follows onTabSelected
 * and starts at 0, so the current-tab methods act on the first tab until a tab is selected.
 */
package com.norratia.android;

import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import thirdparty.support.app.fragment.BaseFragment;
import thirdparty.support.app.fragment.FragmentHost;
import thirdparty.support.app.fragment.FragmentTransaction;

public final class TabFragmentManager implements TabListener
{
	private FragmentHost host;
	private int currentTab;
	/**
	 * The number of stacks is fixed by numTabs, and a position outside that range makes addToTab
	 * and back throw IndexOutOfBoundsException.
	 */
	private ArrayList<Stack<BaseFragment>> tabStacks;

	// List of classes which should be reloaded (which anyone can add to)
	private Set<Class<?>> reloadClasses;

	public TabFragmentManager(FragmentHost host, int numTabs)
	{
		this.host = host;
		tabStacks = new ArrayList<Stack<BaseFragment>>(numTabs);
		for (int i = 0; i < numTabs; i++)
			tabStacks.add(i, new Stack<BaseFragment>());

		// ConcurrentHashMap has no ConcurrentHashSet, so we use this hack
		reloadClasses = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());
	}

	/**
	 * The transaction is committed before the push, so peekTab inside still returns the fragment
	 * that was on top.
	 */
	private void addToStack(int resId, BaseFragment fragment, int tabPosition)
	{
		Norratia.NorratiaLog.verbose("in TabFragmentManager.addToStack(" + resId + ", " + fragment + ", " + tabPosition + ")");

		FragmentTransaction transaction = host.beginTransaction();
		transaction.add(resId, fragment)
				.setTransition(4097);
		if (tabStacks.get(tabPosition).size() > 0)
		{
			BaseFragment oldFragment = peekTab(tabPosition);
			// Past 50 entries the covered fragment is detached instead of hidden, so it stays on
			// the stack without a view until back() attaches it again.
			if (tabStacks.get(tabPosition).size() > 50) transaction.detach(oldFragment);
			else transaction.hide(oldFragment);
		}
		transaction.commit();

		tabStacks.get(tabPosition).push(fragment);
	}

	public final void addToTab(int resId, BaseFragment fragment, int tabPosition)
	{
		addToStack(resId, fragment, tabPosition);
	}

	/**
	 * Does nothing when the current tab is empty. Otherwise the new fragment goes into the
	 * container holding the current top's view, so that fragment must already have a view.
	 */
	public final void addToCurrentTab(BaseFragment fragment)
	{
		if (tabStacks.get(currentTab).size() > 0)
		{
			BaseFragment previousFragment = tabStacks.get(currentTab).peek();
			ViewGroup fragmentContainer = (ViewGroup)previousFragment.getView().getParent();
			addToStack(fragmentContainer.getId(), fragment, currentTab);
		}
	}

	/**
	 * Pops only when the tab holds at least two fragments, so the root fragment is never removed;
	 * false means there was nothing to go back to.
	 */
	public final boolean back()
	{
		Norratia.NorratiaLog.verbose("in TabFragmentManager.back()");
		Norratia.NorratiaLog.verbose("  currentTabPosition: " + currentTab);

		if (tabStacks.get(currentTab).size() > 1)
		{
			BaseFragment poppedFragment = tabStacks.get(currentTab).pop();
			Norratia.NorratiaLog.verbose("  removing fragment " + poppedFragment);
			FragmentTransaction transaction = host.beginTransaction();
			if (tabStacks.get(currentTab).size() > 0)
			{
				// A fragment detached by addToStack has no view, so it is attached again before
				// being shown.
				if (peekTab(currentTab).isDetached()) transaction.attach(peekTab(currentTab));
				transaction.show(peekTab(currentTab));
			}

			transaction
					.remove(poppedFragment)
					.setTransition(8194)
					.commit();

			// Only the fragment now on top is checked, so marks for classes deeper in the stack
			// wait until back() reaches them; matching is by exact class.
			Class<?> currentFragmentClass = peekTab(currentTab).getClass();
			try
			{
				if (reloadClasses.contains(currentFragmentClass))
				{
					Method reloadMethod = currentFragmentClass.getMethod("reload");
					if (reloadMethod != null)
					{
						try
						{
							reloadMethod.invoke(peekTab(currentTab));
							// The mark is cleared only after reload returns normally, so a failed
							// reload is tried again the next time back() reveals that class.
							reloadClasses.remove(currentFragmentClass);
						}
						catch (Exception e)
						{
							Norratia.NorratiaLog.error("Error invoking the reload method of class " + currentFragmentClass);
						}
					}
				}
			}
			catch (NoSuchMethodException e)
			{
				Norratia.NorratiaLog.info("Class " + currentFragmentClass + " has no reload method.");
			}

			return true;
		}
		else return false;
	}

	/**
	 * Returns null instead of throwing for a position outside the tabs or for an empty stack.
	 */
	public final BaseFragment peekTab(int tab)
	{
		return (tab >= 0 && tab < tabStacks.size() && tabStacks.get(tab).size() > 0) ?
				tabStacks.get(tab).peek() : null;
	}

	public final void markForReload(Class<?> tClass)
	{
		reloadClasses.add(tClass);
	}

	@Override
	public final void onTabUnselected(Tab tab){}

	@Override
	public final void onTabReselected(Tab arg0){}

	@Override
	public final void onTabSelected(Tab tab)
	{
		currentTab = tab.getPosition();
	}
}
