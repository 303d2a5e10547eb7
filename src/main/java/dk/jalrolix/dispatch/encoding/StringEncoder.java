/*
 * Converts values of type O to and from a String form.
 */
package dk.jalrolix.dispatch.encoding;

public interface StringEncoder<O>
{

   public O decode(String s);

   public String encode(O o);

}
