/**
 * Signals that no smartcard was found.
 */
public class SmartCardNotFoundException extends SmartCardException
{
  public SmartCardNotFoundException() 
  {super("Unable to find a smartcard!");}
  
  public SmartCardNotFoundException(String msg)
  {super("Unable to find a smartcard!");}
}
