/*
 * Checks in one sequence how Bean handles constrained property changes, vetoes and reflective
 * event dispatch, including a listener that throws.
 */
package ca.weblite.beans;

import static org.junit.Assert.*;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import org.junit.Test;

public class BeanTest {
    public interface Ping extends EventListener {
        void ping(EventObject e) throws IOException;
    }

    @Test
    public void eventsAndVetoes() throws Exception {
        Bean b = new Bean();
        b.set("x", 1);
        final List<String> seen = new ArrayList<String>();
        // Added after set("x", 1), so only later changes are recorded; the first entry is "x=2".
        b.addPropertyChangeListener(e -> seen.add(e.getPropertyName()+"="+e.getNewValue()));
        b.addVetoableChangeListener(e -> {
            // Vetoing 0 must leave x at 2, because setConstrained asks vetoers before it stores
            // the value.
            if ( Integer.valueOf(0).equals(e.getNewValue()) ) throw new PropertyVetoException("no zero", e);
        });
        b.setConstrained("x", 2);
        try {
            b.setConstrained("x", 0);
            fail();
        } catch (PropertyVetoException ex){}
        assertEquals(2, b.getInt("x"));

        final IOException boom = new IOException("boom");
        Ping bad = e -> { throw boom; };
        // The cast gives the lambda its Ping target type, since addEventListener accepts any
        // EventListener.
        b.addEventListener(Ping.class, (Ping)e -> seen.add("ping"));
        b.addEventListener(Ping.class, bad);
        try {
            // The first listener records "ping" before the bad one throws, so one "ping" is
            // already in the list when dispatch stops.
            b.fireEvent(Ping.class, "ping", new EventObject(b));
            fail();
        } catch (EventException ex){
            assertSame(boom, ex.getCause());
        }
        b.removeEventListener(Ping.class, bad);
        b.fireEvent(Ping.class, "ping", new EventObject(b));
        // The second dispatch runs only the remaining listener, which adds the second "ping".
        assertEquals(Arrays.asList("x=2", "ping", "ping"), seen);
    }
}
