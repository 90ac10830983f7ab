/**
 * Card session contract: a connection check, a PIN-based crypt of a session ID, a certificate
 * fetch and a close that only package code can call.
 */
abstract class SmartCard
{
  public abstract boolean isConnected()  throws SmartCardException;
  public abstract String crypt(String sessionID, String pincode) throws SmartCardException;
  public abstract String getCertificate() throws SmartCardException;
  protected abstract void close() throws SmartCardException;
}
