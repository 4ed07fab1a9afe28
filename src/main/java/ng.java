/*
 * Shared context for one player's elements. It holds the resource loader, a listener component,
 * one reusable holder per event value type, a scratch buffer, and per-kind lists for system
 * events.
 */
import java.awt.Component;
import java.awt.Event;
import java.util.Vector;

public class ng {
    public rm rm;
    public Component l;
    public bob10 b10=new bob10();
    public bob11 b11=new bob11();
    public bob12 b12=new bob12();
    public bob13 b13=new bob13();
    public bob14 b14=new bob14();
    public Vector[] eventListeners={new Vector(),new Vector(),new Vector(),new Vector()};
    private int[] buffer=new int[0];

    public ng(rm rm) {
        this.rm=rm;
    }

    /* One scratch buffer for all elements: the same array comes back while it is long enough. */
    public int[] gb(int size) {
        if (buffer.length<size) {
            buffer=new int[size];
        }
        return buffer;
    }

    public void sendSysEv(int kind,Event event) {
        // kind indexes the array directly, so it must pick one of the four lists; null entries are
        // skipped.
        Vector listeners=eventListeners[kind];
        for (int i=0;i<listeners.size();i++) {
            bob element=(bob)listeners.elementAt(i);
            if (element!=null) {
                element.handleSysEv(event);
            }
        }
    }
}
