/*
 * A static registry that maps a class to its EncoderProvider. encode and decode find the provider
 * for the exact class and create a new StringEncoder on each call.
 */
package dk.jalrolix.dispatch.encoding;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.util.HashMap;
import java.util.Map;

public class EncoderFactory
{
   @MultiTenantSafe
   private static Map<Class<?>,EncoderProvider<?>> providers = new HashMap<Class<?>,EncoderProvider<?>>();

   public static <O> void registerEncoder(EncoderProvider<O> provider)
   {
      // A later provider for the same encoded class replaces the earlier one.
      providers.put(provider.getEncodedClass(),provider);
   }

   public static <O> EncoderProvider<O> getEncoder(Class<? extends O> type)
   {
      // The lookup uses the exact class key, so a subclass with no provider of its own gets null.
      return (EncoderProvider<O>)providers.get(type);
   }

   public static <O> String encode(Class<? extends O> type, Object object)
   {
      EncoderProvider<Object> provider = (EncoderProvider<Object>)getEncoder(type);
      if (provider != null)
      {
         return provider.newEncoder().encode(object);
      } 
      // Returns null when no provider is registered for the type.
      return null;
   }

   public static <O> O decode(Class<? extends O> type, String encoding)
   {
      // A null encoding returns null before any provider lookup.
      if (encoding == null)
      {
         return null;
      }
      EncoderProvider<Object> provider = (EncoderProvider<Object>)getEncoder(type);
      if (provider != null)
      {
         return (O)provider.newEncoder().decode(encoding);
      }
      return null;
   }
}
