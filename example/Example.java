/*
 * Builds a two-picture scene on a player stage and shows it in an AWT window. Each picture loads
 * its image through the player's resources, the first is wired to the second, and only the second
 * listens for FRAME events. Every field is set before start() launches the frame thread.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;

/* A scene in a player window: pressing the mouse on the first picture hides the second, which turns on each frame. */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length<3) {
            System.err.println("usage: java -cp target/classes example/Example.java DIR FIRST SECOND");
            System.exit(2);
        }
        WFPlayer player=new WFPlayer(new File(args[0]).toURI().toURL(),400,300);
        // bc fills the stage background only when the stage's pixels are first allocated, so it
        // must be set before the first frame.
        player.stage.bc=0x336699;
        picture first=new picture(player,args[1],40,60);
        picture second=new picture(player,args[2],220,60);
        // The three wire arrays pair by index: code wSP[i] goes to wDW[i] as action wDP[i]. In the
        // tests, 29105 arrives on a press and 29106 on the release, while 30003 hides an element
        // and 30002 shows it.
        first.wSP=new short[]{29105,29106};
        first.wDW=new bob[]{second,second};
        first.wDP=new short[]{30003,30002};
        second.enableSysEv(bob.FRAME);
        // Later entries draw over earlier ones and receive mouse events first.
        player.stage._d=new bob[]{first,second};
        Frame frame=new Frame("bob") {
            public boolean handleEvent(Event event) {
                if (event.id==Event.WINDOW_DESTROY) {
                    System.exit(0);
                }
                return super.handleEvent(event);
            }
        };
        frame.add(player);
        frame.pack();
        frame.setVisible(true);
        player.start();
    }
}

class picture extends bob {
    int[][] image;

    picture(WFPlayer player,String name,int x,int y) {
        a=player;
        m=player.m;
        target=virtualTarget=player.stage;
        tsr=target.gr;
        _d=new bob[0];
        wSP=new short[0];
        ac=true;
        opacity=100;
        image=gid(name,true);
        if (image==null) {
            System.err.println("no picture in "+name);
            System.exit(1);
        }
        tr=new double[]{x,y,image[0][0],image[0][1]};
    }

    public void ap() {
        Rectangle rectangle=new Rectangle(0,0,image[0][0],image[0][1]);
        apply(image[1],image[0][0],rectangle,image[2],image[0][0],image[2]==null?null:rectangle,true);
    }

    public void handleSysEv(Event event) {
        r+=5;
    }
}
