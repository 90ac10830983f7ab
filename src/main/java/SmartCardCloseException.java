/**
 * Failure while closing a card; both constructors set one fixed message and discard msg.
 */
public class SmartCardCloseException extends SmartCardException
{
  public SmartCardCloseException() 
  {super("Unable to close smartcard!");}
  
  public SmartCardCloseException(String msg)
  {super("Unable to close smartcard!");}
}
