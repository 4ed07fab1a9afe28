/*
 * Runs a frame loop and shows its stage layer on an AWT canvas. start() sends START and launches a
 * thread that calls frame() every 40 ms under the player's lock. Each frame sends FRAME events
 * first and then renders the stage. Only a frame that redrew pushes pixels to the screen image and
 * asks for a repaint. handleEvent takes the same lock, so input never lands mid-frame, and stop()
 * sends STOP and ends the loop.
 */
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.net.URL;

/* The player: shows its stage layer and runs its frames, about 25 a second. */
public class WFPlayer extends Canvas implements Runnable {
    public ng m;
    public bob1 stage;
    /**
     * The live frame thread, or null when stopped; run() exits once this no longer matches the
     * running thread.
     */
    private Thread thread;
    private MemoryImageSource source;
    private Image image;

    public WFPlayer(URL base,int width,int height) {
        m=new ng(new rm(base));
        stage=new bob1();
        stage.m=m;
        stage.a=this;
        stage.ac=true;
        stage.opacity=100;
        stage.gr=new Rectangle(0,0,width,height);
        stage.tsr=stage.gr;
        stage.tr=new double[]{0,0,width,height};
        stage._d=new bob[0];
    }

    public Component getCmp() {
        return this;
    }

    public Dimension getPreferredSize() {
        return new Dimension(stage.gr.width,stage.gr.height);
    }

    public synchronized void start() {
        if (thread==null) {
            thread=new Thread(this);
            // START goes out before the thread runs, so listeners see it ahead of any FRAME.
            m.sendSysEv(bob.START,new Event(this,bob.START,null));
            thread.start();
        }
    }

    public synchronized void stop() {
        if (thread!=null) {
            thread=null;
            m.sendSysEv(bob.STOP,new Event(this,bob.STOP,null));
        }
    }

    public void run() {
        Thread current=Thread.currentThread();
        while (thread==current) {
            frame(current);
            try {
                Thread.sleep(40);
            }
            catch (InterruptedException exception) {
                return;
            }
        }
    }

    /**
     * stop() clears the thread under this same lock, so no FRAME can follow STOP.
     */
    private synchronized void frame(Thread current) {
        if (thread!=current) {
            return;
        }
        m.sendSysEv(bob.FRAME,new Event(this,bob.FRAME,null));
        stage.renderPrep();
        if (stage._m) {
            if (source==null) {
                // The source wraps fp[0] itself, so each newPixels call re-reads the stage pixels
                // without a copy. setAnimated must come first, or newPixels has no effect.
                source=new MemoryImageSource(stage.gr.width,stage.gr.height,new DirectColorModel(24,0xff0000,0xff00,0xff),stage.fp[0],0,stage.gr.width);
                source.setAnimated(true);
                image=createImage(source);
            }
            source.newPixels();
            repaint();
        }
    }

    public void paint(Graphics graphics) {
        if (image!=null) {
            graphics.drawImage(image,0,0,this);
        }
    }

    /**
     * Skips the default background clear, since the image covers the whole canvas.
     */
    public void update(Graphics graphics) {
        paint(graphics);
    }

    public synchronized boolean handleEvent(Event event) {
        if (event.id>=Event.MOUSE_DOWN && event.id<=Event.MOUSE_DRAG) {
            // The array is cloned so that a handler reordering _d cannot disturb this walk, which
            // runs from the topmost element down.
            bob[] elements=stage._d.clone();
            for (int i=elements.length-1;i>=0;i--) {
                elements[i].mouse(event);
            }
            return true;
        }
        if (event.id>=Event.KEY_PRESS && event.id<=Event.KEY_ACTION_RELEASE) {
            // The original key event is passed on, so listeners still see its own id.
            m.sendSysEv(bob.KEY,event);
            return true;
        }
        return super.handleEvent(event);
    }
}
