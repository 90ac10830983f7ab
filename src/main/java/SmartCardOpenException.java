/**
 * Signals that opening the card session failed.
 */
public class SmartCardOpenException extends SmartCardException
{
  public SmartCardOpenException() 
  {super("Unable to open smartcard!");}
  
  public SmartCardOpenException(String msg)
  {super("Unable to open smartcard!");}
}
