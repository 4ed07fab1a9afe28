/*
 * Models one drawable scene element and draws its pixels into the buffer of its target layer.
 * Geometry sits in tr (x, y, width, height) together with a rotation r and an opacity. A source is
 * drawn either by a rotated, scaled scanline rasterizer (apply) or by an axis-aligned copy
 * (applyFast), and an 8-bit mask can modulate either one. Offset and opacity come through
 * virtualTarget via off and a, and vr clips drawing to the visible area. Mouse input is hit-tested
 * against the rotated rectangle and becomes event codes, which the wiring arrays wSP/wDW/wDP
 * deliver to other elements' handleEv. Each delivery also sends an Event to m.l when it is set.
 */
import java.awt.Event;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class bob {
    /**
     * Clip used when the element draws straight into target; its width and height also size the
     * buffers taken from m.gb.
     */
    public Rectangle tsr;
    /**
     * Child elements. Entries whose type equals d are cast to bob1 and treated as pixel layers.
     */
    public bob[] _d;
    /**
     * Chooses the buffer that sourcePixels returns: fp[0] while true, bp while stamp runs ap.
     */
    protected boolean b=true;
    public bob1 target;
    public bob1 virtualTarget;
    public WFPlayer a;
    /**
     * Transform as {x, y, width, height} in target pixels. x and y are the top-left corner.
     */
    public double[] tr;
    /**
     * Reused on every gr call, so callers share one instance that the next call overwrites.
     */
    private Rectangle dirtyRect;
    public boolean dc=true;
    public int type;
    /**
     * Type value that marks a child as a bob1 layer.
     */
    protected final static int d=3;
    protected final static int e=2;
    public int id;
    /**
     * Parallel wiring arrays. When this element fires code wSP[i], element wDW[i] receives code
     * wDP[i]. The loops run to wSP.length, so the other two arrays must be at least that long.
     */
    public short[] wSP;
    public bob[] wDW;
    public short[] wDP;
    /**
     * Result of mi on the previous mouse event; mouse compares it with the new result to detect
     * enter and exit.
     */
    private boolean wasInside=false;
    /**
     * Set by a press inside the element and cleared after the release. While set, mi reports a
     * hit, so moves and the release still reach the element off its area.
     */
    public boolean drag=false;
    public int _c;
    public boolean _s;
    public int nr;
    public static final int FRAME=0,START=1,STOP=2,KEY=3;
    private Rectangle visibleRect;
    private Rectangle boundsRect;
    public ng m;
    /**
     * Rotation in degrees; every use converts it with PI/180.
     */
    public double r=0;
    /**
     * When false, renderPrep does nothing and mi reports a miss unless a drag is running.
     */
    public boolean ac;
    /**
     * Opacity on a 0 to 100 scale: a() divides nested values by 100, and drawing turns it into
     * 0..256 with the factor 2.56.
     */
    public double opacity;
    /**
     * When zero, setPosition treats incoming coordinates as the element's centre.
     */
    public double _a;
    private boolean dirty=true;
    public boolean alwaysDirty=true;
    /**
     * Shared empty rectangle returned by getGr; callers must not reshape it.
     */
    public static final Rectangle nullRect=new Rectangle();
    /**
     * Rotated corners in target coordinates. apply fills them and edgeX reads them, so edgeX only
     * has meaning during an apply call.
     */
    private double[] polyX;
    private double[] polyY;
    /**
     * Caches the parameter class looked up by reflection in gid.
     */
    static Class decoderClass;

    public res get(String s) {
        return m.rm.get(s);
    }

    /**
     * Returns true if any layer child has _m set, otherwise true unless both dirty and alwaysDirty
     * are false. Because alwaysDirty starts true, the element reports dirty until that flag is
     * cleared.
     */
    public boolean isDirty() {
        for (int i=0;i<_d.length;i++) {
            bob child=_d[i];
            if (child.type==d) {
                if (((bob1)child)._m) {
                    return true;
                }
            }
        }
        if (!dirty && !alwaysDirty) {
            return false;
        }
        return true;
    }

    public void makeDirty() {
        dirty=true;
    }

    public void removeDirt() {
        dirty=false;
    }

    /**
     * Reports the current gr area. Callers do this before moving, resizing or hiding so the area
     * the element used to cover gets redrawn.
     */
    public void addDirtToScene() {
        target.addDirt(gr());
    }

    /**
     * An element that is not a layer renders each of its layer children. A layer renders itself
     * unless vs() is true, and marks itself dirty when _m is set afterwards.
     */
    public void renderPrep() {
        if (!ac) {
            return;
        }
        if (type!=d) {
            for (int i=0;i<_d.length;i++) {
                bob child=_d[i];
                if (child.type==d) {
                    ((bob1)child).render();
                }
            }
            return;
        }
        bob1 self=(bob1)this;
        if (self.vs()) {
            return;
        }
        self.render();
        if (self._m) {
            self.makeDirty();
        }
    }


    /**
     * Returns {{width, height}, ARGB pixels, alpha plane or null}. It returns null if the resource
     * is missing or if any step throws.
     */
    public int[][] gid(String name,boolean withAlpha) {
        res resource=get(name);
        if (resource==null) {
            return null;
        }
        byte[] data=resource.getData();
        try {
            // For names with a particular suffix, when a system property starts with one of two
            // prefixes, decoding goes to a class loaded by reflection, and its int[][] result is
            // returned as is.
            if (name.toLowerCase().endsWith(unscramble("+\n*v")) && (System.getProperty(unscramble("o\u001b2p\u007fs\u001f6b8j\u0014")).startsWith(unscramble("4Tt")) || System.getProperty(unscramble("o\u001b2p\u007fs\u001f6b8j\u0014")).startsWith(unscramble("4Tu")))) {
                Object decoder=Class.forName(unscramble("")).newInstance();
                Class paramClass=decoderClass;
                if (paramClass==null) {
                    try {
                        paramClass=Class.forName(unscramble(""));
                    }
                    catch (ClassNotFoundException classNotFoundException) {
                        throw new NoClassDefFoundError(classNotFoundException.getMessage());
                    }
                    decoderClass=paramClass;
                }
                return (int[][])decoder.getClass().getMethod(unscramble(""),new Class[]{paramClass}).invoke(decoder,new Object[]{new ByteArrayInputStream(data)});
            }
            // Otherwise the AWT toolkit decodes the bytes. waitForID blocks until the image is
            // loaded, so the width and height read next are known.
            Image image=Toolkit.getDefaultToolkit().createImage(data);
            MediaTracker mediaTracker=new MediaTracker(a.getCmp());
            mediaTracker.addImage(image,0);
            mediaTracker.waitForID(0);
            int width=image.getWidth(a.getCmp());
            int height=image.getHeight(a.getCmp());
            int[] pixels=new int[width*height];
            int[] alpha=null;
            // Fills pixels row by row in the default ARGB model, using the image width as the scan
            // width.
            new PixelGrabber(image,0,0,width,height,pixels,0,width).grabPixels();
            if (withAlpha) {
                boolean translucent=false;
                // The scan stops at the first pixel whose top byte is not 255.
                for (int i=0;i<pixels.length;i++) {
                    if (pixels[i]>>>24==255) {
                        continue;
                    }
                    translucent=true;
                    break;
                }
                // the alpha plane is only kept when some pixel is not fully opaque
                if (translucent) {
                    alpha=new int[width*height];
                    for (int i=0;i<pixels.length;i++) {
                        alpha[i]=pixels[i]>>>24;
                    }
                }
            }
            return new int[][]{{width,height},pixels,alpha};
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public Rectangle tr() {
        return tr(false);
    }

    /**
     * Rounds the transform into the reused boundsRect. For example, tr {10.4, 5.6, 20, 30} with
     * zero offset gives (10, 6, 20, 30).
     */
    public Rectangle tr(boolean withOffset) {
        if (boundsRect==null) {
            boundsRect=new Rectangle();
        }
        double x=tr[0];
        double y=tr[1];
        if (withOffset) {
            x+=off(0);
            y+=off(1);
        }
        boundsRect.reshape((int)Math.round(x),(int)Math.round(y),(int)Math.round(tr[2]),(int)Math.round(tr[3]));
        return boundsRect;
    }

    /**
     * Intersects the element's bounds with a clip. The clip is tsr when drawing directly into
     * target, otherwise the visible rect of virtualTarget, so nesting clips by every ancestor. An
     * empty overlap gives (0, 0, 0, 0).
     */
    public Rectangle vr() {
        if (visibleRect==null) {
            visibleRect=new Rectangle();
        }
        Rectangle bounds=tr(true);
        if (r!=0.0) {
            // a rotated element may cover the square around its diagonal
            int size=(int)Math.sqrt(tr[2]*tr[2]+tr[3]*tr[3])+2;
            bounds.reshape(bounds.x-(size-bounds.width)/2-1,bounds.y-(size-bounds.height)/2-1,size,size);
        }
        Rectangle clip=virtualTarget==target?tsr:virtualTarget.vr();
        int left=Math.max(clip.x,bounds.x);
        int width=Math.min(clip.x+clip.width,bounds.x+bounds.width)-left;
        int top=Math.max(clip.y,bounds.y);
        int height=Math.min(clip.y+clip.height,bounds.y+bounds.height)-top;
        if (width>=0 && height>=0) {
            visibleRect.reshape(left,top,width,height);
        }
        else {
            visibleRect.reshape(0,0,0,0);
        }
        return visibleRect;
    }

    /**
     * Hit test. The point is rotated by -r around the centre of the unrotated rectangle into local
     * coordinates, must lie strictly inside (0, width) x (0, height), and then passes to inside().
     * MOUSE_EXIT events never count as hits.
     */
    public final boolean mi(Event event) {
        if (drag) {
            return true;
        }
        if (!ac) {
            return false;
        }
        int x=event.x;
        int y=event.y;
        Rectangle rectangle=tr(false);
        double cos=Math.cos(-r*(Math.PI/180));
        double sin=Math.sin(-r*(Math.PI/180));
        double dx=(double)x-rectangle.x-rectangle.width/2.0;
        double dy=(double)y-rectangle.y-rectangle.height/2.0;
        double oldDx=dx;
        // With r = 90 and rect (0, 0, 10, 10), the point (5, 1) gives dx = 0 and dy = -4, which
        // map to the local point (1, 5).
        dx=dx*cos-dy*sin+rectangle.width/2.0;
        dy=dy*cos+oldDx*sin+rectangle.height/2.0;
        if (dx>0.0 && dx<rectangle.width && dy>0.0 && dy<rectangle.height) {
            if (!inside((int)dx,(int)dy)) {
                return false;
            }
            if (event.id!=Event.MOUSE_EXIT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default shape accepts the whole rectangle; subclasses can narrow it with local coordinates.
     */
    public boolean inside(int x,int y) {
        return true;
    }

    /**
     * Presses inside start a drag. A change of the hit state fires 29103 on entering or 29104 on
     * leaving, and mouseEvent sees the event with its id briefly set to ENTER or EXIT, then
     * restored. Other events inside, or during a drag, fire 29105 for down, 29106 for up, 29101
     * for move and 29102 otherwise.
     */
    public void mouse(Event event) {
        int x=event.x;
        int y=event.y;
        int oldId=event.id;
        boolean isInside=mi(event);
        if (isInside && event.id==Event.MOUSE_DOWN) {
            drag=true;
        }
        if (wasInside!=isInside) {
            create2DNumberEv(event.x,event.y,isInside?29103:29104);
            if (isInside) {
                event.id=Event.MOUSE_ENTER;
            } else {
                event.id=Event.MOUSE_EXIT;
            }
            mouseEvent(event);
            event.id=oldId;
        }
        wasInside=isInside;
        if (event.id!=Event.MOUSE_ENTER && event.id!=Event.MOUSE_EXIT && (isInside || drag)) {
            create2DNumberEv(x,y,event.id==Event.MOUSE_DOWN?29105:(event.id==Event.MOUSE_UP?29106:(event.id==Event.MOUSE_MOVE?29101:29102)));
            mouseEvent(event);
        }
        // drag is cleared only after the release has been delivered, so a release outside the
        // element still reaches it.
        if (event.id==Event.MOUSE_UP) {
            drag=false;
        }
    }

    public void mouseEvent(Event event) {
    }

    /**
     * Returns the first pixel array of layer child index, calling cp on it first when the low byte
     * of its bc is below 255.
     */
    public int[] pixels(int index) {
        bob1 layer=(bob1)gd(index);
        if ((layer.bc & 255)<255) {
            layer.cp();
        }
        return layer.fp[0];
    }

    public Rectangle getGr(int index) {
        if (((bob1)gd(index)).fp[0]==null) {
            return nullRect;
        }
        return ((bob1)gd(index)).gr;
    }

    /**
     * Mixes red and blue together in the 0xff00ff lanes and green in the 0xff00 lane, each as
     * under + alpha * (over - under) >>> 8, with alpha from 0 to 256. The result has no alpha
     * byte. For example, alpha 128 with over blue 255 and under 0 gives blue 0x7f.
     */
    public static final int blend(int alpha,int over,int under) {
        return (alpha*((over&0xff00ff)-(under&0xff00ff))>>>8)+under&0xff00ff|(alpha*((over&0xff00)-(under&0xff00))>>>8)+under&0xff00;
    }

    public void apply(int[] src,int srcWidth,Rectangle srcRect,int[] mask,int maskWidth,Rectangle maskRect,boolean smooth) {
        apply(src,srcWidth,srcRect,mask,maskWidth,maskRect,smooth,tr);
    }

    /* Draws the source rotated and scaled into the target, optionally through a mask; the smooth mode averages 2x2 samples per pixel. */
    public void apply(int[] src,int srcWidth,Rectangle srcRect,int[] mask,int maskWidth,Rectangle maskRect,boolean smooth,double[] transform) {
        double x=transform[0]+off(0);
        double y=transform[1]+off(1);
        Rectangle vis=vr();
        Rectangle targetRect=target.gr;
        // Opacity 100 gives 256, which is clamped to 255; opacity 50 gives 128. Zero or less draws
        // nothing.
        int alpha=(int)(2.56*a());
        if (alpha<=0) {
            return;
        }
        if (alpha>255) {
            alpha=255;
        }
        if (polyX==null) {
            polyX=new double[4];
            polyY=new double[4];
        }
        // In smooth mode v wraps in 16.16 fixed point, so the limit is rows << 16; otherwise
        // srcRow is an array offset and the limit is the array length. For example, a 100x50
        // smooth source gives 50 << 16.
        int srcSize=smooth?src.length/srcWidth<<16:src.length;
        int maskSize=mask==null?0:(smooth?mask.length/maskWidth<<16:mask.length);
        int[] dst=sourcePixels();
        // Shifts each sample point: a half pixel normally, a quarter in smooth mode where columns
        // are half pixels.
        double margin=smooth?0.25:0.5;
        // Corners run 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; edgeX depends on
        // this order.
        polyX[3]=x;
        polyX[0]=x;
        polyX[1]=polyX[2]=x+transform[2];
        polyY[1]=y;
        polyY[0]=y;
        polyY[2]=polyY[3]=y+transform[3];
        // If no corner is right of the visible left edge, or none is left of the visible right
        // edge, the whole shape is off to one side and nothing is drawn.
        boolean beforeRight=false;
        boolean afterLeft=false;
        double minY=1.0E20;
        double maxY=-1.0E20;
        double sin=Math.sin(r*(Math.PI/180));
        double cos=Math.cos(r*(Math.PI/180));
        int top=-1;
        int bottom=-1;
        // rotate the corners around the centre and find the topmost and bottommost one
        for (int i=0;i<4;++i) {
            double cx=x+transform[2]/2.0;
            double cy=y+transform[3]/2.0;
            polyX[i]-=cx;
            polyY[i]-=cy;
            double rx=cx+(polyX[i]*cos-polyY[i]*sin-margin);
            double ry=cy+(polyX[i]*sin+polyY[i]*cos-margin);
            polyX[i]=rx;
            polyY[i]=ry;
            if (rx>=vis.x) {
                afterLeft=true;
            }
            if (rx<vis.x+vis.width) {
                beforeRight=true;
            }
            if (ry<minY) {
                minY=ry;
                top=i;
            }
            if (ry>maxY) {
                maxY=ry;
                bottom=i;
            }
        }
        // Stops when the polygon lies wholly below the visible area or the visible rect starts
        // above zero.
        if (minY>=vis.y+vis.height) {
            return;
        }
        if (vis.y<0 || !afterLeft || !beforeRight) {
            return;
        }
        // With these offsets, u = u0 + duX * column + duY * row maps a target pixel to source
        // coordinates. The polygon centre then lands on the centre of srcRect.
        double offX=margin-(x+transform[2]/2.0);
        double offY=margin-(y+transform[3]/2.0);
        // Source pixels per target pixel in 16.16. For example, srcRect width 100 drawn at 50
        // gives 131072, which is 2.0.
        double scaleX=65536*srcRect.width/transform[2];
        double scaleY=65536*srcRect.height/transform[3];
        // 16.16 fixed point steps through the source per target pixel
        int duX=(int)(cos*scaleX);
        // duX/dvX step the source per target column, and duY/dvY step it per target row.
        int duY=(int)(sin*scaleX);
        int dvX=(int)(-sin*scaleY);
        int dvY=(int)(cos*scaleY);
        int u0=(int)(65536*(srcRect.x+srcRect.width/2)+offX*duX+offY*duY);
        int v0=(int)(65536*(srcRect.y+srcRect.height/2)+offX*dvX+offY*dvY);
        int mvY=0;
        int mvX=0;
        int muY=0;
        int muX=0;
        int mv0=0;
        int mu0=0;
        // The mask uses the same mapping as the source, scaled to maskRect instead of srcRect.
        if (maskRect!=null) {
            double maskScaleX=65536*maskRect.width/transform[2];
            double maskScaleY=65536*maskRect.height/transform[3];
            muX=(int)(cos*maskScaleX);
            muY=(int)(sin*maskScaleX);
            mvX=(int)(-sin*maskScaleY);
            mvY=(int)(cos*maskScaleY);
            mu0=(int)(65536*(maskRect.x+maskRect.width/2)+offX*muX+offY*muY);
            mv0=(int)(65536*(maskRect.y+maskRect.height/2)+offX*mvX+offY*mvY);
        }
        // Smooth mode walks columns in half pixels, so only the per-column steps are halved. The
        // second sample row is placed with subRow instead.
        if (smooth) {
            duX/=2;
            dvX/=2;
            muX/=2;
            mvX/=2;
        }
        // The rows run from the polygon's top to its bottom, clipped to the visible rect.
        double row=(int)minY;
        double rowEnd=1+(int)maxY;
        if (row<vis.y) {
            row=vis.y;
        }
        int rowOffset=targetRect.width*(int)row;
        int visRight=vis.x+vis.width;
        if (rowEnd>vis.y+vis.height) {
            rowEnd=vis.y+vis.height;
        }
        double halfMargin=margin/2.0;
        while (row<rowEnd) {
            // A start above the end means an empty span, for rows that miss the polygon.
            int start=2000;
            int end=0;
            int start2=2000;
            int end2=0;
            // In smooth mode the edges are doubled into half-pixel column units.
            double left=edgeX(top,bottom,row,true)*(smooth?2:1);
            double right=edgeX(top,bottom,row,false)*(smooth?2:1);
            if (right-left>0.0 && left<visRight<<(smooth?1:0) && right>vis.x) {
                // Starts at the visible left edge or the first column after the left edge. The
                // halfMargin checks then drop a column whose sample point falls outside the edges.
                start=left<vis.x?vis.x:1+(int)left;
                end=1+(int)right;
                if (start-left<halfMargin) {
                    start++;
                }
                if (end-right>1.0-halfMargin) {
                    end--;
                }
            }
            int u=(int)(u0+duX*start+duY*row);
            int v=(int)(v0+dvX*start+dvY*row);
            int mu=(int)(mu0+muX*start+muY*row);
            int mv=(int)(mv0+mvX*start+mvY*row);
            if (!smooth) {
                if (end>visRight) {
                    end=visRight;
                }
                int pos=start+rowOffset;
                int posEnd=end+rowOffset;
                // In normal mode v splits into a row offset (srcRow) and a fraction kept between
                // -65536 and 0. Each time the fraction passes zero, one more source row is added,
                // which avoids a multiply per pixel.
                int vFrac=(v&65535)==0?0:(v&65535)-65536;
                int vFracStep=dvX&65535;
                int srcRow=(v>>16)*srcWidth;
                int srcRowStep=(dvX>>16)*srcWidth;
                int maskFrac=mv&65535;
                int maskFracStep=mvX&65535;
                int maskRow=(mv>>16)*maskWidth;
                int maskRowStep=(mvX>>16)*maskWidth;
                // Moved back one so the ++pos loop starts at the span's first pixel.
                pos--;
                int srcWidthFixed=srcWidth<<16;
                while (++pos<posEnd) {
                    int pixelAlpha;
                    if (mask!=null) {
                        // Coordinates outside the mask wrap modulo its size, so the mask tiles.
                        if (mu>=maskWidth<<16 || mu<0) {
                            mu=(mu+(maskWidth<<16))%(maskWidth<<16);
                        }
                        if (maskRow>=maskSize || maskRow<0) {
                            maskRow=(maskRow+maskSize)%maskSize;
                        }
                        pixelAlpha=mask[(mu>>16)+maskRow]&255;
                        if (alpha<256) {
                            pixelAlpha=pixelAlpha*alpha>>8;
                        }
                        mu+=muX;
                        maskRow+=maskRowStep;
                        maskFrac+=maskFracStep;
                        if (maskFrac>>16>0) {
                            maskRow+=maskWidth;
                            maskFrac-=65536;
                        }
                    } else {
                        pixelAlpha=alpha;
                    }
                    // Source coordinates also wrap, so the source tiles when the mapping runs past
                    // its edges.
                    if (u>=srcWidthFixed || u<0) {
                        u=(u+srcWidthFixed)%srcWidthFixed;
                    }
                    if (srcRow>=srcSize || srcRow<0) {
                        srcRow=(srcRow+srcSize)%srcSize;
                    }
                    // Alpha 255 copies the pixel, zero leaves the target unchanged, and anything
                    // between blends.
                    if (pixelAlpha<255) {
                        if (pixelAlpha>0) {
                            dst[pos]=blend(pixelAlpha,src[(u>>16)+srcRow],dst[pos]);
                        }
                    } else {
                        dst[pos]=src[(u>>16)+srcRow];
                    }
                    u+=duX;
                    srcRow+=srcRowStep;
                    if ((vFrac+=vFracStep)>0) {
                        vFrac-=65536;
                        srcRow+=srcWidth;
                    }
                }
            }
            else {
                // Smooth mode takes a second sample row half a pixel lower, with its own span
                // (start2/end2) and coordinates.
                double subRow=row+0.5;
                double left2=edgeX(top,bottom,subRow,true)*2.0;
                double right2=edgeX(top,bottom,subRow,false)*2.0;
                if (right2-left2>0.0 && left2<visRight<<1 && right2>vis.x) {
                    start2=left2<vis.x?vis.x:1+(int)left2;
                    end2=1+(int)right2;
                    if (start2-left2<halfMargin) {
                        start2++;
                    }
                    if (end2-right2>1.0-halfMargin) {
                        end2--;
                    }
                }
                int u2=(int)(u0+duX*start2+duY*subRow);
                int v2=(int)(v0+dvX*start2+dvY*subRow);
                int mu2=(int)(mu0+muX*start2+muY*subRow);
                int mv2=(int)(mv0+mvX*start2+mvY*subRow);
                // Covers both spans in half-pixel columns. sx is aligned down to even and to
                // rounded up, so each target pixel gets exactly two columns. For example, from 7
                // and to 13 give sx 6 and to 14.
                int from=start<start2?start:start2;
                int to=end>end2?end:end2;
                int sx=from>>1<<1;
                if (to%2==1) {
                    to=1+(to>>1)<<1;
                }
                if (to>visRight<<1) {
                    to=visRight<<1;
                }
                int sum=0;
                boolean firstHalf=true;
                row=subRow-0.5;
                for (;sx<to;sx++) {
                    // Columns outside a span fall back to the current target pixel.
                    int background=dst[(sx>>1)+rowOffset];
                    int upper;
                    if (start<=sx && sx<end) {
                        int pixelAlpha;
                        if (mask!=null) {
                            if (mu>=maskWidth<<16 || mu<0) {
                                mu=(mu+(maskWidth<<16))%(maskWidth<<16);
                            }
                            if (mv>=maskSize || mv<0) {
                                mv=(mv+maskSize)%maskSize;
                            }
                            pixelAlpha=mask[(mu>>16)+(mv>>16)*maskWidth]&255;
                            if (alpha<256) {
                                pixelAlpha=pixelAlpha*alpha>>8;
                            }
                            mu+=muX;
                            mv+=mvX;
                        } else {
                            pixelAlpha=alpha;
                        }
                        if (u>=srcWidth<<16 || u<0) {
                            u=(u+(srcWidth<<16))%(srcWidth<<16);
                        }
                        if (v>=srcSize || v<0) {
                            v=(v+srcSize)%srcSize;
                        }
                        if (pixelAlpha==0) {
                            upper=background;
                        } else {
                            upper=src[(u>>16)+(v>>16)*srcWidth];
                            if (pixelAlpha<255) {
                                upper=blend(pixelAlpha,upper,background);
                            }
                        }
                        u+=duX;
                        v+=dvX;
                    } else {
                        upper=background;
                    }
                    if (start2<=sx && sx<end2) {
                        int pixelAlpha;
                        if (mask!=null) {
                            if (mu2>=maskWidth<<16 || mu2<0) {
                                mu2=(mu2+(maskWidth<<16))%(maskWidth<<16);
                            }
                            if (mv2>=maskSize || mv2<0) {
                                mv2=(mv2+maskSize)%maskSize;
                            }
                            pixelAlpha=mask[(mu2>>16)+(mv2>>16)*maskWidth]&255;
                            if (alpha<256) {
                                pixelAlpha=pixelAlpha*alpha>>8;
                            }
                            mu2+=muX;
                            mv2+=mvX;
                        } else {
                            pixelAlpha=alpha;
                        }
                        if (u2>=srcWidth<<16 || u2<0) {
                            u2=(u2+(srcWidth<<16))%(srcWidth<<16);
                        }
                        if (v2>=srcSize || v2<0) {
                            v2=(v2+srcSize)%srcSize;
                        }
                        int lower;
                        if (pixelAlpha==0) {
                            lower=background;
                        } else {
                            lower=src[(u2>>16)+(v2>>16)*srcWidth];
                            if (pixelAlpha<255) {
                                lower=blend(pixelAlpha,lower,background);
                            }
                        }
                        // The masks 0xfefeff and 0x1fdfdff are applied to each pair of samples
                        // before it is added. After two columns the sum holds four samples, and >>
                        // 2 forms the pixel written.
                        sum+=(upper&0xfefeff)+(lower&0xfefeff)&0x1fdfdff;
                        u2+=duX;
                        v2+=dvX;
                    } else {
                        sum+=(upper&0xfefeff)+(background&0xfefeff)&0x1fdfdff;
                    }
                    // every second sub-pixel writes the average of the four samples
                    if (firstHalf) {
                        firstHalf=false;
                    } else {
                        dst[(sx>>1)+rowOffset]=sum>>2;
                        sum=0;
                        firstHalf=true;
                    }
                }
            }
            row+=1.0;
            rowOffset+=targetRect.width;
        }
    }

    /* X where the left or right edge of the rotated polygon crosses the given row. */
    private double edgeX(int top,int bottom,double y,boolean left) {
        // Rows above or below the polygon get the empty-span values: 2000 for the left edge and 0
        // for the right.
        if (y<polyY[top] || y>polyY[bottom]) {
            return left?2000:0;
        }
        int prev;
        int next=top;
        // From the top corner it walks backwards (+3 mod 4) for the left edge or forwards (+1) for
        // the right edge, until it reaches the edge that spans y, then interpolates along it. For
        // r = 0, the left edge of a row goes from corner 0 to corner 3.
        do {
            prev=next;
            next=(next+(left?3:1))%4;
        } while (y>polyY[next]);
        return polyX[prev]+(y-polyY[prev])/(polyY[next]-polyY[prev])*(polyX[next]-polyX[prev]);
    }

    /**
     * Draws the buffer from m.gb over the element's own bounds. Index -1 draws without a mask; any
     * other index uses layer child index as the mask, with its gr rect.
     */
    public void apply(int index) {
        if (index==-1) {
            applyFast(m.gb(tsr.width*tsr.height),tsr.width,tr(),null,0,null);
        } else {
            applyFast(m.gb(tsr.width*tsr.height),tsr.width,tr(),((bob1)gd(index)).fp[0],getGr(index).width,getGr(index));
        }
    }

    /**
     * Draws without rotation or horizontal scaling: the source advances one column per target
     * pixel. Source rows are scaled by srcRect.height / bounds.height, and the mask is scaled on
     * both axes.
     */
    public void applyFast(int[] src,int srcWidth,Rectangle srcRect,int[] mask,int maskWidth,Rectangle maskRect) {
        int alpha=(int)(2.56*a());
        if (alpha<=0) {
            return;
        }
        Rectangle bounds=tr(true);
        Rectangle local=tr(false);
        Rectangle targetRect=target.gr;
        Rectangle vis=vr();
        // Skips drawing when the unoffset bounds lie entirely outside tsr.
        boolean outside=local.x>=tsr.width|local.x+local.width<0|local.y>=tsr.height|local.y+local.height<0;
        if (outside) {
            return;
        }
        int[] dst=sourcePixels();
        int srcRows=src.length/srcWidth;
        int maskRows=mask==null?0:mask.length/maskWidth;
        for (int y=vis.y;y<vis.y+vis.height;y++) {
            int pos=y*targetRect.width+vis.x;
            int posEnd=pos+vis.width;
            // The row is scaled, then wrapped by the source row count. For example, bounds height
            // 100, srcRect height 50 and y - bounds.y = 30 give row srcRect.y + 15.
            int srcPos=srcRect.x+vis.x-bounds.x+(srcRect.y+(y-bounds.y)*srcRect.height/bounds.height)%srcRows*srcWidth;
            if (mask!=null) {
                // Mask column step in 16.16 per target pixel.
                int step=(maskRect.width<<16)/bounds.width;
                int maskX=(vis.x-bounds.x)*maskRect.width/bounds.width<<16;
                int maskRow=(y-bounds.y)*maskRect.height/bounds.height%maskRows;
                maskRow=maskRow*maskWidth;
                while (pos<posEnd) {
                    int pixelAlpha=mask[(maskX>>16)+maskRow]&255;
                    if (alpha<256) {
                        pixelAlpha=pixelAlpha*alpha>>8;
                    }
                    if (pixelAlpha>=255) {
                        dst[pos]=src[srcPos];
                    } else if (pixelAlpha>0) {
                        dst[pos]=blend(pixelAlpha,src[srcPos],dst[pos]);
                    }
                    maskX+=step;
                    ++pos;
                    ++srcPos;
                }
            } else {
                if (alpha<255) {
                    while (pos<posEnd) {
                        dst[pos]=blend(alpha,src[srcPos],dst[pos]);
                        ++pos;
                        ++srcPos;
                    }
                } else {
                    // Fully opaque rows without a mask are copied in one block.
                    System.arraycopy(src,srcPos,dst,pos,vis.width);
                }
            }
        }
    }

    /**
     * The area to redraw: the bounds grown by one pixel on each side, or the square around the
     * diagonal when rotated. An invisible element returns (-1, -1, 0, 0).
     */
    public Rectangle gr() {
        if (dirtyRect==null) {
            dirtyRect=new Rectangle();
        }
        if (a()<=0.0) {
            dirtyRect.reshape(-1,-1,0,0);
        } else {
            Rectangle rectangle=tr(true);
            if (r==0.0) {
                dirtyRect.reshape(rectangle.x-1,rectangle.y-1,rectangle.width+2,rectangle.height+2);
            } else {
                int size=(int)Math.sqrt(tr[2]*tr[2]+tr[3]*tr[3])+2;
                dirtyRect.reshape(rectangle.x-(size-rectangle.width)/2-1,rectangle.y-(size-rectangle.height)/2-1,size,size);
            }
        }
        return dirtyRect;
    }

    /**
     * Event arguments, in order: target text, time 0, id 0, x = from, y = code, key = to,
     * modifiers = param.
     */
    public void sdi(int from,int code,int to,int param,String text) {
        if (m.l!=null) {
            m.l.handleEvent(new Event(text,0L,0,from,code,to,param));
        }
    }

    /**
     * Each wiring entry whose source code matches gets its own delivery, so duplicate entries
     * deliver more than once.
     */
    public void createEv(bob source,int code) {
        for (int i=0;i<wSP.length;i++) {
            if (code!=wSP[i]) continue;
            sdi(nr,code,wDW[i].nr,wDP[i],null);
            wDW[i].handleEv(source,wDP[i]);
        }
    }

    /**
     * The payload object from m is shared and overwritten before each delivery, so handlers must
     * read the value during handleEv. The same holds for the boolean, text, 2D and color variants.
     */
    public void createNumberEv(double value,int code) {
        for (int i=0;i<wSP.length;i++) {
            if (code!=wSP[i]) continue;
            m.b10.value=value;
            sdi(nr,code,wDW[i].nr,wDP[i],value+"");
            wDW[i].handleEv(m.b10,wDP[i]);
        }
    }

    public void createBooleanEv(boolean value,int code) {
        for (int i=0;i<wSP.length;i++) {
            if (code!=wSP[i]) continue;
            m.b11.value=value;
            sdi(nr,code,wDW[i].nr,wDP[i],value+"");
            wDW[i].handleEv(m.b11,wDP[i]);
        }
    }

    public void createTextEv(String value,int code) {
        for (int i=0;i<wSP.length;i++) {
            if (code!=wSP[i]) continue;
            m.b12.value=value;
            sdi(nr,code,wDW[i].nr,wDP[i],value+"");
            wDW[i].handleEv(m.b12,wDP[i]);
        }
    }

    public void create2DNumberEv(double x,double y,int code) {
        for (int i=0;i<wSP.length;i++) {
            if (code!=wSP[i]) continue;
            m.b13.x=x;
            m.b13.y=y;
            sdi(nr,code,wDW[i].nr,wDP[i],x+","+y);
            wDW[i].handleEv(m.b13,wDP[i]);
        }
    }

    public void createColorEv(int color,int code) {
        for (int i=0;i<wSP.length;i++) {
            if (code!=wSP[i]) continue;
            m.b14.color=color;
            sdi(nr,code,wDW[i].nr,wDP[i],color+"");
            wDW[i].handleEv(m.b14,wDP[i]);
        }
    }

    /**
     * Registers this element at most once for the given kind.
     */
    public void enableSysEv(int kind) {
        if (!m.eventListeners[kind].contains(this)) {
            m.eventListeners[kind].addElement(this);
        }
    }

    /**
     * Nulls the slot instead of removing it, so the vector keeps its size and readers meet a null
     * entry.
     */
    public void disableSysEv(int kind) {
        int index=m.eventListeners[kind].indexOf(this);
        if (index!=-1) {
            m.eventListeners[kind].setElementAt(null,index);
        }
    }

    public void handleSysEv(Event event) {
    }

    /**
     * Copies one contiguous range from the first to the last covered pixel, including the gaps
     * between the rows. For example, rect (5, 2, 10, 3) with width 100 copies 210 values starting
     * at 205.
     */
    public int[] targetPixels() {
        int[] buffer=m.gb(tsr.width*(tsr.height+2));
        Rectangle rectangle=gr().intersection(tsr);
        if (rectangle.width>0 && rectangle.height>0) {
            int offset=rectangle.x+rectangle.y*tsr.width;
            System.arraycopy(sourcePixels(),offset,buffer,offset,rectangle.height*tsr.width-(tsr.width-rectangle.width));
        }
        return buffer;
    }

    /**
     * Calls target.cp before returning either buffer.
     */
    public int[] sourcePixels() {
        target.cp();
        if (b) {
            return target.fp[0];
        }
        return target.bp;
    }

    public void rd(DataInputStream dataInputStream) {
    }

    public bob gd(int index) {
        return _d[index];
    }

    public void ap() {
    }

    /**
     * Runs ap with b false, so drawing goes to target.bp. b is then restored and the area is
     * marked dirty.
     */
    public void stamp() {
        b=false;
        ap();
        b=true;
        addDirtToScene();
    }

    /**
     * Handles wired codes and ignores any other code. 29004 sets the position and 29006 the size
     * (at least 1). For 29006 the position arithmetic leaves tr[0] and tr[1] as they were in both
     * anchor modes, so the corner stays put. 29013 sets opacity. 29014/29015 call moveLayer until
     * it returns false, while 29016/29017 call it once. 30001 stamps, 30002 activates and 30003
     * deactivates.
     */
    public void handleEv(bob source,int code) {
        switch (code) {
            case 29004: {
                addDirtToScene();
                setPosition(((bob13)source).x,((bob13)source).y);
                break;
            }
            case 29006: {
                addDirtToScene();
                tr[2]=Math.max(1.0,((bob13)source).x);
                tr[3]=Math.max(1.0,((bob13)source).y);
                setPosition(tr[0]+(_a==0.0?tr[2]/2.0:0.0),tr[1]+(_a==0.0?tr[3]/2.0:0.0));
                break;
            }
            case 29013: {
                double value=((bob10)source).value;
                // At zero opacity the element stops drawing, so the area it covered is marked
                // dirty first.
                if (value==0.0) {
                    addDirtToScene();
                }
                opacity=value;
                makeDirty();
                break;
            }
            case 29014: 
            case 29015: {
                while (target.moveLayer(this,code==29014)) {
                }
                break;
            }
            case 29016: 
            case 29017: {
                target.moveLayer(this,code==29016);
                break;
            }
            case 30001: {
                stamp();
                break;
            }
            case 30002: {
                ac=true;
                makeDirty();
                break;
            }
            case 30003: {
                addDirtToScene();
                ac=false;
                break;
            }
        }
    }

    /**
     * Centre mode example: at size 20x10, setPosition(50, 50) stores tr[0] = 40 and tr[1] = 45.
     */
    private void setPosition(double x,double y) {
        // without an anchor the position is the centre
        if (_a==0.0) {
            x-=tr[2]/2.0;
            y-=tr[3]/2.0;
        }
        tr[0]=x;
        tr[1]=y;
        makeDirty();
    }

    /**
     * Adds up the positions of the virtualTarget chain until it reaches target. For example, a
     * parent at 10 inside a grandparent at 5 gives 15.
     */
    public final double off(int axis) {
        if (target==virtualTarget) {
            return 0.0;
        }
        return virtualTarget.tr[axis]+virtualTarget.off(axis);
    }

    /**
     * Scales own opacity by the virtualTarget's opacity alone. For example, 50 inside 80 gives 40.
     */
    protected double a() {
        if (target==virtualTarget) {
            return opacity;
        }
        return virtualTarget.opacity*opacity/100.0;
    }

    public void i() {
    }

    /**
     * XORs each char with one of five constants chosen by index mod 5, so applying it twice
     * restores the input.
     */
    private static String unscramble(String string) {
        char[] chars=string.toCharArray();
        int length=chars.length;
        for (int i=0;i<length;++i) {
            char c;
            chars[i]=(char)(chars[i]^((c=(char)(i%5))==0?5:(c==1?122:(c==2?68:(c==3?17:81)))));
        }
        return new String(chars);
    }
}
