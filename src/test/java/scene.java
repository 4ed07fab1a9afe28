/*
 * Test element that paints a solid rectangle and appends itself to a layer's draw order. It can be
 * wired to other elements and logs every event it receives into got as text.
 */
import java.awt.Event;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/* A test element: draws its pixels through bob.apply and notes what reaches it. */
class scene extends bob {
    int[] pixels;
    int width;
    int[] mask;
    boolean smooth;
    Vector<String> got=new Vector<>();

    static WFPlayer player(int width,int height) throws Exception {
        // A fresh temporary directory serves as the resource base, so each player starts with no
        // files.
        return new WFPlayer(Files.createTempDirectory("bob").toUri().toURL(),width,height);
    }

    scene(WFPlayer player,bob1 layer,double x,double y,int width,int height,int color) {
        a=player;
        m=player.m;
        target=virtualTarget=layer;
        tsr=layer.gr;
        _d=new bob[0];
        wSP=new short[0];
        wDW=new bob[0];
        wDP=new short[0];
        ac=true;
        opacity=100;
        tr=new double[]{x,y,width,height};
        this.width=width;
        pixels=new int[width*height];
        Arrays.fill(pixels,color);
        // The layer's array grows by one, so creation order is draw order.
        layer._d=Arrays.copyOf(layer._d,layer._d.length+1);
        layer._d[layer._d.length-1]=this;
    }

    void wire(int code,bob to,int action) {
        // The three arrays grow together, so index n keeps a code, its receiver and its action in
        // step.
        int n=wSP.length;
        wSP=Arrays.copyOf(wSP,n+1);
        wDW=Arrays.copyOf(wDW,n+1);
        wDP=Arrays.copyOf(wDP,n+1);
        wSP[n]=(short)code;
        wDW[n]=to;
        wDP[n]=(short)action;
    }

    /* Draws through the mask, or else through the first child layer when there is one. */
    public void ap() {
        Rectangle rectangle=new Rectangle(0,0,width,pixels.length/width);
        if (mask==null && _d.length>0) {
            // The child layer's pixels and rectangle serve as the mask.
            apply(pixels,width,rectangle,pixels(0),getGr(0).width,getGr(0),smooth);
        } else {
            apply(pixels,width,rectangle,mask,width,mask==null?null:rectangle,smooth);
        }
    }

    public void handleEv(bob source,int code) {
        // Logs the shared point as x,y and any other source by class name, then still runs the
        // action.
        got.addElement(code+" "+(source==m.b13?m.b13.x+","+m.b13.y:source.getClass().getName()));
        super.handleEv(source,code);
    }

    public void handleSysEv(Event event) {
        got.addElement("sys "+event.id);
    }
}
