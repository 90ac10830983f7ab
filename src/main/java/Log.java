/*
 * Appends messages to a file in the user's home directory and to an in-memory string, but only
 * while logging is switched on through setActive. Every public method is static and synchronized
 * on the class, so one lock guards the lazily opened writer and the accumulated text. Exceptions
 * are turned into a delimited block of text and logged the same way.
 */
import java.io.File;
import java.io.FileWriter;

public class Log
{
  public static synchronized void setActive(boolean flag){ active = flag; }
  public static synchronized boolean getActive(){ return active; }
  
  private static FileWriter logFile = null;
  
  public static synchronized void Log(String msg)
  {
    if(!active)
      return;
    try
    {
      // The writer is opened on the first active call and reused afterwards; FileWriter on a File
      // truncates, so each run starts a fresh file.
      if(logFile == null)
        logFile = new FileWriter(new File(OperatingSystem.UserHome + "/" + "AuthenticationApplet.log"));
      logFile.write(msg + OperatingSystem.EOL);
      logFile.flush();
      // getLog returns this copy, which is never trimmed.
      log += msg + OperatingSystem.EOL;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public static synchronized void Log(Throwable throwable)
  {
    Log(new StringBuffer("EXCEPTION: ------------------------------").append(OperatingSystem.EOL)
      .append(        getCustomStackTrace(throwable)                  ).append(OperatingSystem.EOL)
      .append(        "--------------------------------------------------").append(OperatingSystem.EOL)
      .toString());
  }
  
  private static String getCustomStackTrace(Throwable aThrowable)
  {
    String result = "";
    result += aThrowable.toString() + OperatingSystem.EOL;
    StackTraceElement element[] = aThrowable.getStackTrace();
    for(int i = 0; i < element.length; i++)
    {
      result += element[i]; 
      result += OperatingSystem.EOL;
    }
    return result;
  }
  
  public static synchronized String getLog()
  {
    return log;
  }
  
  private static String log = "";  
  private static boolean active = false; 
}
