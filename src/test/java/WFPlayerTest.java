/*
 * Drives a real player thread and polls the elements' logs, since frames arrive asynchronously.
 */
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.image.BufferedImage;
import java.util.Vector;
import org.junit.Test;

public class WFPlayerTest {
    static long count(scene element,String what) {
        // The frame thread appends to got while this reads, so the Vector is cloned first;
        // Vector.clone is synchronized.
        return ((Vector<?>)element.got.clone()).stream().filter(what::equals).count();
    }

    static void waitFor(scene element,String what,long count) throws Exception {
        // Polls up to 250 times at 20 ms, about five seconds, then asserts, so a stalled loop
        // fails with the awaited entry's name.
        for (int i=0;i<250 && count(element,what)<count;i++) {
            Thread.sleep(20);
        }
        assertTrue(what,count(element,what)>=count);
    }

    @Test
    public void runsFramesAndShowsTheStage() throws Exception {
        WFPlayer player=scene.player(4,3);
        player.stage.bc=0x000080;
        scene element=new scene(player,player.stage,2,0,2,3,0xff0000);
        element.enableSysEv(bob.FRAME);
        assertEquals(new Dimension(4,3),player.getPreferredSize());
        player.start();
        waitFor(element,"sys "+bob.FRAME,3);
        BufferedImage shown=new BufferedImage(4,3,BufferedImage.TYPE_INT_RGB);
        player.paint(shown.getGraphics());
        // Column 1 lies left of the element, which covers columns 2 and 3.
        assertEquals(0x000080,shown.getRGB(1,1)&0xffffff);
        assertEquals(0xff0000,shown.getRGB(2,1)&0xffffff);
        // Holding the player's lock keeps the hide between two frames, because frame() runs under
        // the same lock.
        synchronized (player) {
            element.handleEv(element,30003);
        }
        // Two more FRAMEs guarantee at least one render after the hide.
        waitFor(element,"sys "+bob.FRAME,count(element,"sys "+bob.FRAME)+2);
        player.stop();
        player.paint(shown.getGraphics());
        assertEquals(0x000080,shown.getRGB(2,1)&0xffffff);
    }

    @Test
    public void systemEventsReachOnlyTheElementsThatAsk() throws Exception {
        WFPlayer player=scene.player(4,4);
        scene element=new scene(player,player.stage,0,0,1,1,0);
        scene other=new scene(player,player.stage,0,0,1,1,0);
        for (int kind=bob.FRAME;kind<=bob.KEY;kind++) {
            element.enableSysEv(kind);
        }
        other.enableSysEv(bob.FRAME);
        player.start();
        waitFor(element,"sys "+bob.START,1);
        waitFor(element,"sys "+bob.FRAME,2);
        int seen;
        // Disabling and counting under the lock leaves no gap for a FRAME to slip in.
        synchronized (player) {
            element.disableSysEv(bob.FRAME);
            seen=element.got.size();
        }
        waitFor(other,"sys "+bob.FRAME,count(other,"sys "+bob.FRAME)+3);
        assertEquals("no FRAME once disabled",seen,element.got.size());
        player.handleEvent(new Event(player,0L,Event.KEY_PRESS,0,0,'a',0));
        player.stop();
        assertEquals("sys "+Event.KEY_PRESS,element.got.get(seen));
        // STOP must come last, because no FRAME may follow it.
        assertEquals("sys "+bob.STOP,element.got.lastElement());
    }
}
