/*
 * Checks drawing and events without the frame thread, by calling renderPrep on the stage and
 * reading its pixels directly. Each case builds a fresh player over an empty temporary directory.
 * Elements are added in draw order, so later ones cover earlier ones.
 */
import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Event;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.Test;

public class bobTest {
    WFPlayer player;

    /**
     * Reads the stage pixel at (x,y) from its row-major buffer, dropping the top byte.
     */
    int at(int x,int y) {
        return player.stage.fp[0][y*player.stage.gr.width+x]&0xffffff;
    }

    @Test
    public void decodesImagesReadThroughTheResources() throws Exception {
        player=scene.player(4,4);
        File dir=new File(player.m.rm.base.toURI());
        BufferedImage image=new BufferedImage(3,2,BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0,0,0x80ff0000);
        image.setRGB(1,0,0xff00ff00);
        ImageIO.write(image,"png",new File(dir,"half.png"));
        image=new BufferedImage(3,2,BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0,0,3,2);
        for (String format:new String[]{"png","gif","jpg"}) {
            ImageIO.write(image,format,new File(dir,"white."+format));
        }
        scene element=new scene(player,player.stage,0,0,1,1,0);
        int[][] half=element.gid("half.png",true);
        assertArrayEquals(new int[]{3,2},half[0]);
        assertEquals(0x80ff0000,half[1][0]);
        assertEquals(0xff00ff00,half[1][1]);
        // Row 2 holds each pixel's alpha: 128 for the half-clear red, 255 for the green, and 0 for
        // the four unset pixels.
        assertArrayEquals(new int[]{128,255,0,0,0,0},half[2]);
        for (String name:new String[]{"white.png","white.gif","white.jpg"}) {
            int[][] white=element.gid(name,true);
            assertArrayEquals(name,new int[]{3,2},white[0]);
            // Only the high nibbles are checked because JPEG is lossy; pixel 5 is the last pixel
            // of the 3×2 image.
            assertTrue(name,(white[1][5]&0xf0f0f0)==0xf0f0f0);
            assertNull(name,white[2]);
        }
        assertNull(element.gid("none.png",true));
        new File(dir,"half.png").delete();
        // The file is gone, yet the bytes still come back from the resource cache, which is keyed
        // by name.
        assertNotNull("a resource once read is kept",element.gid("half.png",false));
    }

    @Test
    public void drawsPlacedScaledRotatedMaskedAndSmooth() throws Exception {
        player=scene.player(8,8);
        // A 2×2 source is stretched over a 4×4 box at (2,2), so each source pixel covers a 2×2
        // block. Here (2,3) is top-left, (5,2) top-right and (5,5) bottom-right.
        scene element=new scene(player,player.stage,2,2,4,4,0);
        element.pixels=new int[]{0x110000,0x220000,0x330000,0x440000};
        element.width=2;
        player.stage.renderPrep();
        assertEquals(0,at(1,2));
        assertEquals(0x110000,at(2,3));
        assertEquals(0x220000,at(5,2));
        assertEquals(0x440000,at(5,5));
        assertEquals(0,at(6,6));
        element.r=90;
        player.stage.renderPrep();
        // With r at 90, the corners read as a clockwise quarter turn. Bottom-left 0x330000 moves
        // to top-left, top-left 0x110000 to top-right, and top-right 0x220000 to bottom-right.
        assertEquals(0x330000,at(2,2));
        assertEquals(0x110000,at(5,3));
        assertEquals(0x220000,at(5,5));
        element.r=0;
        element.opacity=50;
        element.mask=new int[]{255,0,128,255};
        player.stage.renderPrep();
        // Opacity 50 with mask 255 halves 0x11 (17) to 8, and mask 0 leaves the background. Mask
        // 128 on 0x33 (51) gives 51×128/255×0.5, about 12.8, which reads 0x0c.
        assertEquals(0x080000,at(2,2));
        assertEquals(0,at(5,2));
        assertEquals(0x0c0000,at(2,5));
        element.opacity=100;
        element.mask=null;
        element.smooth=true;
        element.tr[0]=2.5;
        player.stage.renderPrep();
        // A half-pixel shift with smoothing gives edge columns 2 and 6 about half of 0x11 and 0x22
        // (8 and 17). Column 4 mixes 0x11 and 0x22 to 0x19.
        assertEquals(0x080000,at(2,2));
        assertEquals(0x100000,at(3,2));
        assertEquals(0x190000,at(4,2));
        assertEquals(0x110000,at(6,2));
    }

    @Test
    public void copiesWhatLiesUnderAnElementAndDrawsItBack() throws Exception {
        player=scene.player(8,8);
        scene under=new scene(player,player.stage,0,0,8,8,0x00ff00);
        scene copy=new scene(player,player.stage,2,2,2,2,0xff0000);
        // A 2×2 child layer whose own element paints its left column 0x0000ff and leaves its right
        // column 0; the copy uses these values as its mask.
        bob1 mask=new bob1();
        mask.gr=new Rectangle(0,0,2,2);
        mask._d=new bob[0];
        new scene(player,mask,0,0,1,2,0x0000ff);
        copy._d=new bob[]{mask};
        assertSame(bob.nullRect,copy.getGr(0));
        player.stage.renderPrep();
        assertSame(mask.gr,copy.getGr(0));
        // Rendering the stage also rendered the child layer: its pixels read 0xff in the left
        // column and 0 in the right.
        assertArrayEquals(new int[]{0xff,0,0xff,0},copy.pixels(0));
        // Red shows only where the mask is set, and the delta of 2 allows for rounding. (3,3)
        // keeps the green beneath.
        assertEquals(0xff,at(2,3)>>16,2);
        assertEquals(0x00ff00,at(3,3));
        copy.pixels=new int[]{0xffffff,0xffffff,0xffffff,0xffffff};
        copy.mask=copy.pixels;
        // After targetPixels, drawing white and then calling apply(-1) leaves the colours that
        // were there before: red at (2,3) and green at (3,3).
        copy.targetPixels();
        copy.ap();
        copy.apply(-1);
        assertEquals(0xff,at(2,3)>>16,2);
        assertEquals(0x00ff00,at(3,3));
        Arrays.fill(under.pixels,0x0000ff);
        under.ap();
        // With the stage under it repainted blue, apply(0) puts the old red back only in the left
        // column, where the child layer is set; blue stays at (3,3).
        copy.apply(0);
        assertEquals(0xff,at(2,3)>>16,2);
        assertEquals(0x0000ff,at(3,3));
        assertEquals(0x0000ff,at(1,3));
    }

    @Test
    public void redrawsShownElementsInOrderOnlyWhenSomethingChanged() throws Exception {
        player=scene.player(6,6);
        player.stage.bc=0x000080;
        scene back=new scene(player,player.stage,0,0,4,4,0xff0000);
        scene front=new scene(player,player.stage,2,2,4,4,0x00ff00);
        back.alwaysDirty=front.alwaysDirty=false;
        player.stage.renderPrep();
        assertTrue(player.stage._m);
        assertEquals(0xff0000,at(1,1));
        assertEquals(0x00ff00,at(3,3));
        assertEquals(0x000080,at(5,0));
        player.stage.renderPrep();
        // With no change and no dirt, _m stays false, so the player would push no new image.
        assertFalse("nothing changed",player.stage._m);
        front.handleEv(front,30003);
        player.stage.renderPrep();
        assertTrue(player.stage._m);
        assertEquals(0xff0000,at(3,3));
        assertEquals(0x000080,at(5,5));
        front.handleEv(front,30002);
        player.stage.renderPrep();
        assertEquals(0x00ff00,at(3,3));
        front.handleEv(front,29015);
        player.stage.renderPrep();
        // 29015 moves front to the start of the order, so back now draws over it at (3,3).
        assertEquals(0xff0000,at(3,3));
    }

    @Test
    public void keepsStampsInItsBackground() throws Exception {
        player=scene.player(6,6);
        scene stamper=new scene(player,player.stage,0,0,2,2,0xffffff);
        player.stage.renderPrep();
        // After 30001, the element stays in the layer's pixels even once 30003 hides it; (2,2) was
        // never covered.
        stamper.handleEv(stamper,30001);
        stamper.handleEv(stamper,30003);
        player.stage.renderPrep();
        assertEquals(0xffffff,at(1,1));
        assertEquals(0,at(2,2));
    }

    @Test
    public void mouseOnARotatedElementReachesItsWires() throws Exception {
        player=scene.player(20,20);
        // Rotated by 90, the 10×4 box centred at (10,7) covers x 8 to 12 and y 2 to 12. So (10,11)
        // hits it, while (6,6), inside the unrotated box, misses.
        scene button=new scene(player,player.stage,5,5,10,4,0);
        button.r=90;
        scene receiver=new scene(player,player.stage,0,0,1,1,0);
        for (int code=29101;code<=29106;code++) {
            button.wire(code,receiver,code);
        }
        int[][] moves={{Event.MOUSE_MOVE,6,6},{Event.MOUSE_MOVE,10,11},{Event.MOUSE_DOWN,10,11},{Event.MOUSE_DRAG,19,19},{Event.MOUSE_UP,19,19},{Event.MOUSE_MOVE,19,19}};
        for (int[] move:moves) {
            player.handleEvent(new Event(player,0L,move[0],move[1],move[2],0,0));
        }
        // Each wire forwards its code unchanged, so the receiver logs the button's codes in order,
        // each with the pointer position. The release still reports at (19,19), outside the
        // button.
        assertEquals(Arrays.asList("29103 10.0,11.0","29101 10.0,11.0","29105 10.0,11.0","29102 19.0,19.0","29106 19.0,19.0","29104 19.0,19.0"),receiver.got);
    }

    @Test
    public void wiredEventsReachTheReceiverAndTheListener() throws Exception {
        player=scene.player(4,4);
        scene source=new scene(player,player.stage,0,0,1,1,0);
        scene receiver=new scene(player,player.stage,0,0,4,4,0);
        source.nr=1;
        receiver.nr=2;
        source.wire(7,receiver,29013);
        source.wire(8,receiver,29004);
        source.wire(9,receiver,1);
        Vector told=new Vector();
        player.m.l=new Canvas() {
            public boolean handleEvent(Event event) {
                told.addElement(event.x+" "+event.y+" "+event.key+" "+event.modifiers+" "+event.target);
                return true;
            }
        };
        source.createNumberEv(40,7);
        source.create2DNumberEv(12,34.5,8);
        source.createBooleanEv(true,9);
        source.createTextEv("hi",9);
        source.createColorEv(255,9);
        source.createEv(source,9);
        source.createNumberEv(1,99);
        // Each told line reads source nr, wire code, receiver nr, action and value. Code 99 has no
        // wire, so nothing is told or received for it.
        assertEquals(Arrays.asList("1 7 2 29013 40.0","1 8 2 29004 12.0,34.5","1 9 2 1 true","1 9 2 1 hi","1 9 2 1 255","1 9 2 1 null"),told);
        assertEquals(Arrays.asList("29013 bob10","29004 12.0,34.5","1 bob11","1 bob12","1 bob14","1 scene"),receiver.got);
        assertEquals(40,receiver.opacity,0);
        assertArrayEquals(new double[]{10,32.5,4,4},receiver.tr,0);
    }

    @Test
    public void actionsMoveResizeFadeReorderAndShow() throws Exception {
        player=scene.player(40,40);
        scene first=new scene(player,player.stage,0,0,4,4,0);
        scene second=new scene(player,player.stage,0,0,4,4,0);
        scene third=new scene(player,player.stage,0,0,4,4,0);
        player.m.b13.x=6;
        player.m.b13.y=8;
        // 29006 takes the size 6×8 from the first point, then 29004 centres the element on
        // (10,20): 10−3 and 20−4.
        first.handleEv(player.m.b13,29006);
        player.m.b13.x=10;
        player.m.b13.y=20;
        first.handleEv(player.m.b13,29004);
        assertArrayEquals(new double[]{7,16,6,8},first.tr,0);
        player.m.b10.value=30;
        first.handleEv(player.m.b10,29013);
        assertEquals(30,first.opacity,0);
        // Starting from first, second, third: 29014 moves first to the end, 29017 one step toward
        // the start, 29015 to the start, and 29016 one step toward the end.
        first.handleEv(first,29014);
        assertArrayEquals(new bob[]{second,third,first},player.stage._d);
        first.handleEv(first,29017);
        assertArrayEquals(new bob[]{second,first,third},player.stage._d);
        first.handleEv(first,29015);
        assertArrayEquals(new bob[]{first,second,third},player.stage._d);
        first.handleEv(first,29016);
        assertArrayEquals(new bob[]{second,first,third},player.stage._d);
        first.handleEv(first,30003);
        assertFalse(first.ac);
        first.handleEv(first,30002);
        assertTrue(first.ac);
    }

    @Test
    public void aGroupPlacesFadesAndClipsItsElements() throws Exception {
        player=scene.player(10,6);
        bob1 group=new bob1();
        group.tr=new double[]{3,0,5,6};
        group.opacity=50;
        group.target=group.virtualTarget=player.stage;
        group.tsr=player.stage.gr;
        scene element=new scene(player,player.stage,-1,1,4,4,0xff0000);
        // The element is drawn into the stage but placed by the group: x −1 plus the group's 3
        // gives columns 2 to 5, and it covers rows 1 to 4.
        element.virtualTarget=group;
        player.stage.renderPrep();
        // Column 2 falls left of the group's x of 3 and stays clear. Inside, 0xff red at opacity
        // 50 reads 0x7f.
        assertEquals(0,at(2,2));
        assertEquals(0x7f0000,at(3,2));
        assertEquals(0x7f0000,at(5,4));
        assertEquals(0,at(6,2));
        assertEquals(0,at(5,5));
    }
}
