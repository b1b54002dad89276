/*
 * Keeps one fragment stack per tab over a support FragmentManager and mirrors each push and pop
 * with a fragment transaction. A push adds the new fragment and hides the previous top, or
 * detaches it once the stack is deep. back pops the top, shows the fragment beneath and, if that
 * fragment's class was registered, calls its public no-argument reload method once. currentTab
 * follows tab selection events and decides which stack addToCurrentTab and back act on.
 */
package com.norratia.android;

import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public final class TabFragmentManager implements TabSelectionListener {
   private FragmentManager fragmentManager;
   /**
    * List index is the tab index; the count is fixed at construction and stacks are never added or
    * removed.
    */
   private ArrayList<Stack<Fragment>> tabStacks;
   /**
    * A concurrent set, so registration from any thread does not race with back reading and
    * removing entries.
    */
   private Set<Class<?>> reloadClasses;
   private int currentTab;

   public TabFragmentManager(FragmentManager fragmentManager, int tabCount) {
      this.fragmentManager = fragmentManager;
      this.tabStacks = new ArrayList<Stack<Fragment>>(tabCount);

      for(int index = 0; index < tabCount; ++index) {
         this.tabStacks.add(index, new Stack<Fragment>());
      }

      this.reloadClasses = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());
   }

   public final void addToCurrentTab(Fragment fragment) {
      // The container id comes from the parent of the current top's view, so on an empty tab
      // nothing is added and the fragment is dropped; the top's view must already exist.
      if(this.tabStacks.get(this.currentTab).size() > 0) {
         Fragment top;
         ViewGroup container = (ViewGroup)(top = this.tabStacks.get(this.currentTab).peek()).getView().getParent();
         this.addToStack(container.getId(), fragment, this.currentTab);
      }

   }

   public final void addFragment(int containerId, Fragment fragment, int tab) {
      this.addToStack(containerId, fragment, tab);
   }

   private void addToStack(int containerId, Fragment fragment, int tab) {
      Norratia.Logger.info("in TabFragmentManager.addToStack(" + containerId + ", " + fragment + ", " + tab + ")");
      FragmentTransaction transaction;
      // 4097: fragment open transition
      (transaction = this.fragmentManager.beginTransaction()).add(containerId, fragment).setTransition(4097);
      if(this.tabStacks.get(tab).size() > 0) {
         Fragment previous = this.peekFragment(tab);
         // deep stacks detach the previous fragment instead of only hiding it
         if(this.tabStacks.get(tab).size() > 50) {
            transaction.detach(previous);
         } else {
            transaction.hide(previous);
         }
      }

      transaction.commit();
      // commit only schedules the transaction, so the stack already shows the new top before the
      // fragment is actually added.
      this.tabStacks.get(tab).push(fragment);
   }

   public final boolean back() {
      Norratia.Logger.info("in TabFragmentManager.back()");
      boolean wentBack = false;
      Norratia.Logger.info("  currentTabPosition: " + this.currentTab);
      // The root fragment is never popped; with one or zero fragments back returns false so the
      // caller can handle back itself.
      if(this.tabStacks.get(this.currentTab).size() > 1) {
         Fragment removed = this.tabStacks.get(this.currentTab).pop();
         Norratia.Logger.info("  removing fragment " + removed);
         FragmentTransaction transaction = this.fragmentManager.beginTransaction();
         if(this.tabStacks.get(this.currentTab).size() > 0) {
            Fragment top = this.peekFragment(this.currentTab);
            // A fragment detached by addToStack has lost its view and must be re-attached before
            // show can display it.
            if(top.isDetached()) {
               transaction.attach(top);
            }
            transaction.show(top);
         }

         // 8194: fragment close transition
         transaction.remove(removed).setTransition(8194).commit();
         // The stack had at least two fragments before the pop, so this peek is never null.
         Class<?> fragmentClass = this.peekFragment(this.currentTab).getClass();

         try {
            Method reloadMethod;
            // getMethod finds only public methods; a class without reload throws
            // NoSuchMethodException below and stays registered. The class is removed only after a
            // successful call, so a reload that throws is tried again on the next back to that
            // class.
            if(this.reloadClasses.contains(fragmentClass) && (reloadMethod = fragmentClass.getMethod("reload")) != null) {
               try {
                  reloadMethod.invoke(this.peekFragment(this.currentTab));
                  this.reloadClasses.remove(fragmentClass);
               } catch (Exception e) {
                  Norratia.Logger.error("Error invoking the reload method of class " + fragmentClass);
               }
            }
         } catch (NoSuchMethodException e) {
            Norratia.Logger.verbose("Class " + fragmentClass + " has no reload method.");
         }

         wentBack = true;
      }

      return wentBack;
   }

   public final Fragment peekFragment(int tab) {
      // Returns null for an out-of-range tab or an empty stack instead of throwing.
      return tab >= 0 && tab < this.tabStacks.size() && this.tabStacks.get(tab).size() > 0?this.tabStacks.get(tab).peek():null;
   }

   /**
    * Index of the tab whose stack pushes go to.
    */
   public final int getCurrentTab() {
      return this.currentTab;
   }

   public final void registerReloadClass(Class<?> fragmentClass) {

      this.reloadClasses.add(fragmentClass);
   }

   @Override
   public final void onTabSelected(TabItem tab) {
      // The tab's index is used directly as the stack index for later pushes and pops.
      this.currentTab = tab.getIndex();
   }

   @Override
   public final void onTabReselected(TabItem tab) {
   }

   @Override
   public final void onTabUnselected(TabItem tab) {
   }
}
