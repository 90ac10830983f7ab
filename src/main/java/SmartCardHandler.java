/*
 * Bridges Java to a native card library. Constructing a handler copies the library from a
 * classpath resource into a temp file and loads it, and a static flag limits loading to once per
 * class. openCard wraps the native int handle in a private SmartCard whose crypt, certificate and
 * close calls go back to this handler's native methods. A card is released through closeCard or
 * its own finalizer, and finalizing the handler deletes the temp file; every step is written to
 * Log.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public  class SmartCardHandler
{
  public SmartCardHandler() throws Exception
  {
    try
    {
      Log.Log("SmartCardHandler::SmartCardHandler()...");
      initNativeLib();
    } 
    catch(Throwable e) 
    {
      Log.Log(e);
      // Any throwable, including a missing resource or a failed System.load, is logged and
      // replaced by a plain Exception, so callers do not get the original cause.
      throw new Exception("Errore di inzializzazione della libreria per la lettura delle smartcard!");
    }
  }
  
  protected void finalize() 
  {
    try 
    { 
      Log.Log("SmartCardHandler::finalize()...");
      freeLibrary();
      super.finalize(); 
    } 
    catch(Throwable e) 
    { Log.Log(e); }
  }  
  
  public SmartCard openCard() throws SmartCardException
  {
    try 
    { 
      Log.Log("SmartCardHandler::openCard()...");
      // The wrapper starts out connected with the handle returned by the native open.
      return new SmartCard2(nativeOpenCard()); 
    } 
    catch(SmartCardException e) 
    { 
      Log.Log(e);
      throw e; 
    }   
  } 
  
  public void closeCard(SmartCard c) throws SmartCardException
  {
    try 
    { 
      // A null card is accepted and does nothing.
      if(c != null)
      {
        Log.Log("SmartCardHandler::close()...");
        c.close(); 
      }
    } 
    catch(SmartCardException e) 
    { 
      Log.Log(e);
      throw e; 
    }
  }
  
  protected native int nativeOpenCard() throws SmartCardException;
  protected native int nativeCloseCard(int handle) throws SmartCardException;
  protected native String nativeCryptSessionID(int handle, String sessionID, String pincode) throws SmartCardException;
  protected native String nativeGetCertificateData(int handle) throws SmartCardException;
  
  private class SmartCard2 extends SmartCard
  {
    protected SmartCard2(int handle)
    {
      m_handle = handle;
      m_isConnected = true; 
      Log.Log("SmartCard.SmartCard(" + handle + ")");
    }
    
    public boolean isConnected()
    {
      return m_isConnected;
    }
    
    protected void finalize() throws Throwable 
    { 
      try
      {      
        Log.Log("SmartCard2::finalize()...");
        // Releases the native handle if the card was not closed explicitly; errors are only
        // logged, so super.finalize still runs.
        close();
        Log.Log("~SmartCard2::finalize()...");
      }
      catch(Throwable e)
      {
        Log.Log(e);
      }
      super.finalize(); 
    }
    
    public String crypt(String sessionID, String pincode) throws SmartCardException
    {
      // the pin is never written to the log
      Log.Log("SmartCard2::crypt(" + sessionID +","+ "****" + ")...");
      return  SmartCardHandler.this.nativeCryptSessionID(m_handle, sessionID, pincode);
    }
    
    public String getCertificate() throws SmartCardException
    {
      Log.Log("SmartCard2::getCertificate()...");
      return SmartCardHandler.this.nativeGetCertificateData(m_handle);
    }
    
    protected void close() throws SmartCardException
    {
      // The flag makes close repeatable: a second call skips the native close and only resets the
      // fields again.
      if(m_isConnected)
      {
        Log.Log("SmartCard2::close()...");
        SmartCardHandler.this.nativeCloseCard(m_handle); 
      }
      m_handle = 0;
      m_isConnected = false;
    }
    
    protected int m_handle;
    protected boolean m_isConnected;
  }
  
  //dll handler
  static String SmartCardDLL = "AuthenticationAppletDll";
  private static boolean libraryLoaded = false;
      
  public void initNativeLib() throws Throwable
  {
    // The flag is static and is set only after a successful load, so later handlers skip
    // extraction, and a failed attempt is retried by the next constructor.
    if(libraryLoaded)
      return;
    Log.Log("Loading native lib...");
      
    loadLibrary(SmartCardDLL);
    
    Log.Log("Loading native lib done!!!");
    libraryLoaded = true;  
  }
  
  private void loadLibrary(String libname) throws Throwable
  {
    Log.Log("1");
    String ext = OperatingSystem.getLibraryDefaultExtention();
    Log.Log("2");
    // The leading slash makes getResource search from the classpath root, for example
    // /AuthenticationAppletDll followed by the extension from OperatingSystem.
    String resourceName = "/" + libname + ext;
    Log.Log("3");
    InputStream inputStream = SmartCardHandler.class.getResource(resourceName).openStream();   
    String tempfilename  = libname + ext;
      
    Log.Log("4 " + tempfilename + " ");
      
    // The temp file always gets a .so suffix, whatever ext is. Its unique name is kept in the
    // static field so that freeLibrary can delete it later.
    temporaryDLL = File.createTempFile(libname, ".so", new File(OperatingSystem.getUserTempDir()));
    Log.Log("Temp dll file = " + temporaryDLL.getPath());   
    FileOutputStream outputStream = new FileOutputStream(temporaryDLL);
    Log.Log("6");
    byte [] array = new byte[8192];
    try
    {
      // Copies in 8192-byte chunks until read returns no more bytes; the input is closed even if a
      // write fails.
      for (int read = 0; (read = inputStream.read(array)) > 0; outputStream.write(array, 0, read));
    }
    finally
    {
      inputStream.close();
    }
    Log.Log("7");
    outputStream.flush();
    outputStream.close();
    Log.Log("8");
        
    Log.Log("9");
    tryLoadLibrary(temporaryDLL.getPath());
    dllloaded = true;
  }
  
  protected void tryLoadLibrary(String path) throws Throwable
  {
    Throwable lastException = null;
    // Up to five attempts, each preceded by a 500 ms pause, so a load that keeps failing takes
    // about 2.5 s before the last error is rethrown.
    for(int i=0;i<5;i++)
    {
      try
      {
        Thread.sleep(500);
        System.load(path);
          return;
      }
      catch(Throwable ex)
      {
        lastException = ex;
      }
    }
    throw lastException;
  }
  
  static File temporaryDLL = null;
  boolean dllloaded = false;
  
  public void freeLibrary()
  {
    try
    {
      // Only the delete is conditional; the success message is logged even when no file was
      // extracted.
      if(temporaryDLL != null)
        temporaryDLL.delete();
        Log.Log("Dll cancellata!");
      }
      catch(Throwable e)
      {
        Log.Log("Errore durante cancellazione Dll!");
        Log.Log(e);
      }
    }
  }
