import java.awt.Rectangle;
import java.util.Arrays;

/* A layer: its elements (_d) draw, in order, into its own pixels fp[0] over the background bp. */
public class bob1 extends bob {
    public boolean _m;
    public int bc;
    public int[][] fp=new int[1][];
    public int[] bp;
    public Rectangle gr;
    private Rectangle dirt;
    private boolean restored;

    public bob1() {
        type=d;
    }

    public void cp() {
        // The buffers are made once, on first draw; bc is read only then, so later changes to bc
        // have no effect.
        if (fp[0]==null) {
            fp[0]=new int[gr.width*gr.height];
            bp=new int[fp[0].length];
            Arrays.fill(bp,bc);
        }
        // The background is restored only once per render, so a second call cannot wipe what is
        // already drawn.
        if (!restored) {
            System.arraycopy(bp,0,fp[0],0,bp.length);
            restored=true;
        }
    }

    public void addDirt(Rectangle rectangle) {
        dirt=dirt==null?new Rectangle(rectangle):dirt.union(rectangle);
    }

    /**
     * True only once pixels exist and neither the layer nor any element is dirty; it then clears
     * _m.
     */
    public boolean vs() {
        if (fp[0]==null || dirt!=null) {
            return false;
        }
        for (int i=0;i<_d.length;i++) {
            if (_d[i].isDirty()) {
                return false;
            }
        }
        _m=false;
        return true;
    }

    public void render() {
        // All children prepare first, so nested layers have their pixels before any element draws.
        for (int i=0;i<_d.length;i++) {
            _d[i].renderPrep();
        }
        restored=false;
        cp();
        for (int i=0;i<_d.length;i++) {
            if (_d[i].ac) {
                _d[i].ap();
            }
            _d[i].removeDirt();
        }
        // Dirt is dropped only after every element has drawn.
        dirt=null;
        _m=true;
    }

    /* Moves the element one place toward the front (drawn later) or the back; false when it already stands there. */
    public boolean moveLayer(bob element,boolean front) {
        int from=Arrays.asList(_d).indexOf(element);
        int to=front?from+1:from-1;
        if (to<0 || to>=_d.length) {
            return false;
        }
        _d[from]=_d[to];
        _d[to]=element;
        element.makeDirty();
        return true;
    }
}
