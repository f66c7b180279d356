/*
 * Routes named events between Java and native code. Outgoing notes go to nativePostIxNote only
 * when LibLoader reports the library as loaded. Incoming events arrive through post or
 * blockingPost, which put the lookup inside a runnable. That runnable finds the event's
 * ObserversNode in the shared singleton NodeMap and calls each observer registered for that event
 * id under exactly the target passed. Registration creates nodes on demand, while lookup and
 * removal never create them.
 */
package com.mz.jix;

import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager
{
    /**
     * Created eagerly, so every caller shares one _nodes map, and an observer registered anywhere
     * is seen by every post for its event id.
     */
    private static EventManager _instance = new EventManager();
    private NodeMap _nodes = new NodeMap();

    private EventManager() 
    { 

    }

    public static EventManager instance()
    {
        return _instance;
    }

    public void postIxNote(String event_id)
    {
        postIxNote(event_id, null);
    }

    /**
     * event_data is cast to HashMap before the native call, so it must be a HashMap or null; the
     * one-argument overload passes null. When the library failed to load, the note is dropped with
     * only a warning and the caller gets no error.
     */
    public void postIxNote(String event_id, Map<?,?> event_data)
    {
        if (LibLoader.loaded())
        {
            nativePostIxNote(event_id, (HashMap<?,?>) event_data);            
        }
        else
        {
            Core.logw("native ix note "+event_id+" will not be posted due to so load failure");
        }
    }
    public static native void nativePostIxNote(String event_id, HashMap<?,?> event_data);

    /**
     * Registers under a null target, so this observer hears only posts whose target is null.
     * Adding the same observer twice stores it twice, and it is then notified twice per post.
     */
    public void registerObserver(String event_id, EventObserver observer)
    {
        getNode(event_id, true).addObserver(observer, null);
    }



    /**
     * target is used as a HashMap key and matches by equals and hashCode. For example, an observer
     * added with target T is notified by post(id, data, T) but not by post(id, data, null).
     */
    public void registerObserver(String event_id, EventObserver observer, Object target)
    {
        getNode(event_id, true).addObserver(observer, target);
    }



    /**
     * Passes false to getNode, so unregistering an unknown event id does nothing rather than
     * creating an empty node. Only the first occurrence of the observer under that target is
     * removed.
     */
    public void unregister(String event_id, EventObserver observer, Object target)
    {

        Core.logd(String.format("remove observer for event id %s", event_id));
        ObserversNode node = getNode(event_id, false);
        if (node != null)
        {
            node.removeObserver(observer, target);
        }
    }

    /**
     * Clears every target's list for this event but keeps the node in the map, and later
     * registrations reuse it.
     */
    public void unregisterAll(String event_id)
    {
        Core.logd(String.format("remove all observers for event id %s", event_id));


        ObserversNode node = getNode(event_id, false);
        if (node != null)
        {
            node.removeAll();
        }
    }


    public void unregisterAll()
    {
        Core.logw("remove all for all events -- NOT implemented");

    }

    /**
     * Nothing is looked up at call time. The node lookup and notification run inside the runnable
     * handed to Core.runOnUiThread, so an observer registered before that runnable executes still
     * receives the event.
     */
    void post(final String ixEventName, final HashMap<String, Object> eventData, final Object target)
    {
        Core.runOnUiThread(
                new Runnable() {
                    public void run() {
                        ObserversNode node = getNode(ixEventName, false);
                        if (node != null) {
                            node.notifyObservers(ixEventName, eventData, target);
                        } else

                        {
                            Core.logd(String.format("EventManager: no observers for event %s", ixEventName));
                        }
                    }
                }
        );



    }
    /**
     * Does the same lookup and notification as post, wrapped in BlockingRunOnUiThread and started
     * with execute(). A null target is logged as the string null so the format call never
     * dereferences it.
     */
    void blockingPost(final String ixEventName, final HashMap<String, Object> eventData, final Object target)
    {
        Core.logd(String.format("EventManager: will resched: blocking event = %s target=%s", ixEventName, (target == null? "null":target.toString())));
        new BlockingRunOnUiThread(
                new BlockingRunOnUiThread.IRunnable() {
                    public void run() {

                        Core.logd(String.format("EventManager: posting java blocking event: event = %s", ixEventName));


                        ObserversNode node = getNode(ixEventName, false);
                        if (node != null)
                        {
                            Core.logd(String.format("EventManager: found observers node for %s", ixEventName));

                            node.notifyObservers(ixEventName, eventData, target);
                        } else

                        {
                            Core.logd(String.format("EventManager: no observers for event %s", ixEventName));
                        }
                    }
                }
        ).execute();

    }

    /**
     * Returns null for an unknown id unless create_if_missing is true; in that case a new empty
     * node is stored and returned. Registration passes true, and lookup and removal pass false.
     */
    private ObserversNode getNode(String event_id, boolean create_if_missing)
    {
        ObserversNode node = _nodes.get(event_id);
        if (node == null && create_if_missing)
        {
            node = new ObserversNode(event_id);
            _nodes.put(event_id, node);
        }


        return node;
    }


    private ObserversNode getObservable(String event_id)
    {
        return getNode(event_id, true);
    }

    private class NodeMap extends HashMap<String, ObserversNode>
    {
    }

    /**
     * Holds all observers of one event id, grouped into one list per target. null is a valid key
     * and collects the observers registered without a target.
     */
    private class ObserversNode
    {
        HashMap<Object, ArrayList<EventObserver>> _observers = new HashMap<Object, ArrayList<EventObserver>>();
        private final String _eventName;

        public ObserversNode(String ixEventName) {
            _eventName = ixEventName;
        }

        /**
         * Creates and stores an empty list on the first use of a target, so addObserver never sees
         * null. Read paths use getExistingList instead so they create no entries.
         */
        private ArrayList<EventObserver> getList(Object target)
        {
            ArrayList<EventObserver> list = _observers.get(target);
            if(list == null)
            {
                list = new ArrayList<EventObserver>();
                _observers.put(target,list);
                
            }
            return list;
        }
        private ArrayList<EventObserver> getExistingList(Object target)
        {
            return _observers.get(target);
        }
        boolean addObserver(EventObserver observer, Object target)
        {
            ArrayList<EventObserver> list = getList(target);            
            list.add(observer);
            return true;
        }
        void removeObserver(EventObserver observer)
        {
            for(Map.Entry<Object, ArrayList<EventObserver>> entry : _observers.entrySet())
            {
                entry.getValue().remove(observer);
            }

        }
        void removeObserver(EventObserver observer, Object target)
        {
            List<EventObserver> list = getExistingList(target);
            if (list == null)
            {
                return;
            }

            list.remove(observer);
        }
        void removeAll()
        {
            _observers.clear();
        }
        /**
         * Only the list stored under this exact target is notified, and observers under other
         * targets, including null, are skipped. Observers run in registration order.
         */
        void notifyObservers(String eventName, HashMap<String,Object> hash, Object target)
        {
            ArrayList<EventObserver> list = getExistingList(target);
            if (list == null)
            {
                return;
            }

            // Iterates a copy, so an observer may register or unregister for the same event and
            // target from inside its handler.
            for(EventObserver obs : new ArrayList<EventObserver>(list))
            {
                // Each observer runs in its own try block. A throwing handler is logged and
                // recorded with CrashReporter, and the loop goes on to the next observer.
                try
                {

                    obs.onIxEvent(eventName, hash);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    CrashReporter.instance().setCrashData("EventManager:JavaException", Arrays.toString(e.getStackTrace()));
                    Core.loge("exception in observer onIxEvent handler");
                }
            }
        }

    }
}
