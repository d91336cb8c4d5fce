package ca.weblite.beans;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bean that keeps its properties in a map, fires property changes for them, and dispatches
 * events to listeners registered by listener type.
 */
public class Bean {
    private final Map<String,Object> properties = new HashMap<String,Object>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final VetoableChangeSupport vcs = new VetoableChangeSupport(this);
    private final Map<Class,List<EventListener>> listeners = new HashMap<Class,List<EventListener>>();

    public Object get(String name){
        return properties.get(name);
    }

    public int getInt(String name){
        // Throws NullPointerException when the property is absent or null, and ClassCastException
        // when it is not a Number.
        return ((Number)get(name)).intValue();
    }

    public boolean getBoolean(String name){
        // False for an absent property, for null and for any value that is not a Boolean.
        return Boolean.TRUE.equals(get(name));
    }

    /**
     * Stores the value and fires a property change (no event when the value is unchanged).
     */
    public void set(String name, Object value){
        Object old = properties.put(name, value);
        // PropertyChangeSupport still fires when old and new are both null, so the first set(name,
        // null) on an absent property sends an event.
        pcs.firePropertyChange(name, old, value);
    }

    /**
     * Asks the vetoable listeners first; if none vetoes, stores the value as set() does.
     */
    public void setConstrained(String name, Object value) throws PropertyVetoException {
        // On a veto, VetoableChangeSupport tells the listeners already asked about the revert and
        // rethrows, so set() is never reached and the old value stays.
        vcs.fireVetoableChange(name, get(name), value);
        set(name, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener l){
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l){
        pcs.removePropertyChangeListener(l);
    }

    public void addVetoableChangeListener(VetoableChangeListener l){
        vcs.addVetoableChangeListener(l);
    }

    public void removeVetoableChangeListener(VetoableChangeListener l){
        vcs.removeVetoableChangeListener(l);
    }

    /**
     * Listeners are keyed by the exact Class, so one added under a superinterface is not called
     * when a subtype is fired. Adding the same listener twice calls it twice.
     */
    public synchronized void addEventListener(Class type, EventListener l){
        List<EventListener> list = listeners.get(type);
        if ( list == null ){
            list = new ArrayList<EventListener>();
            listeners.put(type, list);
        }
        list.add(l);
    }

    public synchronized void removeEventListener(Class type, EventListener l){
        List<EventListener> list = listeners.get(type);
        if ( list != null ){
            // Removes only the first equal entry. An emptied list stays in the map.
            list.remove(l);
        }
    }

    /**
     * Calls the one-argument method of the given listener type on each of its listeners, in the
     * order they were added. The first listener to throw stops the dispatch, and its exception
     * comes out as the cause of an EventException.
     */
    public void fireEvent(Class type, String method, EventObject evt){
        Method m = null;
        for ( Method c : type.getMethods() ){
            // If several methods match, the last one getMethods() returns wins. That order is not
            // specified.
            if ( c.getName().equals(method) && c.getParameterTypes().length == 1 && c.getParameterTypes()[0].isInstance(evt) ){
                m = c;
            }
        }
        if ( m == null ){
            throw new IllegalArgumentException("No method "+method+" in "+type.getName());
        }
        List<EventListener> list;
        synchronized (this){
            // The copy is taken under the lock, so listeners may add or remove listeners during
            // dispatch without a ConcurrentModificationException. The calls themselves run
            // unlocked.
            list = listeners.containsKey(type) ? new ArrayList<EventListener>(listeners.get(type)) : new ArrayList<EventListener>();
        }
        for ( EventListener l : list ){
            try {
                m.invoke(l, evt);
            } catch (InvocationTargetException ex){
                // Unwraps the reflection wrapper so that getCause() is the listener's own
                // exception, even a checked one.
                throw new EventException(ex.getCause());
            } catch (IllegalAccessException ex){
                throw new EventException(ex);
            }
        }
    }
}
