/**
 * Base checked exception for card failures; the subclasses pass their own fixed messages to it.
 */
public class SmartCardException extends Exception
{
  public SmartCardException(){}
  public SmartCardException(String msg){super(msg);}
}
