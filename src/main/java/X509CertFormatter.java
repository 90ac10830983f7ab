/**
 * Returns the input unchanged, including null.
 */
public class X509CertFormatter
{
  public String format(String certB64)
  {
    return certB64;
  }
}
