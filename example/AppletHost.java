/*
 * Loads an applet from a web page and runs it outside a browser, serving as its stub, its context
 * and its page window in one object. readPage parses the page's applet and param tags into code,
 * width, height and params. start then creates the applet, sets this host as its stub, sizes it
 * and runs init and start inside a frame. main chains these two steps and then reads standard
 * input, calling the applet's public methods by name, one line at a time. showDocument and eval
 * only print what they receive, and subclasses can override them to capture it.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import netscape.javascript.JSObject;

/**
 * Example host of the applets: it does the part of the browser's Java plug-in and no more. It reads
 * the page's <applet> and <param> tags, shows the applet in a window, is its AppletStub, its
 * AppletContext and the page's window (JSObject), and makes the calls of the page's JavaScript,
 * one a line of standard input, e.g. "jsUseCard 12345678".
 * Usage: java AppletHost <page.html or URL>
 */
public class AppletHost extends JSObject implements AppletStub, AppletContext {
	// --------------------------------------------------
	//   PAGE
	// --------------------------------------------------
	final URL page;
	/**
	 * Holds every param tag on the page, keyed by its name; getParameter reads from here and tests
	 * fill it directly.
	 */
	final Map<String, String> params = new HashMap<String, String>();
	String code;
	int width, height;
	Applet applet;
	/**
	 * Stores only the page URL; nothing is read until readPage is called.
	 */
	public AppletHost(URL page) {
		this.page = page;
	}
	protected void readPage() throws Exception {
		// The third argument of parse makes the parser ignore any charset the page declares, so
		// the UTF-8 reader decides the decoding.
		try(Reader reader = new InputStreamReader(page.openStream(), "UTF-8")) {
			new ParserDelegator().parse(reader, new HTMLEditorKit.ParserCallback() {
				public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
					if(tag != HTML.Tag.APPLET) return;
					// A trailing ".class" is dropped so the name works with Class.forName;
					// "AuthenticationAppletPost.class" becomes "AuthenticationAppletPost". If the
					// page has several applet tags, the last one overwrites the earlier ones.
					code = ((String)a.getAttribute(HTML.Attribute.CODE)).replaceAll("\\.class$", "");
					width = Integer.parseInt((String)a.getAttribute(HTML.Attribute.WIDTH));
					height = Integer.parseInt((String)a.getAttribute(HTML.Attribute.HEIGHT));
				}
				// A param is an empty tag, so it reaches handleSimpleTag and not handleStartTag.
				public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
					if(tag == HTML.Tag.PARAM)
						params.put((String)a.getAttribute(HTML.Attribute.NAME), (String)a.getAttribute(HTML.Attribute.VALUE));
				}
			}, true);
		}
	}
	
	
	// --------------------------------------------------
	//   START (come il plug-in)
	// --------------------------------------------------
	public Applet start(String code, int width, int height) throws Exception {
		// The applet class is looked up by its plain name and needs a public no-argument
		// constructor.
		applet = (Applet)Class.forName(code).getConstructor().newInstance();
		// The stub is set before init, so getParameter and getAppletContext already answer during
		// init.
		applet.setStub(this);
		// Both sizes are set so the frame's pack keeps the size from the tag.
		applet.setPreferredSize(new Dimension(width, height));
		applet.setSize(width, height);
		JFrame frame = new JFrame(code);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		// init and start run before the frame is shown.
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
		return applet;
	}
	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		// An argument naming an existing file becomes a file URL; any other argument is parsed as
		// a URL.
		AppletHost host = new AppletHost(file.exists() ? file.toURI().toURL() : new URL(args[0]));
		host.readPage();
		Applet applet = host.start(host.code, host.width, host.height);
		// the page's JavaScript: one call a line
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null; ) {
			// "jsUseCard 12345678" gives the name jsUseCard and one argument. An empty line gives
			// [""], which matches no method.
			String[] call = line.trim().split("\\s+");
			// Every public method with this name and argument count is invoked with the words as
			// String arguments, and each result is printed as "name: result".
			for(Method m : applet.getClass().getMethods())
				if(m.getName().equals(call[0]) && m.getParameterCount() == call.length - 1)
					System.out.println(call[0] + ": " + m.invoke(applet, (Object[])Arrays.copyOfRange(call, 1, call.length)));
		}
	}
	
	
	// --------------------------------------------------
	//   APPLET-STUB
	// --------------------------------------------------
	public boolean isActive()                      {return applet != null;}
	/**
	 * Document base and code base are both the page URL.
	 */
	public URL getDocumentBase()                   {return page;}
	public URL getCodeBase()                       {return page;}
	public String getParameter(String name)        {return params.get(name);}
	public AppletContext getAppletContext()        {return this;}
	/**
	 * Resize requests are ignored, so the frame keeps the size from the tag.
	 */
	public void appletResize(int width, int height) {}
	
	
	// --------------------------------------------------
	//   APPLET-CONTEXT
	// --------------------------------------------------
	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}
	/**
	 * Delegating to the one-argument form lets a subclass that overrides only showDocument(URL)
	 * also capture calls that carry a target.
	 */
	public void showDocument(URL url, String target)   {showDocument(url);}
	public AudioClip getAudioClip(URL url)            {return null;}
	public Image getImage(URL url)                    {return null;}
	public Applet getApplet(String name)              {return null;}
	/**
	 * Lists only the single applet this host started.
	 */
	public Enumeration<Applet> getApplets()           {return Collections.enumeration(Arrays.asList(applet));}
	public void showStatus(String status)             {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key)          {return null;}
	public Iterator<String> getStreamKeys()           {return Collections.emptyIterator();}
	
	
	// --------------------------------------------------
	//   WINDOW (JSObject)
	// --------------------------------------------------
	public Object eval(String script) {
		// Prints the script and returns null, so the applet gets no value back from the page.
		System.out.println("eval: " + script);
		return null;
	}
}
