/**
 * Failure of a card crypt operation; the message is fixed, so any msg passed in is dropped.
 */
public class SmartCardCryptException extends SmartCardException
{
  public SmartCardCryptException() 
  {super("Unable to complete crypt operation with smartcard!");}
  
  public SmartCardCryptException(String msg)
  {super("Unable to complete crypt operation with smartcard!");}
}
