/*
    AppletHost : アプレットホスト（ブラウザのJavaプラグイン）の代役
    This stands in for the applet host (a browser's Java plug-in), which Java 17 no longer has:
    it hands Fsurf its isurfType parameter, calls init(), shows the applet and calls start().
    java -cp target/classes examples/AppletHost.java [isurfType]
*/
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

public class AppletHost
{
    @SuppressWarnings("removal")
    public static void main( String[] args )
    {
        // With no argument the host runs isurfType "0".
        String isurfType = (args.length > 0) ? args[0] : "0";
        Fsurf applet = new Fsurf();
        // The stub is set before init() so getParameter already answers during init().
        applet.setStub(new AppletStub(){
            public boolean isActive(){ return true; }
            public URL getDocumentBase(){ return null; }
            public URL getCodeBase(){ return null; }
            // Only "isurfType" has a value; every other parameter name gets null.
            public String getParameter(String name){ return name.equals("isurfType") ? isurfType : null; }
            public AppletContext getAppletContext(){ return null; }
            public void appletResize(int width, int height){ }
        });
        applet.init();

        JFrame fr = new JFrame("Fsurf (applet)");
        fr.getContentPane().add(applet);
        fr.setSize(780, 650);
        fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        fr.setVisible(true);
        // start() comes last, after the frame is visible, matching the order a plug-in used.
        applet.start();
    }
}
