/**
 * Failure to read the certificate; both constructors set the same fixed message and ignore msg.
 */
public class SmartCardCertException extends SmartCardException
{
  public SmartCardCertException() 
  {super("Unable to get certificate from smartcard!");}
  
  public SmartCardCertException(String msg)
 {super("Unable to get certificate from smartcard!");}
}
