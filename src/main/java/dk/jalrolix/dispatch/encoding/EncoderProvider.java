/*
 * Supplies the class it encodes and creates new encoders for it.
 */
package dk.jalrolix.dispatch.encoding;

public interface EncoderProvider<O>
{
    public Class<?> getEncodedClass();

    public StringEncoder<O> newEncoder();
}
