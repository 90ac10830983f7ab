/**
 * What Log and SmartCardHandler need to know of the system they run on.
 */
public class OperatingSystem
{
  public static final String UserHome = System.getProperty("user.home");
  public static final String EOL = System.lineSeparator();
  
  /**
   * File ending of a native library on this system.
   */
  public static String getLibraryDefaultExtention()
  {
    String name = System.getProperty("os.name").toLowerCase();
    if(name.startsWith("windows"))
      return ".dll";
    if(name.startsWith("mac"))
      return ".dylib";
    return ".so";
  }
  
  public static String getUserTempDir()
  {
    return System.getProperty("java.io.tmpdir");
  }
}
