/*
 * Command-line check that runs one remote lookup of a sample number as an incoming call and prints
 * the raw result, or null if it failed.
 */
package is.ja.jandroid;

import is.ja.resultparser.Contact;
import is.ja.resultparser.JaLookupException;

public class TestAPIQuery {
  public static void main(String[] args) {
    API api = new API();
    String res = null;
    try {
      res = api.remoteLookUp("5550100", true, Contact.CallDirection.IN);
    } catch (JaLookupException e) {
      e.printStackTrace();
    }
    System.out.println(res);
  }

}
