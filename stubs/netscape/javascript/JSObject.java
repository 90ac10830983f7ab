package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the JSObject of the browser's Java plug-in, the applet's host: the window of the
 * page that holds the applet. The host hands it in as the applet's AppletContext.
 */
public abstract class JSObject
{
  public static JSObject getWindow(Applet applet)
  {
    return (JSObject) applet.getAppletContext();
  }
  
  public abstract Object eval(String script);
}
