/*
 * Keeps, per Event key, a table from target objects to lists of EventAction entries, with targets
 * held only weakly so collected targets fall out of the tables. intern hands out one shared Event
 * per string. addListener, removeListeners and listenersFor all lock on listenersByKey and call
 * purgeStale first, so every table change and lookup happens under that one lock. A handler that
 * is a ReflectiveDispatcher counts as gone once its getTarget returns null. listenersFor returns a
 * copied array, so callers can dispatch without holding the lock.
 */
package com.valsara.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ListenerRegistry {
   /**
    * Sorted, synchronized map from string to its single Event; intern also takes its lock for the
    * create-once step.
    */
   private static final Map<String,Event> names = Collections.synchronizedMap(new TreeMap<String,Event>());
   /**
    * A plain HashMap, so it is only read or changed inside synchronized(listenersByKey) blocks,
    * including inside purgeStale, which is only called from such blocks.
    */
   private static final Map<Event, ListenerRegistry.WeakListenerTable> listenersByKey = new HashMap();
   /**
    * Set when the class loads, so the first sweep comes only after 15 seconds; read and written
    * only under the listenersByKey lock.
    */
   private static long lastPurgeMillis;

   /**
    * Returns the same Event for equal strings: a quick lookup first, then a second lookup under
    * the names lock so two threads racing on a new string still create only one Event.
    */
   public static Event intern(String str) {
      Event name = (Event)names.get(str);
      if (name == null) {
         synchronized(names) {
            name = (Event)names.get(str);
            if (name == null) {
               name = new Event(str);
               names.put(str, name);
            }
         }
      }

      return name;
   }

   // Drops tables whose targets and handlers are gone, at most every 15 seconds.
   private static void purgeStale() {
      long now = System.currentTimeMillis();
      // Example: with lastPurgeMillis at 1000 and now at 10000 the gap of 9000 is under 15000, so
      // the sweep is skipped and the timestamp is left unchanged.
      if (now - lastPurgeMillis < 15000L) {
         return;
      }
      lastPurgeMillis = now;

      Iterator<Map.Entry<Event, ListenerRegistry.WeakListenerTable>> iterator = listenersByKey.entrySet().iterator();

      while (iterator.hasNext()) {
         Map.Entry<Event, ListenerRegistry.WeakListenerTable> entry = iterator.next();
         // isTableEmpty also prunes dead entries from each table it checks, so tables that are
         // kept come out compacted.
         if (isTableEmpty(entry.getValue())) {
            iterator.remove();
         }
      }
   }

   /**
    * Appends a new EventAction for handler and context to the list of (key, target), creating the
    * table and list on first use; duplicates are not checked, so adding the same handler twice
    * stores two actions.
    */
   static void addListener(Event key, Object target, EventHandler handler, EventContext context) {
      synchronized(listenersByKey) {
         purgeStale();
         ListenerRegistry.WeakListenerTable listeners = (ListenerRegistry.WeakListenerTable)listenersByKey.get(key);
         if (listeners == null) {
            listeners = new ListenerRegistry.WeakListenerTable();
            listenersByKey.put(key, listeners);
         }

         Object lub = listeners.get(target);
         if (lub == null) {
            lub = new ArrayList();
            listeners.put(target, (List)lub);
         }

         ((List)lub).add(new EventAction(handler, context));
      }
   }

   /**
    * Chooses by which arguments are null: target and specific set removes matching handlers of
    * that target; target alone drops the target's whole list; specific alone removes matching
    * handlers from every live target; neither drops the whole table for type.
    */
   static void removeListeners(Event type, Object target, Object specific) {
      synchronized(listenersByKey) {
         purgeStale();
         ListenerRegistry.WeakListenerTable listeners = (ListenerRegistry.WeakListenerTable)listenersByKey.get(type);
         if (listeners == null) {
            return;
         }

         if (target != null) {
            if (specific == null) {
               listeners.remove(target);
               // Dropping the emptied table keeps the key from lingering until the next purge.
               if (listeners.size() == 0) {
                  listenersByKey.remove(type);
               }
            } else {
               removeFromTable(listeners, target, specific);
            }
         } else if (specific == null) {
            listenersByKey.remove(type);
         } else {
            // Live targets are copied out first because removeFromTable changes the entries map,
            // which would break this iterator; targets already collected are removed right here.
            Iterator<Map.Entry<ListenerRegistry.WeakListenerTable.WeakKey, List<EventAction>>> iter = listeners.entryIterator();
            List<Object> targets = new ArrayList<Object>();

            while (iter.hasNext()) {
               Object key = iter.next().getKey().get();
               if (key == null) {
                  iter.remove();
               } else {
                  targets.add(key);
               }
            }

            for (Object key : targets) {
               removeFromTable(listeners, key, specific);
            }
         }
      }
   }

   /**
    * Removes from target's list each action whose handler, or the target behind a
    * ReflectiveDispatcher handler, is specific by identity or is null, then drops the target once
    * its list is empty.
    */
   private static void removeFromTable(ListenerRegistry.WeakListenerTable listeners, Object target, Object specific) {
      List actions = listeners.get(target);
      // With no list the remove only clears the target's absent entry, apart from the collected
      // keys that expungeStale flushes.
      if (actions == null) {
         listeners.remove(target);
      } else {
         Iterator iterator = actions.iterator();

         while (iterator.hasNext()) {
            EventAction match = (EventAction)iterator.next();
            Object listener = match.getHandler();
            if (listener instanceof ReflectiveDispatcher) {
               listener = ((ReflectiveDispatcher)listener).getTarget();
            }

            if (listener == null || listener == specific) {
               iterator.remove();
            }
         }

         if (actions.size() == 0) {
            listeners.remove(target);
         }
      }
   }

   /**
    * Removes entries whose target was collected or whose list is empty after isListEmpty's own
    * pruning, then reports whether any entry is left; a null table counts as empty.
    */
   private static boolean isTableEmpty(ListenerRegistry.WeakListenerTable listeners) {
      if (listeners == null) {
         return true;
      }

      Iterator<Map.Entry<ListenerRegistry.WeakListenerTable.WeakKey, List<EventAction>>> iterator = listeners.entryIterator();

      while (iterator.hasNext()) {
         Map.Entry<ListenerRegistry.WeakListenerTable.WeakKey, List<EventAction>> entry = iterator.next();
         if (entry.getKey().get() == null || isListEmpty((List<EventAction>)entry.getValue())) {
            iterator.remove();
         }
      }

      return listeners.size() == 0;
   }

   /**
    * Removes actions with a null handler or with a ReflectiveDispatcher whose target is null, then
    * reports whether none remain; a null list counts as empty.
    */
   private static boolean isListEmpty(List<EventAction> actions) {
      if (actions == null) {
         return true;
      }

      Iterator iterator = actions.iterator();

      while (iterator.hasNext()) {
         EventAction action = (EventAction)iterator.next();
         EventHandler handler = action.getHandler();
         if (handler == null || handler instanceof ReflectiveDispatcher && ((ReflectiveDispatcher)handler).getTarget() == null) {
            iterator.remove();
         }
      }

      return actions.size() == 0;
   }

   /**
    * Returns a copy of the actions of (key, target), or null when the table or list is missing or
    * empty, so callers never receive an empty array.
    */
   static EventAction[] listenersFor(Event key, Object target) {
      synchronized(listenersByKey) {
         purgeStale();

         ListenerRegistry.WeakListenerTable listeners = (ListenerRegistry.WeakListenerTable)listenersByKey.get(key);
         if (listeners != null && listeners.size() != 0) {

            List<EventAction> actions = listeners.get(target);
            if (actions != null && actions.size() != 0) {
               return actions.toArray(new EventAction[actions.size()]);
            }
         }

         return null;
      }
   }

   static {
      lastPurgeMillis = System.currentTimeMillis();
   }



   /**
    * Map keyed by WeakKey so the registry does not keep targets reachable; collected keys are
    * queued and removed by expungeStale before each size, get, put and remove.
    */
   static final class WeakListenerTable {
      final ReferenceQueue<Object> queue = new ReferenceQueue();
      private final Map<ListenerRegistry.WeakListenerTable.WeakKey, List<EventAction>> entries = new HashMap();
      /**
       * Referent used in place of a null target; being static it is never collected, so the entry
       * for a null target never expires.
       */
      static final Object nullKey = new Object();


      // Removes entries whose targets have been garbage collected.
      private void expungeStale() {
         ListenerRegistry.WeakListenerTable.WeakKey key;

         while((key = (ListenerRegistry.WeakListenerTable.WeakKey)this.queue.poll()) != null) {
            this.entries.remove(key);
         }
      }

      final int size() {
         this.expungeStale();
         return this.entries.size();
      }

      /**
       * The fresh lookup key matches the stored one because both hash by the target's hashCode and
       * equals compares referents by identity.
       */
      final List<EventAction> get(Object key) {
         this.expungeStale();
         return (List)this.entries.get(new ListenerRegistry.WeakListenerTable.WeakKey(key));
      }

      final void put(Object key, List<EventAction> value) {
         this.expungeStale();
         this.entries.put(new ListenerRegistry.WeakListenerTable.WeakKey(key), value);
      }

      /**
       * This does not expunge first, so callers must handle keys whose get() is null, as
       * removeListeners and isTableEmpty do.
       */
      final Iterator<Map.Entry<ListenerRegistry.WeakListenerTable.WeakKey,
              List<EventAction>>> entryIterator() {
         return this.entries.entrySet().iterator();
      }

      final void remove(Object key) {
         this.expungeStale();
         this.entries.remove(new ListenerRegistry.WeakListenerTable.WeakKey(key));
      }

      // Weakly held target compared by identity; a null target is stored as nullKey.
      final class WeakKey extends WeakReference<Object> {
         /**
          * Captured at construction because toString must still work after the referent is
          * collected.
          */
         final Class<?> type;
         /**
          * Stored up front so a cleared key keeps its hash bucket, letting expungeStale find and
          * remove it after the referent is gone.
          */
         private final int hash;

         WeakKey(Object target) {
            // Registering with queue is what makes collected keys appear in expungeStale.
            super(target == null?nullKey:target, queue);
            if (target == null) {
               target = nullKey;
            }

            this.type = target.getClass();
            this.hash = target.hashCode();
         }

         @Override
         public final boolean equals(Object other) {
            if (this == other) {
               return true;
            } else if (other != null && other instanceof ListenerRegistry.WeakListenerTable.WeakKey) {
               // Referents are compared by identity, so distinct objects that are equals() remain
               // separate targets; a cleared key is still removable because this == other matches
               // the enqueued instance.
               return this.get() == ((ListenerRegistry.WeakListenerTable.WeakKey)other).get();
            } else {
               return false;
            }
         }

         @Override
         public final int hashCode() {
            return this.hash;
         }

         @Override
         public String toString() {
            return this.type.toString();
         }
      }
   }
}
