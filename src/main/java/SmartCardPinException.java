/**
 * Signals that the card rejected the PIN.
 */
public class SmartCardPinException extends SmartCardException
{
  public SmartCardPinException() 
  {super("Invalid Pin!");}
  
  public SmartCardPinException(String msg)
  {super("Invalid Pin!");}
}
